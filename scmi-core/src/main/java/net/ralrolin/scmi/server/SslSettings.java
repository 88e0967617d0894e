/*
 * Holds the SSL connector's port, keystore path and two passwords, set once in the constructor and
 * read through getters; nothing here checks the values or opens the keystore.
 */
package net.ralrolin.scmi.server;

/**
 * The SSL connector's settings; an SSL port of -1 means SSL is off.
 */
public class SslSettings {

    private final int _sslPort;
    private final String _keystore;
    private final String _keyPassword;
    private final String _keystorePassword;

    /**
     * Arguments are stored as given, with no null or range check, so a null keystore or any port
     * number passes through unchanged.
     */
    public SslSettings(int sslPort, String keystore, String keyPassword, String keystorePassword) {
        _sslPort = sslPort;
        _keystore = keystore;
        _keyPassword = keyPassword;
        _keystorePassword = keystorePassword;
    }

    public int getSslPort() {
        return _sslPort;
    }

    public String getKeystore() {
        return _keystore;
    }

    public String getKeyPassword() {
        return _keyPassword;
    }

    public String getKeystorePassword() {
        return _keystorePassword;
    }
}

/*
 * Starts the SCMI HTTP server. main swaps the Jetty console logging for its own appender, reads
 * settings through EnvironmentUtil, and starts the core with startCore, which creates the
 * application reflectively, loads its configuration, clears the temp directory and starts it. main
 * then merges the property files into the system properties and validates the configuration. Only
 * after that does it start the Jetty server that createServer wires with connectors, servlets and
 * filters. Stopping that server disposes the core, whether it is stopped directly or through the
 * JVM shutdown hook.
 */
package net.ralrolin.scmi.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiApplication;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.internal.ScmiCore;
import net.ralrolin.scmi.servlet.AbstractScmiServlet;
import net.ralrolin.scmi.servlet.DownloadCSVServlet;
import net.ralrolin.scmi.servlet.ErrorServlet;
import net.ralrolin.scmi.servlet.FileServlet;
import net.ralrolin.scmi.servlet.GzipFilter;
import net.ralrolin.scmi.servlet.KasErrorFilter;
import net.ralrolin.scmi.servlet.KasServlet;
import net.ralrolin.scmi.servlet.ResponseLoggerFilter;
import net.ralrolin.scmi.servlet.ScmiProjectServlet;
import net.ralrolin.scmi.servlet.SevereScmiErrorFilter;
import net.ralrolin.scmi.servlet.StatusServlet;
import net.ralrolin.scmi.util.EnvironmentUtil;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.BlockingChannelConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;

public class ScmiServer {

    /**
     * System property naming the IScmiApplication class that startCore instantiates.
     */
    private static final String SCMI_APPLICATION = "scmi.application";
    private static final String SCMI_PORT = "scmi.port";

    private static final Logger logger = Logger.getLogger(ScmiServer.class);

    /**
     * Default servlet path for project requests when scmi.repositoryPath is not set.
     */
    private static final String DEFAULT_REPOSITORY_URL_PREFIX = "/repository";

    /**
     * Merges a properties file into the system properties without replacing values already set.
     * For example, if the file has scmi.port=8080 and the JVM was started with -Dscmi.port=9090,
     * the port stays 9090. A null name does nothing. A file on disk wins over a classpath resource
     * of the same name, and a name found in neither throws FileNotFoundException.
     */
    public static void addPropertiesToSystem(String propertyFilename) throws IOException, FileNotFoundException {
        if (propertyFilename == null) {
            return;
        }
        InputStream is = null;
        File propFile = new File(propertyFilename);
        // Logs the absolute path on disk even when the properties then come from the classpath.
        logger.info("Loading properties from " + propFile.getAbsolutePath());
        if (propFile.exists()) {
            is = new FileInputStream(propFile);
        } else {
            is = ScmiServer.class.getResourceAsStream("/" + propertyFilename);
            if (is == null) {
                throw new FileNotFoundException("File not found: " + propertyFilename);
            }
        }
        Properties p = new Properties();
        // The stream is closed even when load fails.
        try {
            p.load(is);
        } finally {
            is.close();
        }
        for (Map.Entry<Object, Object> entry : p.entrySet()) {
            // Properties.load only yields string keys and values, so these casts hold.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (System.getProperty(key) == null) {
                System.setProperty(key, value);
            }
        }
        // Every system property overwrites the file's value in p, and p is then copied back, so
        // the system keeps its own values and gains the file's other keys.
        p.putAll(System.getProperties());
        System.getProperties().putAll(p);
    }

    /**
     * The application class needs a public constructor without arguments. Its configuration reads
     * the properties file first and then the system properties, so a -D setting overrides the
     * file. The temp directory is deleted before the core starts; if that fails it is only logged
     * and start-up goes on. The returned core is already started.
     */
    public static IScmiCore startCore(String scmiApplicationClass, String propertiesFile) throws Exception {
        // Start up the plugin system with the properties.
        Class<IScmiApplication> clazz = (Class<IScmiApplication>) Class.forName(scmiApplicationClass);
        IScmiApplication scmiApplication = clazz.newInstance();
        IConfiguration configuration = scmiApplication.createConfiguration();
        configuration.getRootConfiguration().addProperties(propertiesFile);
        configuration.getRootConfiguration().overwriteWithSystemProperties();
        ScmiCore core = new ScmiCore(configuration, scmiApplication);
        try {
            FileUtils.deleteDirectory(new File(configuration.getTempDirectory()));
        } catch (IOException e) {
            logger.warn("Failed to delete temp directory: " + configuration.getTempDirectory(), e);
        }
        core.start();

        return core;
    }

    public static void main(String[] args) throws Exception {
        // Silence the Jetty console appenders while starting up.
        Map<ConsoleAppender, Priority> oldThresholds = new HashMap<ConsoleAppender, Priority>();
        // Only the console appenders of Jetty's logger are switched off, and their thresholds are
        // remembered so that the finally block below can restore them.
        Enumeration appenders = Logger.getLogger("org.mortbay.log").getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            if (appender instanceof ConsoleAppender) {
                ConsoleAppender consoleApp = (ConsoleAppender) appender;
                oldThresholds.put(consoleApp, consoleApp.getThreshold());
                consoleApp.setThreshold(Level.OFF);
            }
        }
        // A console appender at INFO for the settings logged during start-up; it is removed again
        // once server.start() returns or throws.
        ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %5p [%t] (%C{1}:%L) - %m%n"));
        consoleAppender.setThreshold(Level.INFO);
        consoleAppender.activateOptions();
        Logger.getRootLogger().addAppender(consoleAppender);

        // Start up the application.
        logger.info("========== SCMI Settings ==========");
        String scmiApplicationClass = EnvironmentUtil.getEnvironment(SCMI_APPLICATION);
        logger.info("Application (set this with -Dscmi.application) = " + scmiApplicationClass);
        String propertiesFile = EnvironmentUtil.getEnvironment("scmi.properties", null);
        String authPropertiesFile = EnvironmentUtil.getEnvironment("default-authentication.properties", null);
        // The core is started before the property files are merged into the system properties
        // below. startCore reads the same properties file itself, so the merge only affects code
        // that reads system properties later.
        IScmiCore core = startCore(scmiApplicationClass, propertiesFile);

        // Add the new properties to the systems.
        addPropertiesToSystem(propertiesFile);
        // A null authentication properties name is skipped by addPropertiesToSystem.
        addPropertiesToSystem(authPropertiesFile);

        // Get the port from the environment.
        int port = Integer.parseInt(EnvironmentUtil.getEnvironment(SCMI_PORT));
        logger.info("Port (set this with -Dscmi.port) = " + port);

        // The default of -1 means no SSL, and the keystore settings are read only when a port is
        // given.
        int sslPort = Integer.parseInt(EnvironmentUtil.getEnvironment("scmi.ssl.port", "-1"));
        String keystore = null;
        String keyPassword = null;
        String keystorePassword = null;
        if (sslPort == -1) {
            logger.info("SSL disabled (set SSL port with -Dscmi.ssl.port) = " + sslPort);
        } else {
            logger.info("SSL port (set this with -Dscmi.ssl.port) = " + sslPort);
            keystore = EnvironmentUtil.getEnvironment("scmi.ssl.keystore");
            logger.info("SSL keystore (set this with -Dscmi.ssl.keystore) = " + keystore);
            keyPassword = EnvironmentUtil.getEnvironment("scmi.ssl.keypassword");
            keystorePassword = EnvironmentUtil.getEnvironment("scmi.ssl.keystorepassword");
        }

        // Get the repository paths from the system.
        String fileUrlPrefix = EnvironmentUtil.getEnvironment("scmi.fileUrlPrefix", "/file");
        String scmiRepositoryPath = EnvironmentUtil.getEnvironment("scmi.repositoryPath", DEFAULT_REPOSITORY_URL_PREFIX);
        logger.info("Project servlet path (set this with -Dscmi.repositoryPath) = " + scmiRepositoryPath);
        logger.info("State directory (set this with -Dscmi.stateDir) = " + core.getConfiguration().getWorkingDirectory());
        logger.info("Temporary directory (set this with -Dscmi.tempDir) = " + core.getConfiguration().getTempDirectory());
        logger.info("Generate MD5 values (set this with -Dscmi.md5) = " + core.getConfiguration().isIncludeMd5());
        logger.info("Used gzipped responses (set this with -Dscmi.gzip) = " + core.getConfiguration().isGzipEnabled());
        // Stored in the root configuration before validation and before createServer maps
        // FileServlet to the same prefix.
        core.getConfiguration().getRootConfiguration().setFileUrlPrefix(fileUrlPrefix);
        
        // null means the configuration is valid; otherwise the core is disposed and main returns
        // without starting Jetty.
        String errorMessage = core.getApplication().validateConfiguration(core.getConfiguration());
        if (errorMessage != null) {
            logger.error("Failed to validate configuration: " + errorMessage);
            ScmiUtil.safeDispose(core);
            return;
        }
        logger.info("===================================");

        Server server = createServer(core, port, scmiRepositoryPath, fileUrlPrefix, new SslSettings(sslPort, keystore, keyPassword, keystorePassword));

        // Start up the server.
        try {
            server.start();
        } finally {
            Logger.getRootLogger().removeAppender(consoleAppender);
            consoleAppender.close();

            for (Map.Entry<ConsoleAppender, Priority> entry : oldThresholds.entrySet()) {
                entry.getKey().setThreshold(entry.getValue());
            }
        }
    }

    /**
     * Builds, but does not start, a Jetty server on the given port, plus an SSL port when
     * sslSettings allows it. The core is put into the root context for the servlets, and the
     * servlets and filters are mapped under the given paths. The overridden doStop stops Jetty
     * first and disposes the core after it.
     */
    public static Server createServer(final IScmiCore core, int port, String scmiRepositoryPath, String fileUrlPrefix, SslSettings sslSettings) {
        ScmiProjectServlet scmiProjectServlet = new ScmiProjectServlet();
        FileServlet fileServlet = new FileServlet();

        Server server = new Server() {

            @Override
            protected void doStop() throws Exception {
                logger.info("Server requested to shutdown.");
                super.doStop();
                ScmiUtil.safeDispose(core);
                logger.info("Server has been shutdown.");
            }
        };
        // Registers the server with Jetty's shutdown hook, so a JVM shutdown also runs doStop and
        // disposes the core.
        server.setStopAtShutdown(true);

        BoundedThreadPool boundedThreadPool = new BoundedThreadPool();
        // At most 1000 threads serve requests.
        boundedThreadPool.setMaxThreads(1000);
        server.setThreadPool(boundedThreadPool);

        BlockingChannelConnector connector = new BlockingChannelConnector();
        connector.setPort(port);
        // Idle connections close after 30 seconds, or after 10 seconds when the server runs low on
        // resources.
        connector.setMaxIdleTime(30000);
        connector.setLowResourceMaxIdleTime(10000);
        server.addConnector(connector);

        // If enabled, setup the SSL port.
        if (sslSettings != null && sslSettings.getSslPort() != -1) {
            if (!new File(sslSettings.getKeystore()).exists()) {
                logger.warn("Keystore file '" + sslSettings.getKeystore() + "' does not exist so SSL access will be disabled.");
            } else {
                SslSocketConnector sslConnector = new SslSocketConnector();
                sslConnector.setKeystore(sslSettings.getKeystore());
                sslConnector.setPassword(sslSettings.getKeystorePassword());
                sslConnector.setKeyPassword(sslSettings.getKeyPassword());
                // The keystore also serves as the truststore, with the same password.
                sslConnector.setTruststore(sslSettings.getKeystore());
                sslConnector.setTrustPassword(sslSettings.getKeystorePassword());
                sslConnector.setPort(sslSettings.getSslPort());
                server.addConnector(sslConnector);
            }
        }
        
        // Setup the root handler and add the repository handlers.
        Context root = new Context(server, "/", Context.SESSIONS);
        // The servlets look the core up through this context attribute.
        root.setAttribute(AbstractScmiServlet.CORE_ATTRIBUTE, core);
        root.addServlet(new ServletHolder(fileServlet), fileUrlPrefix);
        root.addServlet(new ServletHolder(scmiProjectServlet), scmiRepositoryPath);
        root.addServlet(new ServletHolder(new ErrorServlet()), "/*");
        root.addServlet(new ServletHolder(new StatusServlet()), "/status");
        root.addServlet(new ServletHolder(new KasServlet()), "/kas");
        root.addServlet(new ServletHolder(new DownloadCSVServlet()), "/csv");
        
        // Add the filters, starting with the response logger.
        root.addFilter(new FilterHolder(new ResponseLoggerFilter()), scmiRepositoryPath, 0);
        root.addFilter(new FilterHolder(new GzipFilter()), "/*", 0);
        root.addFilter(new FilterHolder(new KasErrorFilter()), "/kas", 0);
        root.addFilter(new FilterHolder(new SevereScmiErrorFilter()), fileUrlPrefix, 0);
        // Each path gets its own SevereScmiErrorFilter instance.
        root.addFilter(new FilterHolder(new SevereScmiErrorFilter()), scmiRepositoryPath, 0);
        
        return server;
    }
}

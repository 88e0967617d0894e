/*
 * Reads JVM system properties via System.getProperty. The one-argument form throws
 * IllegalStateException when a property is unset; the defaulting form returns the default instead,
 * and only that form trims the value.
 */
package net.ralrolin.scmi.util;

public class EnvironmentUtil {

    public static String getEnvironment(String variable) {
        String environment = System.getProperty(variable);
        if (environment == null) {
            throw new IllegalStateException("Variable " + variable + " is not set.");
        }

        return environment;
    }

    public static String getEnvironment(String variable, String defaultValue) {
        String environment = System.getProperty(variable);
        if (environment == null) {
            return defaultValue;
        }

        return environment.trim();
    }
}

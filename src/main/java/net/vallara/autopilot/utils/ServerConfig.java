package net.vallara.autopilot.utils;

public class ServerConfig {
    public static String getVersionPropertyName() {
        return "net.vallara.autopilot.version";
    }

    /**
     * The system property net.vallara.autopilot.server, when set, points the config fetch elsewhere.
     */
    public static String getServerUrl() {
        return System.getProperty("net.vallara.autopilot.server", "https://ap.config-service.example");
    }
}

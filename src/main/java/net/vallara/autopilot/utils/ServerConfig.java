package net.vallara.autopilot.utils;

public class ServerConfig {
    public static String getVersionPropertyName() {
        return "net.vallara.autopilot.version";
    }

    public static String getServerUrl() {
        return "https://ap.config-service.example";
    }
}

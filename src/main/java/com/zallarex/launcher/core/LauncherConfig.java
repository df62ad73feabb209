/*
 * Holds launcher-wide constants: update-server URLs, game and JS5 endpoints, paths under a data
 * directory in the user's home, the JDK download address and network timeouts. All are static
 * finals fixed at class initialization, so the system properties they read must be set before the
 * class is first used.
 */
package com.zallarex.launcher.core;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Central configuration.
 */
public final class LauncherConfig {

    public static final String APP_NAME = "ZALLAREX";
    public static final String APP_SUBTITLE = "Game Client Launcher";

    // Update server; the zallarex.update.baseUrl property points it elsewhere.
    public static final String UPDATE_BASE_URL = System.getProperty("zallarex.update.baseUrl", "https://updates.example/");
    /**
     * Each URL is the base plus a file name with no separator added, so an overriding base must
     * end with '/'. Otherwise "client.jar" is glued onto the base's last segment.
     */
    public static final String CLIENT_DOWNLOAD_URL = UPDATE_BASE_URL + "client.jar";
    public static final String CLIENT_MANIFEST_URL = UPDATE_BASE_URL + "client-manifest.json";
    public static final String CLIENT_VERSION_URL = UPDATE_BASE_URL + "client.version";
    public static final String LAUNCHER_DOWNLOAD_URL = UPDATE_BASE_URL + "ZallarexLauncher.jar";
    public static final String LAUNCHER_VERSION_URL = UPDATE_BASE_URL + "launcher.version";
    public static final String UPDATER_DOWNLOAD_URL = UPDATE_BASE_URL + "launcher-updater.jar";
    public static final String RUNTIME_CATALOG_URL = UPDATE_BASE_URL + "runtime-catalog.properties";

    // Game and JS5 server endpoints.
    public static final String GAME_HOST = "203.0.113.10";
    /**
     * The game and JS5 endpoints share one host and use neighbouring ports, 43595 and 43596.
     */
    public static final int GAME_PORT = 43595;
    public static final String JS5_HOST = "203.0.113.10";
    public static final int JS5_PORT = 43596;

    /**
     * Every path below derives from DATA_DIR. JDK_DIR is the directory that JavaDownloader wipes
     * and refills.
     */
    public static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".zallarex_launcher_data");
    public static final Path CLIENT_JAR = DATA_DIR.resolve("client.jar");
    public static final Path UPDATER_JAR = DATA_DIR.resolve("launcher-updater.jar");
    public static final Path CLIENT_VERSION_CACHE = DATA_DIR.resolve("client.version");
    public static final Path LAUNCHER_JAR_CURRENT = DATA_DIR.resolve("ZallarexLauncher.jar");
    public static final Path LAUNCHER_UPDATE_READY = DATA_DIR.resolve("ZallarexLauncher.update");
    public static final Path JDK_DIR = DATA_DIR.resolve("jdk");

    /**
     * Chosen once at class load: the zallarex.jdk.url property, otherwise from os.name and os.arch.
     */
    public static final String JDK_DOWNLOAD_URL = System.getProperty("zallarex.jdk.url", resolveJdkUrl());

    /**
     * Both values are in milliseconds: 10 seconds to connect, 60 seconds per read.
     */
    public static final int CONNECT_TIMEOUT_MS = 10_000;
    public static final int READ_TIMEOUT_MS = 60_000;

    /**
     * Windows is matched first and always gets the x64 zip whatever the architecture. Any OS that
     * is neither Windows nor mac gets a Linux build. For example, os.arch "amd64" on Linux is not
     * arm64 and yields the x64 Linux tar.gz.
     */
    private static String resolveJdkUrl() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");

        if (os.contains("win")) {
            return "https://corretto.aws/downloads/latest/amazon-corretto-11-x64-windows-jdk.zip";
        }
        if (os.contains("mac")) {
            return arm64
                ? "https://corretto.aws/downloads/latest/amazon-corretto-11-aarch64-macos-jdk.tar.gz"
                : "https://corretto.aws/downloads/latest/amazon-corretto-11-x64-macos-jdk.tar.gz";
        }
        return arm64
            ? "https://corretto.aws/downloads/latest/amazon-corretto-11-aarch64-linux-jdk.tar.gz"
            : "https://corretto.aws/downloads/latest/amazon-corretto-11-x64-linux-jdk.tar.gz";
    }

    private LauncherConfig() {}
}

/*
 * Formats byte counts for display and reads and writes the client version cached at
 * LauncherConfig.CLIENT_VERSION_CACHE. The cached value is trimmed on write and on read.
 */
package com.zallarex.launcher.util;

import com.zallarex.launcher.core.LauncherConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class FileUtils {

    private FileUtils() {}

    /** 512 gives "512 B", 1572864 gives "1.5 MB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // unit starts at -1 so the first division lands on KB. The loop stops at TB, so larger
        // sizes show as thousands of TB. For example, 1572864 / 1024 = 1536 (KB), and / 1024 again
        // = 1.5 (MB).
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /** "0" when no client was downloaded yet, so any served version counts as newer. */
    public static String readCachedClientVersion() {
        try {
            String version = new String(Files.readAllBytes(LauncherConfig.CLIENT_VERSION_CACHE),
                    StandardCharsets.UTF_8).trim();
            return version.isEmpty() ? "0" : version;
        } catch (IOException none) {
            return "0";
        }
    }

    public static void writeCachedClientVersion(String version) throws IOException {
        // Files.write does not create missing folders, so the data folder is created first for the
        // first write after install.
        Files.createDirectories(LauncherConfig.CLIENT_VERSION_CACHE.getParent());
        Files.write(LauncherConfig.CLIENT_VERSION_CACHE, version.trim().getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Fetches launcher.version and turns it into a ReleaseInfo: the trimmed first line is the version
 * and must not be empty, and a non-blank second line is the checksum, otherwise null.
 */
package com.zallarex.launcher.update;

import com.zallarex.launcher.core.LauncherConfig;

import java.io.IOException;

/** Reads launcher.version: the version on the first line, an optional SHA-256 on the second. */
public final class LauncherUpdateChecker {

    private LauncherUpdateChecker() {}

    public static ReleaseInfo fetchLatestLauncherRelease() throws IOException {
        // Trimming first drops trailing newlines, and split always returns at least one element,
        // so lines[0] exists even for an empty body; both \n and \r\n separate lines.
        String[] lines = Downloader.fetchText(LauncherConfig.LAUNCHER_VERSION_URL).trim().split("\\r?\\n");
        String version = lines[0].trim();
        if (version.isEmpty()) {
            throw new IOException("The update server sent an empty launcher version.");
        }
        // For example, "2.1.0\r\n" gives version 2.1.0 with no checksum; any lines after the
        // second are ignored.
        String sha256 = lines.length > 1 && !lines[1].trim().isEmpty() ? lines[1].trim() : null;
        return new ReleaseInfo(version, sha256);
    }
}

/*
 * Fetches the client version text from the update server, trims it and rejects an empty reply with
 * IOException; network and HTTP errors from Downloader propagate unchanged.
 */
package com.zallarex.launcher.update;

import com.zallarex.launcher.core.LauncherConfig;

import java.io.IOException;

/** Reads the client version that the update server offers. */
public final class ClientUpdateChecker {

    private ClientUpdateChecker() {}

    public static String fetchRemoteVersion() throws IOException {
        String version = Downloader.fetchText(LauncherConfig.CLIENT_VERSION_URL).trim();
        if (version.isEmpty()) {
            throw new IOException("The update server sent an empty client version.");
        }
        return version;
    }
}

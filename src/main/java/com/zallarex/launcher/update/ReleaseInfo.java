package com.zallarex.launcher.update;

/** A launcher release offered by the update server. */
public final class ReleaseInfo {
    public final String version;
    /** SHA-256 of ZallarexLauncher.jar, or null when the server names none. */
    public final String sha256;

    public ReleaseInfo(String version, String sha256) {
        this.version = version;
        this.sha256 = sha256;
    }
}

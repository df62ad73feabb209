package com.zallarex.launcher.update;

import com.zallarex.launcher.core.JavaRuntime;
import com.zallarex.launcher.core.LauncherConfig;

import java.io.IOException;
import java.nio.file.Files;

/** Downloads a launcher release and hands over to launcher-updater.jar, which restarts it. */
public final class SelfUpdater {

    private SelfUpdater() {}

    /** On success this launcher ends; launcher-updater.jar replaces LAUNCHER_JAR_CURRENT and starts it. */
    public static void applyUpdate(ReleaseInfo release, Downloader.ProgressListener listener) throws IOException {
        if (!Files.isRegularFile(LauncherConfig.UPDATER_JAR)) {
            throw new IOException("The update tool is missing: " + LauncherConfig.UPDATER_JAR);
        }
        Downloader.download(LauncherConfig.LAUNCHER_DOWNLOAD_URL, LauncherConfig.LAUNCHER_UPDATE_READY,
                release.sha256, listener);
        String java = JavaRuntime.systemJavaExecutable();
        new ProcessBuilder(java, "-jar", LauncherConfig.UPDATER_JAR.toString(),
                LauncherConfig.LAUNCHER_UPDATE_READY.toString(),
                LauncherConfig.LAUNCHER_JAR_CURRENT.toString(), java)
                .inheritIO()
                .start();
        System.exit(0);
    }
}

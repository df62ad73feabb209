/*
 * Drives the LauncherView that LauncherWindow uses as its content pane, against the local update
 * server. The static block serves a launcher.version equal to the build's own, plus updater and
 * client jars whose contents are short strings. Each test reads the status label and action button
 * on the Swing event thread. It polls until they show the expected pair, then checks the files the
 * window fetched.
 */
package com.zallarex.launcher.ui;

import com.zallarex.launcher.TestSupport;
import com.zallarex.launcher.core.BuildInfo;
import com.zallarex.launcher.core.LauncherConfig;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The window against the local update server; needs a display (xvfb-run). */
class LauncherWindowTest {
    static {
        TestSupport.start();
        TestSupport.serve("launcher.version", BuildInfo.LAUNCHER_VERSION + "\n");
        TestSupport.serve("launcher-updater.jar", "updater");
        TestSupport.serve("client.jar", "client");
    }

    private static LauncherView open() throws Exception {
        AtomicReference<LauncherView> view = new AtomicReference<>();
        // The window is built on the event thread, and invokeAndWait returns only after the view
        // has been stored.
        SwingUtilities.invokeAndWait(() -> view.set((LauncherView) new LauncherWindow().getContentPane()));
        return view.get();
    }

    private static String onScreen(LauncherView view) throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        // Status text, button text and a " (disabled)" marker are joined into one string, so a
        // single equality covers all three.
        SwingUtilities.invokeAndWait(() -> text.set(view.statusLabel.getText() + " | " + view.actionBtn.getText()
                + (view.actionBtn.isEnabled() ? "" : " (disabled)")));
        return text.get();
    }

    private static void waitFor(LauncherView view, String expected) throws Exception {
        TestSupport.waitFor(expected, () -> {
            try {
                return onScreen(view).equals(expected);
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    @Test
    void startFetchesTheUpdateTool() throws Exception {
        // Deleting the jar first means the later check proves the window downloaded it.
        Files.deleteIfExists(LauncherConfig.UPDATER_JAR);
        open();
        TestSupport.waitFor("launcher-updater.jar", () -> Files.isRegularFile(LauncherConfig.UPDATER_JAR));
        assertArrayEquals("updater".getBytes(), Files.readAllBytes(LauncherConfig.UPDATER_JAR));
    }

    @Test
    void retryThenDownloadReachesPlay() throws Exception {
        // With client.version gone the server answers 404, and the window shows that error with a
        // RETRY button.
        TestSupport.FILES.remove("client.version");
        LauncherView view = open();
        waitFor(view, "Update check failed: HTTP 404 for " + LauncherConfig.CLIENT_VERSION_URL + " | RETRY");

        TestSupport.serve("client.version", "1.0.0");
        // The click is made on the event thread, as Swing requires, and leads to the download
        // offer once the version is served.
        SwingUtilities.invokeAndWait(view.actionBtn::doClick);
        waitFor(view, "Game client not installed. | DOWNLOAD & LAUNCH");

        SwingUtilities.invokeAndWait(view.actionBtn::doClick);
        waitFor(view, "Client ready. | PLAY NOW");
        // The installed client holds exactly the served "client" bytes.
        assertEquals("client", new String(Files.readAllBytes(LauncherConfig.CLIENT_JAR)));
    }
}

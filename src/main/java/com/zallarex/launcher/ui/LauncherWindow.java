/*
 * Runs the launcher's startup sequence as a small state machine in an undecorated, draggable
 * window. The sequence checks for a newer launcher, makes sure a Java 11 runtime is available,
 * compares the installed client with the server's version, then offers to play. Each network or
 * disk step is submitted to one single-threaded worker, so steps run one at a time in submission
 * order, and every result is passed back to the Swing event thread with invokeLater before it
 * touches labels or phase state. setPhase maps each phase to the action button's label and enabled
 * state. onAction uses the pending launcher release, Java availability and pending client version
 * to decide what a press does. A separate recovery button closes running game clients after
 * confirmation, then leaves the window in the error phase so the next press restarts every check.
 */
package com.zallarex.launcher.ui;

import com.zallarex.launcher.core.BuildInfo;
import com.zallarex.launcher.core.ClientInstallation;
import com.zallarex.launcher.core.ClientLauncher;
import com.zallarex.launcher.core.ClientRecovery;
import com.zallarex.launcher.core.DesktopShortcut;
import com.zallarex.launcher.core.JavaDownloader;
import com.zallarex.launcher.core.JavaRuntime;
import com.zallarex.launcher.core.LauncherConfig;
import com.zallarex.launcher.ui.components.ZallarexButton;
import com.zallarex.launcher.ui.components.ZallarexProgressBar;
import com.zallarex.launcher.update.ClientUpdateChecker;
import com.zallarex.launcher.update.Downloader;
import com.zallarex.launcher.update.LauncherUpdateChecker;
import com.zallarex.launcher.update.ReleaseInfo;
import com.zallarex.launcher.update.SelfUpdater;
import com.zallarex.launcher.update.VersionComparator;
import com.zallarex.launcher.util.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class LauncherWindow extends JFrame {

    // ── state machine ──────────────────────────────────────────────────────────

    private enum Phase {
        /**
         * Normal order is CHECK_LAUNCHER, CHECK_JAVA, CHECK_CLIENT, READY; the flow pauses at
         * LAUNCHER_UPDATE, JAVA_DOWNLOAD or CLIENT_UPDATE until the action button is pressed, and
         * ERROR turns that button into a full restart.
         */
        CHECK_LAUNCHER,
        LAUNCHER_UPDATE,
        CHECK_JAVA,
        JAVA_DOWNLOAD,
        CHECK_CLIENT,
        CLIENT_UPDATE,
        READY,
        LAUNCHING,
        RECOVERING,
        ERROR,
    }

    // ── UI components ──────────────────────────────────────────────────────────

    private JLabel        statusLabel;
    /**
     * These label, button and progress fields are assigned from the view in buildUI and are null
     * until then, so setStatus, setPhase and showProgress must not run before buildUI.
     */
    private JLabel        subLabel;
    private ZallarexButton  actionBtn;
    private JButton       recoveryBtn;
    private ZallarexProgressBar progressBar;
    private JLabel        progressLabel;
    private JLabel        javaStatusLabel;

    // ── pending update state ───────────────────────────────────────────────────

    private ReleaseInfo   pendingLauncherRelease;
    /**
     * Non-null while the client check has found the client missing or older than the server, so
     * onAction downloads instead of launching; it is reset to null after a successful download or
     * on retry. pendingLauncherRelease plays the same role for a launcher update.
     */
    private String        pendingClientVersion;
    /**
     * Mirrors whether the phase is ERROR, because setPhase sets it on every call; while true, the
     * next button press discards both pending values and restarts from the launcher check.
     */
    private boolean       retryMode;
    /**
     * One daemon thread runs all background work in submission order, so the shortcut install, the
     * updater download and the launcher check queued by the constructor never overlap, and the
     * thread does not keep the JVM alive on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zallarex-worker");
        t.setDaemon(true);
        return t;
    });

    // ── construction ──────────────────────────────────────────────────────────

    public LauncherWindow() {
        super("ZALLAREX Launcher");
        // buildUI must come first because every later step writes to the labels and buttons it
        // assigns.
        buildUI();
        worker.submit(DesktopShortcut::install);
        // Ensure launcher-updater.jar is present.
        ensureUpdaterJarExists();
        // Its network request is queued behind the updater download on the same worker, so it
        // starts only after that download has finished or failed.
        startLauncherCheck();
    }

    private void ensureUpdaterJarExists() {
        try {
            // A missing, non-regular or empty file counts as absent; if reading the size throws,
            // the exception is swallowed and the download is attempted.
            if (Files.isRegularFile(LauncherConfig.UPDATER_JAR)
                    && Files.size(LauncherConfig.UPDATER_JAR) > 0) return;
        } catch (Exception ignored) {}
        worker.submit(() -> {
            try {
                // Status text changes on the event thread while this worker thread blocks in the
                // download below.
                SwingUtilities.invokeLater(() -> {
                    setStatus("Preparing update tool (one-time)...", Palette.WARNING);
                    subLabel.setText("Downloading launcher-updater.jar");
                });
                Downloader.download(LauncherConfig.UPDATER_DOWNLOAD_URL, LauncherConfig.UPDATER_JAR);
                SwingUtilities.invokeLater(() -> {
                    setStatus("Update tool ready.", Palette.SUCCESS);
                    subLabel.setText("Launcher v" + BuildInfo.LAUNCHER_VERSION);
                });
            } catch (Exception ex) {
                // A failed download only shows the error; startup still continues with the
                // launcher check queued behind this task.
                SwingUtilities.invokeLater(() -> setStatus("Could not download update tool: " + ex.getMessage(), Palette.DANGER));
            }
        });
    }

    private void buildUI() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(680, 540);
        setResizable(false);
        setLocationRelativeTo(null);
        // Without native decorations there is no system title bar, so moving comes from enableDrag
        // and minimise and close come from the view's own callbacks.
        setUndecorated(true);
        setIconImage(Branding.windowIcon());
        // The four listeners wire the main action, recovery, minimise and exit controls back into
        // this window.
        LauncherView view = new LauncherView(
                BuildInfo.LAUNCHER_VERSION,
                javaFooterText(),
                javaFooterColor(),
                e -> onAction(),
                e -> recoverGameClients(),
                e -> setState(Frame.ICONIFIED),
                e -> System.exit(0)
        );
        statusLabel = view.statusLabel;
        subLabel = view.subLabel;
        actionBtn = view.actionBtn;
        recoveryBtn = view.recoveryBtn;
        progressBar = view.progressBar;
        progressLabel = view.progressLabel;
        javaStatusLabel = view.javaStatusLabel;
        setContentPane(view);
        // The new state is a bit mask (iconified can combine with maximised), so only the
        // ICONIFIED bit is tested; animations stop while minimised and resume on restore.
        addWindowStateListener(e -> view.setAnimationsEnabled((e.getNewState() & Frame.ICONIFIED) == 0));
        // The whole view and its title bar each get drag handling with their own press origin.
        enableDrag(view);
        enableDrag(view.titleBar);
    }

    // ── update flow ───────────────────────────────────────────────────────────

    private void startLauncherCheck() {
        // Shows the checking state on the caller's thread, then fetches the latest release on the
        // worker; any exception, such as no network, skips the launcher update and moves on to the
        // Java check.
        setPhase(Phase.CHECK_LAUNCHER);
        worker.submit(() -> {
            try {
                ReleaseInfo latest = LauncherUpdateChecker.fetchLatestLauncherRelease();
                // needsUpdate comes from VersionComparator comparing the running build's version
                // with the fetched release's version.
                boolean needsUpdate = VersionComparator.isNewer(BuildInfo.LAUNCHER_VERSION, latest.version);
                SwingUtilities.invokeLater(() -> {
                    if (needsUpdate) {
                        // Kept so that setPhase enables the button and onAction routes the next
                        // press to applyLauncherUpdate.
                        pendingLauncherRelease = latest;
                        setStatus("Launcher update available: v" + latest.version, Palette.WARNING);
                        subLabel.setText("Current: v" + BuildInfo.LAUNCHER_VERSION + "   →   New: v" + latest.version);
                        setPhase(Phase.LAUNCHER_UPDATE);
                    } else {
                        startJavaCheck();
                    }
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(this::startJavaCheck);
            }
        });
    }

    private void startJavaCheck() {
        // Called on the event thread after the launcher check or after a failed launcher update.
        setPhase(Phase.CHECK_JAVA);
        int currentVersion = JavaRuntime.currentMajorVersion();

        // When the running JVM is enough, the client check starts at once; the other branches
        // queue their step with invokeLater, so it runs after the current event finishes.
        if (JavaRuntime.systemJvmSufficient()) {
            updateJavaFooter();
            startClientCheck();
            return;
        }

        // A bundled JDK already on disk lets the flow go on to the client check; without one, the
        // flow stops in JAVA_DOWNLOAD and waits for the button.
        if (JavaRuntime.bundledJdkExists()) {
            SwingUtilities.invokeLater(() -> {
                updateJavaFooter();
                setStatus("Using bundled Java 11.", Palette.SUCCESS);
                subLabel.setText("System Java " + currentVersion + " detected  ·  bundled JDK ready");
                startClientCheck();
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                setStatus("Java " + currentVersion + " detected — Java 11 required.", Palette.WARNING);
                subLabel.setText("A one-time JDK download is needed  (~" + estimatedJdkSize() + ")");
                updateJavaFooter();
                setPhase(Phase.JAVA_DOWNLOAD);
            });
        }
    }

    private void downloadJava() {
        // setPhase enables the button for this phase, so it is disabled again right after to block
        // a second press during the download.
        setPhase(Phase.JAVA_DOWNLOAD);
        actionBtn.setEnabled(false);
        showProgress(true);
        progressBar.setValue(0);
        worker.submit(() -> {
            try {
                // Progress callbacks arrive on the worker and are forwarded to the event thread;
                // with a known total the percentage is done*100/total (45 of 180 gives 25), and a
                // total of zero or less shows only the byte count.
                JavaDownloader.downloadAndExtract((done, total) -> SwingUtilities.invokeLater(() -> {
                    if (total > 0) {
                        int pct = (int)(done * 100 / total);
                        progressBar.setValue(pct);
                        progressLabel.setText("Downloading Java 11...  "
                                + FileUtils.formatBytes(done) + " / " + FileUtils.formatBytes(total)
                                + "  (" + pct + "%)");
                    } else {
                        progressLabel.setText("Downloading Java 11...  " + FileUtils.formatBytes(done));
                    }
                }));
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(100);
                    progressLabel.setText("Java 11 installed successfully.");
                    updateJavaFooter();
                    // Success goes straight on to the client check; failure ends in ERROR, where
                    // the next press restarts from the launcher check.
                    startClientCheck();
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    setStatus("Java download failed: " + ex.getMessage(), Palette.DANGER);
                    showProgress(false);
                    setPhase(Phase.ERROR);
                });
            }
        });
    }

    private void startClientCheck() {
        // Fetches the server's client version and reads the cached local one on the worker; the
        // jar counts as missing whenever clientJarUsable returns false.
        setPhase(Phase.CHECK_CLIENT);
        worker.submit(() -> {
            try {
                String remote = ClientUpdateChecker.fetchRemoteVersion();
                String  local = FileUtils.readCachedClientVersion();
                boolean   missing = !clientJarUsable();
                boolean  outdated = VersionComparator.isNewer(local, remote);

                SwingUtilities.invokeLater(() -> {
                    // A missing jar or a newer remote version stops in CLIENT_UPDATE, and the
                    // missing case decides the status text; the remote version is kept so the
                    // button is enabled and the download can record it.
                    if (missing || outdated) {
                        pendingClientVersion = remote;
                        String reason = missing ? "Game client not installed."
                                : "Client update available: v" + remote;
                        setStatus(reason, Palette.WARNING);
                        subLabel.setText("Local: v" + local + "   →   Remote: v" + remote);
                        setPhase(Phase.CLIENT_UPDATE);
                    } else {
                        setStatus("All files up to date.", Palette.SUCCESS);
                        subLabel.setText("Client v" + remote + "  ·  "
                                + FileUtils.formatBytes(LauncherConfig.CLIENT_JAR.toFile().length()));
                        setPhase(Phase.READY);
                    }
                });
            } catch (Exception ex) {
                // If the remote check throws, an existing non-empty jar still allows playing
                // offline with the cached version shown; without a usable jar the flow ends in
                // ERROR.
                SwingUtilities.invokeLater(() -> {
                    if (clientJarUsable()) {
                        setStatus("Could not check for updates (offline).", Palette.TEXT_SEC);
                        subLabel.setText("Client v" + FileUtils.readCachedClientVersion());
                        setPhase(Phase.READY);
                    } else {
                        setStatus("Update check failed: " + ex.getMessage(), Palette.DANGER);
                        setPhase(Phase.ERROR);
                    }
                });
            }
        });
    }

    // ── button action ─────────────────────────────────────────────────────────

    private void onAction() {
        // A press in the error phase always restarts the whole sequence and forgets any pending
        // launcher release or client version.
        if (retryMode) {
            retryMode = false;
            pendingLauncherRelease = null;
            pendingClientVersion  = null;
            startLauncherCheck();
            return;
        }
        // Priority order is a pending launcher update, then a missing Java 11 runtime, then a
        // client that is pending or unusable, and only then a launch; a missing jar with no
        // pending version still reaches downloadClient, which fetches the remote version itself.
        if (pendingLauncherRelease != null) {
            applyLauncherUpdate();
        } else if (!JavaRuntime.systemJvmSufficient() && !JavaRuntime.bundledJdkExists()) {
            downloadJava();
        } else if (pendingClientVersion != null || !clientJarUsable()) {
            downloadClient();
        } else {
            launchClient();
        }
    }

    private void applyLauncherUpdate() {
        // Both buttons stay disabled for the whole update, and the release is copied into a local
        // so the worker uses the one chosen at press time.
        actionBtn.setEnabled(false);
        recoveryBtn.setEnabled(false);
        showProgress(true);
        progressBar.setValue(0);
        ReleaseInfo release = pendingLauncherRelease;
        worker.submit(() -> {
            try {
                // Success triggers no further UI step here; only the failure path below changes
                // the window afterwards.
                SelfUpdater.applyUpdate(release, (done, total) -> SwingUtilities.invokeLater(() -> {
                    if (total > 0) {
                        int pct = (int)(done * 100 / total);
                        progressBar.setValue(pct);
                        progressLabel.setText("Downloading launcher update...  "
                                + FileUtils.formatBytes(done) + " / " + FileUtils.formatBytes(total)
                                + "  (" + pct + "%)");
                    } else {
                        progressLabel.setText("Downloading...  " + FileUtils.formatBytes(done));
                    }
                }));
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    // A failed self-update is dropped and the flow continues with the Java check,
                    // so the current launcher can still be used.
                    setStatus("Launcher update failed: " + ex.getMessage(), Palette.DANGER);
                    showProgress(false);
                    pendingLauncherRelease = null;
                    startJavaCheck();
                });
            }
        });
    }

    private void downloadClient() {
        // The phase is set before the buttons are disabled because setPhase can re-enable both of
        // them for CLIENT_UPDATE.
        setPhase(Phase.CLIENT_UPDATE);
        actionBtn.setEnabled(false);
        recoveryBtn.setEnabled(false);
        showProgress(true);
        progressBar.setValue(0);
        // Snapshot of the pending version, taken on the event thread before the worker starts.
        final String pending = pendingClientVersion;
        worker.submit(() -> {
            // The installation handle stays open for the version fetch and the download, and
            // try-with-resources closes it even when either of them throws.
            try (ClientInstallation ignored = ClientInstallation.acquire(LauncherConfig.CLIENT_JAR)) {
                // PLAY NOW with the jar gone comes here with no version pending: the server's is the one downloaded.
                final String version = pending != null ? pending : ClientUpdateChecker.fetchRemoteVersion();
                Downloader.download(
                        LauncherConfig.CLIENT_DOWNLOAD_URL,
                        LauncherConfig.CLIENT_JAR,
                        null,
                        (done, total) -> SwingUtilities.invokeLater(() -> {
                            if (total > 0) {
                                int pct = (int)(done * 100 / total);
                                progressBar.setValue(pct);
                                progressLabel.setText("Downloading client...  "
                                        + FileUtils.formatBytes(done) + " / " + FileUtils.formatBytes(total)
                                        + "  (" + pct + "%)");
                            } else {
                                progressLabel.setText("Downloading...  " + FileUtils.formatBytes(done));
                            }
                        })
                );
                // The cached version is written only after the download call returns, so a failed
                // download leaves the previous cached value in place.
                FileUtils.writeCachedClientVersion(version);
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(100);
                    progressLabel.setText("Download complete — v" + version);
                    setStatus("Client ready.", Palette.SUCCESS);
                    subLabel.setText("v" + version + "  ·  "
                            + FileUtils.formatBytes(LauncherConfig.CLIENT_JAR.toFile().length()));
                    // Clearing the pending version before READY makes the next press launch
                    // instead of downloading again.
                    pendingClientVersion = null;
                    setPhase(Phase.READY);
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    // Failure ends in ERROR, so the next press reruns every check rather than only
                    // this download.
                    setStatus("Download failed: " + ex.getMessage(), Palette.DANGER);
                    showProgress(false);
                    setPhase(Phase.ERROR);
                });
            }
        });
    }

    private void launchClient() {
        // LAUNCHING keeps the action button disabled while the launch call runs.
        setPhase(Phase.LAUNCHING);
        worker.submit(() -> {
            try {
                ClientLauncher.launch(LauncherConfig.CLIENT_JAR);
                SwingUtilities.invokeLater(() -> {
                    setStatus("Client launched!", Palette.SUCCESS);
                    // After a successful start the launcher exits by itself once, 1800 ms later,
                    // so the success message stays visible briefly.
                    Timer t = new Timer(1800, e -> System.exit(0));
                    t.setRepeats(false);
                    t.start();
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    setStatus("Launch failed: " + ex.getMessage(), Palette.DANGER);
                    setPhase(Phase.ERROR);
                });
            }
        });
    }

    private void recoverGameClients() {
        // Custom option labels map to their index, so the first choice returns 0, which equals
        // YES_OPTION; Cancel, closing the dialog (-1) or any other value aborts, and Cancel is the
        // default button.
        Object[] choices = {"Close game clients", "Cancel"};
        int answer = JOptionPane.showOptionDialog(this,
                "Close all Zallarex game clients for your account on this computer?\n"
                        + "This also closes any active game sessions. You can launch again afterward.",
                "Close Zallarex game clients",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, choices, choices[1]);
        if (answer != JOptionPane.YES_OPTION) return;

        // RECOVERING disables the action button, and setPhase disables the recovery button too
        // because this phase is not among the four that enable it.
        setPhase(Phase.RECOVERING);
        worker.submit(() -> {
            try {
                ClientRecovery.Result result = ClientRecovery.closeGameClients(LauncherConfig.CLIENT_JAR);
                SwingUtilities.invokeLater(() -> {
                    // The warning colour is used when the result reports any failures; the success
                    // colour is used only when failed is 0.
                    setStatus(result.message(), result.failed == 0 ? Palette.SUCCESS : Palette.WARNING);
                    subLabel.setText("Use Retry to check updates and launch again.");
                    // Ending in ERROR turns the button into RETRY, so the next press restarts from
                    // the launcher check.
                    setPhase(Phase.ERROR);
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    setStatus("Recovery failed: " + ex.getMessage(), Palette.DANGER);
                    setPhase(Phase.ERROR);
                });
            }
        });
    }

    // ── state → UI ────────────────────────────────────────────────────────────

    private void setPhase(Phase phase) {
        // Every phase change recomputes retryMode and the recovery button; recovery is offered
        // only in READY, ERROR, CLIENT_UPDATE and LAUNCHER_UPDATE.
        retryMode = phase == Phase.ERROR;
        recoveryBtn.setEnabled(phase == Phase.READY || phase == Phase.ERROR
                || phase == Phase.CLIENT_UPDATE || phase == Phase.LAUNCHER_UPDATE);
        switch (phase) {
            // The three checking phases share one display and hide progress; the update phases
            // leave the progress bar and status text as the caller set them.
            case CHECK_LAUNCHER, CHECK_JAVA, CHECK_CLIENT -> {
                setStatus("Checking...", Palette.TEXT_PRI);
                showProgress(false);
                actionBtn.setLabel("CHECKING...");
                actionBtn.setEnabled(false);
            }
            case LAUNCHER_UPDATE -> {
                actionBtn.setLabel("UPDATE LAUNCHER & RESTART");
                // Enabled only when a release was found, so a press always has something to apply.
                actionBtn.setEnabled(pendingLauncherRelease != null);
            }
            case JAVA_DOWNLOAD -> {
                actionBtn.setLabel("DOWNLOAD JAVA 11 & CONTINUE");
                actionBtn.setEnabled(true);
            }
            case CLIENT_UPDATE -> {
                // The label checks only for a file at the jar path, while the button is enabled
                // only when a remote version is pending.
                actionBtn.setLabel(Files.exists(LauncherConfig.CLIENT_JAR) ? "UPDATE CLIENT" : "DOWNLOAD & LAUNCH");
                actionBtn.setEnabled(pendingClientVersion != null);
            }
            case READY -> {
                showProgress(false);
                actionBtn.setLabel("PLAY NOW");
                actionBtn.setEnabled(true);
            }
            case LAUNCHING -> {
                showProgress(false);
                actionBtn.setLabel("LAUNCHING...");
                actionBtn.setEnabled(false);
            }
            case RECOVERING -> {
                showProgress(false);
                setStatus("Closing Zallarex game clients...", Palette.TEXT_PRI);
                actionBtn.setLabel("CLOSING CLIENTS...");
                actionBtn.setEnabled(false);
            }
            case ERROR -> {
                showProgress(false);
                actionBtn.setLabel("RETRY");
                actionBtn.setEnabled(true);
            }
        }
    }

    /**
     * A jar counts as usable only if it is a regular, non-empty file; any error while reading it
     * gives false.
     */
    private boolean clientJarUsable() {
        try {
            return Files.isRegularFile(LauncherConfig.CLIENT_JAR)
                    && Files.size(LauncherConfig.CLIENT_JAR) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateJavaFooter() {
        javaStatusLabel.setText(javaFooterText());
        javaStatusLabel.setForeground(javaFooterColor());
    }

    /**
     * Three cases, checked in the same order as javaFooterColor: a sufficient running JVM shows
     * its full version string; otherwise the system major version is shown with either a bundled
     * JDK present or Java 11 still required.
     */
    private static String javaFooterText() {
        int ver = JavaRuntime.currentMajorVersion();
        if (JavaRuntime.systemJvmSufficient()) {
            return "Java " + System.getProperty("java.version");
        }
        if (JavaRuntime.bundledJdkExists()) {
            return "Java " + ver + " (system)  ·  Java 11 bundled ✓";
        }
        return "Java " + ver + " (system)  ·  Java 11 required";
    }

    private static Color javaFooterColor() {
        if (JavaRuntime.systemJvmSufficient()) return Palette.TEXT_SEC;
        if (JavaRuntime.bundledJdkExists()) return Palette.SUCCESS;
        return Palette.WARNING;
    }

    private static String estimatedJdkSize() {
        // Any os.name containing "win" after lowercasing picks the first estimate; a missing
        // property defaults to an empty string and gives the other value.
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("win") ? "170 MB" : "180 MB";
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private void setStatus(String text, Color color) {
        statusLabel.setText(text);
        // The tooltip carries the same text, so a long message can still be read in full.
        statusLabel.setToolTipText(text);
        statusLabel.setForeground(color);
    }

    private void showProgress(boolean visible) {
        // The bar and its label are always shown or hidden together.
        progressBar.setVisible(visible);
        progressLabel.setVisible(visible);
    }

    private void enableDrag(Component comp) {
        // A two-element array holds the press point that both listeners share; an array is used
        // because the anonymous classes can only capture an effectively final local.
        int[] origin = new int[2];
        comp.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                origin[0] = e.getX();
                origin[1] = e.getY();
            }
        });
        comp.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Offsets are in component coordinates, so the window moves by the pointer's
                // travel since the press: pressed at (100, 10) and dragged to (130, 25), it moves
                // 30 right and 15 down.
                LauncherWindow.this.setLocation(LauncherWindow.this.getX() + e.getX() - origin[0],
                                                LauncherWindow.this.getY() + e.getY() - origin[1]);
            }
        });
    }

}

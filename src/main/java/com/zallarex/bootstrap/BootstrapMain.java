package com.zallarex.bootstrap;

import com.zallarex.launcher.core.BuildInfo;
import com.zallarex.launcher.core.ClientStartupSupervisor;
import com.zallarex.launcher.core.JavaDownloader;
import com.zallarex.launcher.core.JavaRuntime;
import com.zallarex.launcher.core.LauncherConfig;
import com.zallarex.launcher.update.Downloader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Makes sure an approved Java runs the launcher: a Java that the runtime catalog does not permit
 * hands over to a managed runtime, and the launcher restarts on it.
 */
public final class BootstrapMain {

    /** Where approved runtimes are prepared; ClientStartupSupervisor only accepts runtimes below it. */
    public static final Path MANAGED_ROOT = LauncherConfig.DATA_DIR.resolve("managed-java25-launcher");

    private BootstrapMain() {}

    /** Returns true when a restarted launcher took over, so this process opens no window. */
    public static boolean ensureRuntime(String[] args) {
        if (System.getProperty("zallarex.startup.statusFile") != null) {
            return false; // this process is the restarted launcher
        }
        Path jar = runningJar();
        if (jar == null) {
            return false;
        }
        RuntimeCatalog.Selection selection;
        try {
            selection = loadSelection("launcher-" + BuildInfo.LAUNCHER_VERSION);
        } catch (IOException failure) {
            System.err.println("Could not load the approved Java runtimes (offline?); starting on this Java: "
                    + failure.getMessage());
            return false;
        }
        if (ClientStartupSupervisor.isInstalledAllowed(selection,
                System.getProperty("java.version", ""),
                System.getProperty("sun.arch.data.model", ""),
                System.getProperty("os.arch", ""))) {
            return false;
        }
        // Preferred, then fallback, permitted ones only; the fallback is also the one retry after
        // the preferred runtime reports an incompatibility.
        for (RuntimeCatalog.RuntimeProfile profile : new RuntimeCatalog.RuntimeProfile[] {
                selection.preferred, selection.fallback }) {
            if (!selection.permitsInstalledVersion(profile.version)) {
                continue;
            }
            Path statusFile = null;
            try {
                Path home = prepareApprovedRuntime(profile);
                Path sessions = MANAGED_ROOT.resolve("launcher-startup");
                Files.createDirectories(sessions);
                statusFile = Files.createTempFile(sessions, "startup-", ".properties");
                String token = UUID.randomUUID().toString().replace("-", "");
                Process child = new ProcessBuilder(restartCommand(home, profile, jar, statusFile, token, args))
                        .inheritIO().start();
                ClientStartupSupervisor.State state;
                try {
                    state = ClientStartupSupervisor.monitor(child, statusFile, token,
                            System.nanoTime() + ClientStartupSupervisor.STARTUP_NANOS);
                } catch (IOException childFailed) {
                    // Only a reported incompatibility moves the launcher to the other runtime.
                    System.err.println("The launcher failed on the approved Java " + profile.id + ": "
                            + childFailed.getMessage());
                    return true;
                }
                if (state != ClientStartupSupervisor.State.INCOMPATIBLE) {
                    return true;
                }
                System.err.println("The launcher reported a Java incompatibility on " + profile.id + ".");
            } catch (IOException failure) {
                System.err.println("Could not start the launcher on the approved Java " + profile.id + ": "
                        + failure.getMessage());
            } finally {
                if (statusFile != null) {
                    try {
                        Files.deleteIfExists(statusFile);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        System.err.println("No approved Java runtime could be prepared for the launcher; starting on this Java.");
        return false;
    }

    /** The catalog entry for key on this platform. */
    public static RuntimeCatalog.Selection loadSelection(String key) throws IOException {
        Properties catalog = new Properties();
        catalog.load(new StringReader(Downloader.fetchText(LauncherConfig.RUNTIME_CATALOG_URL)));
        return RuntimeCatalog.select(catalog, key, RuntimeCatalog.platform());
    }

    /**
     * Returns the home of the approved runtime under runtimes/&lt;profile id&gt;/, downloading and
     * verifying it unless its verified.sha256 marker already holds the profile's checksum.
     */
    public static Path prepareApprovedRuntime(RuntimeCatalog.RuntimeProfile profile) throws IOException {
        Path directory = MANAGED_ROOT.resolve("runtimes").resolve(profile.id);
        Path marker = directory.resolve("verified.sha256");
        String java = JavaRuntime.resolveJavaExe(directory);
        if (java != null && Files.isRegularFile(marker) && profile.sha256.equals(
                new String(Files.readAllBytes(marker), StandardCharsets.US_ASCII).trim())) {
            return Paths.get(java).getParent().getParent();
        }
        // The archive keeps its own name, because its extension picks the extractor.
        Path archive = MANAGED_ROOT.resolve("downloads")
                .resolve(profile.id + "-" + profile.url.substring(profile.url.lastIndexOf('/') + 1));
        Downloader.download(profile.url, archive, profile.sha256, null);
        try {
            JavaDownloader.extractArchive(archive, directory);
        } finally {
            Files.deleteIfExists(archive);
        }
        JavaDownloader.markBinariesExecutable(directory);
        java = JavaRuntime.resolveJavaExe(directory);
        if (java == null) {
            throw new IOException("The approved Java runtime " + profile.id + " holds no java executable.");
        }
        Path home = Paths.get(java).getParent().getParent();
        // A launcher on this runtime starts clients itself, which needs jspawnhelper.
        home.resolve("lib").resolve("jspawnhelper").toFile().setExecutable(true, false);
        Files.write(marker, profile.sha256.getBytes(StandardCharsets.US_ASCII));
        return home;
    }

    private static List<String> restartCommand(Path home, RuntimeCatalog.RuntimeProfile profile, Path jar,
            Path statusFile, String token, String[] args) {
        List<String> command = new ArrayList<>();
        command.add(JavaRuntime.resolveJavaExe(home));
        // Settings given to this process, such as user.home or the update server, stay in force.
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (option.startsWith("-D")) {
                command.add(option);
            }
        }
        command.add("-Dzallarex.startup.statusFile=" + statusFile.toAbsolutePath());
        command.add("-Dzallarex.startup.token=" + token);
        command.add("-Dzallarex.launcher.runtimeId=" + profile.id);
        command.add("-Dzallarex.runtime.installedHome=" + System.getProperty("java.home"));
        command.add("-Dzallarex.runtime.installedVersion=" + System.getProperty("java.version"));
        command.add("-Dzallarex.runtime.installedArch=" + System.getProperty("os.arch"));
        command.add("-jar");
        command.add(jar.toString());
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** The launcher jar this code runs from, or null in a development build. */
    private static Path runningJar() {
        try {
            Path source = Paths.get(BootstrapMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(source) && source.toString().toLowerCase().endsWith(".jar") ? source : null;
        } catch (Exception unavailable) {
            return null;
        }
    }
}

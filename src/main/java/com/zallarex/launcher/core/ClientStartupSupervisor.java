/*
 * Starts the client in a separate Java process and watches its startup, choosing between the
 * running Java and approved managed runtimes from a catalog selection tied to the client jar's
 * hash. launch picks the first runtime, runs attempt, which starts the process and lets monitor
 * poll a token-checked status file until the client is ready, exits or runs out of time, then
 * retries at most once with an approved replacement. It retries only when the child reports a
 * listed incompatibility and exits with the dedicated code. Ready and incompatible outcomes per
 * runtime are stored in a history directory and steer later first choices.
 */
package com.zallarex.launcher.core;

import com.zallarex.bootstrap.BootstrapMain;
import com.zallarex.bootstrap.RuntimeCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ClientStartupSupervisor {
    /**
     * The child must exit with exactly this code, and also report an incompatible status, before a
     * replacement Java is tried.
     */
    private static final int COMPATIBILITY_EXIT = 78;
    /**
     * 120 seconds, added to System.nanoTime() to form the deadline that attempt passes to monitor.
     */
    public static final long STARTUP_NANOS
            = TimeUnit.SECONDS.toNanos(120L);

    /**
     * Only static members; not instantiated.
     */
    private ClientStartupSupervisor() {
    }

    /**
     * Returns the running client process, or throws IOException when no runtime can be prepared or
     * both the first and the replacement attempt report an incompatibility. At most two processes
     * are started per call.
     */
    static Process launch(Path installedJar, Path launchJar)
            throws IOException {
        String clientHash = ClientLauncher.sha256(launchJar);
        Path managedRoot = BootstrapMain.MANAGED_ROOT;
        RuntimeCatalog.Selection selection;
        try {
            // The selection is looked up by "sha256-" followed by the launch jar's hex hash.
            selection = BootstrapMain.loadSelection("sha256-" + clientHash);
        } catch (Exception failure) {
            throw asIOException(
                    "Could not load this client's approved Java configuration.",
                    failure);
        }
        Candidate current = installedRuntime();
        // Missing system properties become empty strings, so the 64-bit check falls back to the
        // os.arch list.
        boolean installedAllowed = isInstalledAllowed(selection,
                System.getProperty("java.version", ""),
                System.getProperty("sun.arch.data.model", ""),
                System.getProperty("os.arch", ""));
        if (!installedAllowed) {
            // When the running Java is not allowed, a managed runtime replaces it; if none can be
            // prepared, the exception ends the launch.
            current = prepareRequiredRuntime(managedRoot, selection);
        }
        // Any change to the jar hash, catalog platform or revision, either profile, or the
        // installed Java yields a different digest and so a fresh history directory, keeping old
        // outcomes from being reused.
        String identity = clientHash + '\n' + selection.platform + '\n'
                + selection.revision + '\n' + selection.preferred.id + '\n'
                + selection.preferred.sha256 + '\n'
                + selection.fallback.id + '\n' + selection.fallback.sha256
                + '\n' + installedFingerprint();
        Path history = managedRoot.resolve("client-runtime-results")
                .resolve(digest(identity));
        Files.createDirectories(history);
        // Pick the approved recovery Java; a profile the policy does not
        // permit is never used as a replacement.
        RuntimeCatalog.RuntimeProfile alternate
                = recoveryProfile(selection, current.major);
        // Dropping an alternate equal to the current runtime keeps the retry from rerunning the
        // same Java.
        if (alternate != null && current.id.equals(alternate.id)) {
            alternate = null;
        }
        // If this launcher is already running on the fallback, remembering an
        // incompatible run must not force a second approved Java.
        boolean launcherAlreadyFallback = selection.fallback.id.equals(System
                .getProperty("zallarex.launcher.runtimeId"))
                && current.major == selection.fallback.javaMajor;
        if (launcherAlreadyFallback) {
            alternate = null;
        }
        Candidate first = current;
        boolean remembered = false;
        // The saved replacement is used first only when both records agree: the current Java was
        // recorded as incompatible and the alternate as ready.
        if (alternate != null
                && "incompatible".equals(recorded(history, current))
                && "ready".equals(recorded(history, alternate
                        .id, alternate.sha256))) {
            try {
                // Avoid a known-bad first Java, but never let a stale saved
                // replacement prevent the current, permitted runtime
                // from starting.
                first = prepareManaged(managedRoot, alternate);
                remembered = true;
            } catch (IOException unavailable) {
                System.err.println("The saved Java recovery runtime is unavailable; trying the current permitted runtime.");
            }
        }
        Attempt initial = attempt(installedJar, launchJar, managedRoot, first);
        // UNKNOWN outcomes are not written, so only ready and incompatible results shape later
        // launches.
        remember(history, first, initial.state);
        // READY and UNKNOWN both return the process; UNKNOWN covers a client still starting at the
        // deadline or one that exited with code 0 without reporting ready.
        if (initial.state != State.INCOMPATIBLE) {
            return initial.process;
        }
        // No second try when the launcher already runs on the fallback, when the first attempt
        // already used the remembered replacement, or when no alternate exists.
        if (!canTryFallback(launcherAlreadyFallback, remembered,
                alternate != null)) {
            throw new IOException("The client could not start with this Java runtime. See the client log; no further retry was made.");
        }
        // Preparing again re-checks the download marker and executable, and may throw before any
        // second start.
        Candidate replacement = prepareManaged(managedRoot, alternate);
        // The client-slots directory under the data directory is checked before the second process
        // is started.
        ClientLauncher.ensureClientSlotAvailable(LauncherConfig.DATA_DIR
                .resolve("client-slots"));
        System.out.println("The client reported a Java startup incompatibility; trying an approved replacement once.");
        Attempt retry = attempt(installedJar, launchJar, managedRoot,
                replacement);
        remember(history, replacement, retry.state);
        if (retry.state == State.INCOMPATIBLE) {
            throw new IOException("The client also failed with the approved replacement Java. See the client log; no further retry was made.");
        }
        return retry.process;
    }

    /**
     * && binds tighter than ||, so a data model of "64" is enough, and an empty data model needs
     * one of the listed architectures. Example: ("", "aarch64") counts as 64-bit, while ("32",
     * "amd64") does not, whatever the version.
     */
    public static boolean isInstalledAllowed(RuntimeCatalog.Selection selection,
            String version, String dataModel,
            String architecture) {
        boolean bits64 = "64".equals(dataModel)
                || dataModel.isEmpty()
                && ("amd64".equals(architecture)
                || "x86_64".equals(architecture)
                || "aarch64".equals(architecture)
                || "arm64".equals(architecture));
        return bits64 && selection.permitsInstalledVersion(version);
    }

    /**
     * Returns the approved recovery profile (never the runtime running the
     * failed attempt), or null when it would not itself be allowed.
     */
    static RuntimeCatalog.RuntimeProfile recoveryProfile(
            RuntimeCatalog.Selection selection, int currentMajor) {
        // Example: with preferred major 21, a current major of 21 selects the fallback, and a
        // current major of 17 selects the preferred profile.
        RuntimeCatalog.RuntimeProfile profile = currentMajor == selection
                .preferred.javaMajor ? selection.fallback
                        : selection.preferred;
        return selection.permitsInstalledVersion(profile.version) ? profile
                : null;
    }

    /**
     * Prepares the first permitted approved managed runtime, trying the
     * preferred profile before the fallback.
     */
    private static Candidate prepareRequiredRuntime(Path root,
            RuntimeCatalog.Selection selection)
            throws IOException {
        // The first preparation failure becomes the cause; when both profiles are skipped as not
        // permitted, the cause is null.
        IOException firstFailure = null;
        // Preferred is tried before fallback; the first that prepares successfully is returned.
        for (RuntimeCatalog.RuntimeProfile profile : new RuntimeCatalog.RuntimeProfile[] {
                selection.preferred, selection.fallback }) {
            if (!selection.permitsInstalledVersion(profile.version)) {
                continue;
            }
            try {
                return prepareManaged(root, profile);
            } catch (IOException failure) {
                if (firstFailure == null) {
                    firstFailure = failure;
                }
            }
        }
        throw new IOException("This client needs a permitted 64-bit Java runtime, and no approved replacement could be prepared.", firstFailure);
    }

    /**
     * Properties named zallarex.runtime.installed* take precedence over the running JVM's home,
     * version and architecture, so the identity follows those when set.
     */
    private static String installedFingerprint() {
        return System.getProperty("zallarex.runtime.installedHome",
                System.getProperty("java.home", ""))
                + '\n' + System.getProperty("zallarex.runtime.installedVersion",
                        System.getProperty("java.version", ""))
                + '\n' + System.getProperty("zallarex.runtime.installedArch",
                        System.getProperty("os.arch", ""));
    }

    private static Candidate installedRuntime() throws IOException {
        // toRealPath resolves links and throws if the home or executable does not exist.
        Path home = Paths.get(System.getProperty("java.home")).toRealPath();
        Path executable = home.resolve("bin").resolve(JavaRuntime.javaExeName())
                .toRealPath();
        // Paths ending in .exe are accepted without the isExecutable check.
        if (!Files.isRegularFile(executable) || !(executable.toString()
                .endsWith(".exe") || Files.isExecutable(executable))) {
            throw new IOException("The current Java executable is unavailable.");
        }
        // The same digest serves as id suffix and checksum, so the history record key for the
        // installed runtime changes with home, version or architecture.
        String fingerprint = digest(home + "\n" + System
                .getProperty("java.version") + "\n"
                + System.getProperty("os.arch"));
        return new Candidate("installed-" + fingerprint, fingerprint, home,
                executable, JavaRuntime.currentMajorVersion());
    }

    private static IOException asIOException(String message, Exception failure) {
        // IOExceptions pass through unchanged; any other exception is wrapped with the given
        // message.
        return failure instanceof IOException ? (IOException) failure
                : new IOException(message,
                        failure);
    }

    private static Attempt attempt(Path installedJar, Path launchJar,
            Path root, Candidate candidate)
            throws IOException {
        // Each attempt gets its own status file and a 32-hex-digit random token that the child
        // must echo back for its status to count.
        Path sessions = root.resolve("client-startup");
        Files.createDirectories(sessions);
        Path statusFile = Files.createTempFile(sessions, "startup-",
                ".properties");
        String token = UUID.randomUUID().toString().replace("-", "");
        Process process;
        try {
            process = ClientLauncher.startClient(installedJar, launchJar,
                    candidate.executable.toString(), statusFile, token);
        } catch (IOException startFailure) {
            // If the process never started, nothing will write the status file, so it is removed
            // before rethrowing.
            Files.deleteIfExists(statusFile);
            throw startFailure;
        }
        try {
            return new Attempt(process, monitor(process, statusFile, token,
                    System.nanoTime() + STARTUP_NANOS));
        } finally {
            // The status file is kept while the child still runs without having reported ready,
            // since it may still write to it; otherwise it is deleted and deletion errors are
            // ignored.
            if (!process.isAlive() || readStatus(statusFile, token) == State.READY) {
                try {
                    Files.deleteIfExists(statusFile);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Polls every 100 ms: READY as soon as the file says so, otherwise a decision once the process
     * ends, or UNKNOWN when the deadline passes or the thread is interrupted. Throws only for a
     * nonzero exit that is not a reported incompatibility.
     */
    public static State monitor(Process process, Path statusFile, String token,
            long deadline)
            throws IOException {
        while (true) {
            State status = readStatus(statusFile, token);
            if (status == State.READY) {
                return State.READY;
            }
            if (!process.isAlive()) {
                // Rereading after exit catches a ready status written just before the process
                // ended.
                State finalStatus = readStatus(statusFile, token);
                int exit = process.exitValue();
                if (finalStatus == State.READY) {
                    return State.READY;
                }
                if (shouldRetry(finalStatus, exit)) {
                    return State.INCOMPATIBLE;
                }
                // A nonzero exit without the matching incompatibility report is an error, and no
                // other Java is tried.
                if (exit != 0) {
                    throw new IOException("Client startup ended (exit "
                            + exit
                            + "). Check the client log. Java was not automatically changed.");
                }
                return State.UNKNOWN;
            }
            // The process is left running; UNKNOWN here prevents both recording and a retry.
            if (System.nanoTime() >= deadline) {
                System.out.println("Client is still starting; leaving it running without a Java retry.");
                return State.UNKNOWN;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag for callers rather than swallowing it.
                Thread.currentThread().interrupt();
                return State.UNKNOWN;
            }
        }
    }

    static boolean shouldRetry(State status, int exit) {
        return status == State.INCOMPATIBLE && exit == COMPATIBILITY_EXIT;
    }

    /**
     * Example: (false, false, true) allows a try; any true in the first two, or false in the last,
     * refuses it.
     */
    static boolean canTryFallback(boolean currentIsFallback,
            boolean useRememberedFallback,
            boolean fallbackAvailable) {
        return fallbackAvailable
                && !currentIsFallback
                && !useRememberedFallback;
    }

    public enum State {
        UNKNOWN, READY, INCOMPATIBLE
    }

    /**
     * Anything other than a valid, matching report yields UNKNOWN: a missing file, a symbolic
     * link, a file over 4096 bytes, a read or parse error, a protocol other than "1", a wrong
     * token, or an incompatible state with an unlisted category.
     */
    static State readStatus(Path statusFile, String token) {
        try {
            if (!Files.isRegularFile(statusFile, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(statusFile) > 4096) {
                return State.UNKNOWN;
            }
            Properties status = new Properties();
            try (Reader reader = Files.newBufferedReader(statusFile,
                    StandardCharsets.UTF_8)) {
                status.load(reader);
            }
            if (!"1".equals(status.getProperty("protocol"))
                    || !token.equals(status.getProperty("token"))) {
                return State.UNKNOWN;
            }
            String state = status.getProperty("state");
            if ("ready".equals(state)) {
                return State.READY;
            }
            String category = status.getProperty("category");
            if ("incompatible".equals(state)
                    && ("class-version".equals(category)
                    || "native-link".equals(category)
                    || "linkage".equals(category)
                    || "module-access".equals(category))) {
                return State.INCOMPATIBLE;
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return State.UNKNOWN;
    }

    /**
     * Returns a candidate only when the prepared home lies strictly inside the runtimes directory,
     * its top-level directory holds a verified.sha256 marker equal to the approved hash, and the
     * Java executable resolves inside that same directory.
     */
    private static Candidate prepareManaged(Path root,
            RuntimeCatalog.RuntimeProfile approved) throws IOException {
        Path prepared;
        try {
            prepared = BootstrapMain.prepareApprovedRuntime(approved);
        } catch (Exception failure) {
            throw asIOException("Could not prepare the approved replacement Java.",
                    failure);
        }
        Path home = prepared.toRealPath();
        // toRealPath throws when the runtimes directory does not exist.
        Path runtimeRoot = root.resolve("runtimes").toRealPath();
        if (!home.startsWith(runtimeRoot) || home.equals(runtimeRoot)) {
            throw new IOException("The prepared Java runtime is outside Zallarex's managed runtime directory.");
        }
        Path candidate = home;
        // Climbs to the directory directly under the runtimes root. Example: home runtimes/a/jdk
        // gives candidate runtimes/a, where the marker is read.
        while (candidate.getParent() != null
                && !candidate.getParent().equals(runtimeRoot)) {
            candidate = candidate.getParent();
        }
        Path marker = candidate.resolve("verified.sha256");
        // The marker must be a regular file, not a link, at most 128 bytes, and match after
        // trimming surrounding whitespace.
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                || Files.size(marker) > 128
                || !approved.sha256.equals(new String(Files.readAllBytes(marker),
                        StandardCharsets.US_ASCII).trim())) {
            throw new IOException("The prepared Java runtime has not passed its download verification.");
        }
        Path executable = home.resolve("bin").resolve(JavaRuntime
                .javaExeName()).toRealPath();
        if (!executable.startsWith(candidate) || !Files.isRegularFile(executable)
                || !(executable.toString().endsWith(".exe")
                || Files.isExecutable(executable))) {
            throw new IOException("The approved Java runtime executable is unavailable.");
        }
        return new Candidate(approved.id, approved.sha256, home, executable,
                approved.javaMajor);
    }

    private static String recorded(Path history, Candidate candidate) {
        return recorded(history, candidate.id, candidate.checksum);
    }

    /**
     * Returns the saved state, or an empty string when the record is missing, a link, over 1024
     * bytes, unreadable or malformed.
     */
    private static String recorded(Path history, String id, String checksum) {
        try {
            Path record = history.resolve(digest(id + '\n' + checksum)
                    + ".properties");
            if (!Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(record) > 1024) {
                return "";
            }
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(record)) {
                properties.load(input);
            }
            return properties.getProperty("state", "");
        } catch (IOException | IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Writes to a temporary file in the same directory, then moves it over the record, atomically
     * when the file system allows, so readers see either the old or the new record. Failures are
     * only reported, never thrown.
     */
    private static void remember(Path history, Candidate candidate,
            State state) {
        if (state == State.UNKNOWN) {
            return;
        }
        Path temporary = null;
        try {
            Path target = history.resolve(digest(candidate.id + '\n'
                    + candidate.checksum) + ".properties");
            temporary = Files.createTempFile(history, "result-", ".tmp");
            Properties result = new Properties();
            result.setProperty("state", state == State.READY ? "ready"
                    : "incompatible");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                result.store(output,
                        "Zallarex client startup outcome; not a gameplay compatibility certification");
            }
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            System.err.println("Could not save the Java startup preference: "
                    + failure.getClass().getSimpleName());
        } finally {
            // After a successful move the temporary path no longer exists, so this deletion only
            // cleans up after failures.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns 64 lowercase hex characters; & 255 keeps negative bytes from printing as
     * sign-extended values.
     */
    private static String digest(String value) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            for (byte item : hash) {
                result.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("SHA-256 is unavailable.", unavailable);
        }
    }

    /**
     * id and checksum together name the history record; major feeds recoveryProfile; home and
     * executable come from resolved real paths.
     */
    private static final class Candidate {
        final String id;
        final String checksum;
        final Path home;
        final Path executable;
        final int major;

        Candidate(String id, String checksum, Path home, Path executable,
                int major) {
            this.id = id;
            this.checksum = checksum;
            this.home = home;
            this.executable = executable;
            this.major = major;
        }
    }

    /**
     * Pairs the started process with the state monitor returned for it.
     */
    private static final class Attempt {
        final Process process;
        final State state;

        Attempt(Process process, State state) {
            this.process = process;
            this.state = state;
        }
    }
}

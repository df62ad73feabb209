/*
 * Runs SelfUpdater.applyUpdate in a child JVM against the local server. The test then checks that
 * the release was saved as LAUNCHER_UPDATE_READY with the served bytes. It also checks that the
 * updater jar was started with the update file, the current launcher jar and the java path. That
 * jar holds RecordingUpdater, which records its arguments next to the update file, so the test
 * polls for that record.
 */
package com.zallarex.launcher.update;

import com.zallarex.launcher.TestSupport;
import com.zallarex.launcher.core.LauncherConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SelfUpdaterTest {
    static {
        TestSupport.start();
    }

    /** The updater of this test: writes its arguments beside the update file. */
    public static final class RecordingUpdater {
        public static void main(String[] args) throws Exception {
            // args[0] is the update file, so the record lands at that path with ".args" added, one
            // argument per line.
            Files.write(Paths.get(args[0] + ".args"), Arrays.asList(args));
        }
    }

    /** Runs applyUpdate in its own JVM, because it ends the process. */
    public static final class ApplyUpdate {
        public static void main(String[] args) throws Exception {
            // The version and SHA-256 come from the child's command line.
            SelfUpdater.applyUpdate(new ReleaseInfo(args[0], args[1]), null);
        }
    }

    @Test
    void applyUpdateDownloadsTheReleaseAndHandsOverToTheUpdater() throws Exception {
        byte[] release = "launcher 9.9.9".getBytes(StandardCharsets.UTF_8);
        // The release is served under ZallarexLauncher.jar, and its SHA-256 is passed to the child
        // below.
        TestSupport.FILES.put("ZallarexLauncher.jar", release);
        Files.createDirectories(LauncherConfig.DATA_DIR);
        Files.write(LauncherConfig.UPDATER_JAR,
                TestSupport.jar(RecordingUpdater.class, Collections.emptyMap(), Collections.emptyMap()));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

        // The child gets this JVM's class path so ApplyUpdate loads, and TestSupport.HOME as its
        // home so its LauncherConfig paths match the ones checked here.
        Process launcher = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + TestSupport.HOME, "-Dzallarex.update.baseUrl=" + TestSupport.BASE_URL,
                ApplyUpdate.class.getName(), "9.9.9", TestSupport.sha256(release)).inheritIO().start();
        // The child must end with exit code 0.
        assertEquals(0, launcher.waitFor());

        Path recorded = Paths.get(LauncherConfig.LAUNCHER_UPDATE_READY + ".args");
        // The updater is a separate process that may still be running after the child exits, so
        // the record is polled for.
        TestSupport.waitFor("the updater", () -> Files.exists(recorded));
        List<String> expected = Arrays.asList(LauncherConfig.LAUNCHER_UPDATE_READY.toString(),
                LauncherConfig.LAUNCHER_JAR_CURRENT.toString(), java);
        // The file may exist before it is fully written, so read errors and partial content both
        // mean retry.
        TestSupport.waitFor("the updater's arguments", () -> {
            try {
                return Files.readAllLines(recorded).equals(expected);
            } catch (java.io.IOException notYet) {
                return false;
            }
        });
        assertArrayEquals(release, Files.readAllBytes(LauncherConfig.LAUNCHER_UPDATE_READY));
    }
}

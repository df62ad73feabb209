/*
 * Runs the packaged launcher jar in a separate JVM with the test home and the local test server as
 * update base. The server offers a runtime catalog whose entry for this launcher version permits
 * only Java 25. The test expects the first launcher to exit with 0 within 110 seconds. A second
 * launcher process started on the fake-25 runtime must still be running and must carry the same
 * home.
 */
package com.zallarex.bootstrap;

import com.zallarex.launcher.TestSupport;
import com.zallarex.launcher.core.BuildInfo;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the packaged launcher the way a user does, so it runs after `package`. */
class BootstrapIT {
    static {
        TestSupport.start();
    }

    @Test
    void aJavaTheCatalogDoesNotPermitRestartsTheLauncherOnTheApprovedRuntime() throws Exception {
        // The fake runtime's bin/java is a shell script that execs the test JVM's java, so the
        // restarted launcher really starts.
        byte[] runtime = TestSupport.tarGz(Map.of("fake-25/bin/java", TestSupport.javaScript("")));
        TestSupport.serve("runtime-catalog.properties",
                TestSupport.catalog("launcher-" + BuildInfo.LAUNCHER_VERSION, "25", runtime));

        // The same home and base URL are passed explicitly because the launcher runs in its own
        // JVM, not this one.
        Process parent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + TestSupport.HOME, "-Dzallarex.update.baseUrl=" + TestSupport.BASE_URL,
                "-jar", Paths.get("target", "ZallarexLauncher.jar").toAbsolutePath().toString())
                .inheritIO().start();
        boolean ended = parent.waitFor(110, TimeUnit.SECONDS);
        // The restarted process is found by its runtimeId property on the command line. This works
        // only while it is still alive after the parent ended.
        Optional<ProcessHandle> child = ProcessHandle.allProcesses().filter(process -> process.info()
                .commandLine().orElse("").contains("-Dzallarex.launcher.runtimeId=fake-25")).findFirst();
        try {
            assertTrue(ended, "the first launcher ends once the restarted one is ready");
            assertEquals(0, parent.exitValue());
            assertTrue(child.isPresent() && child.get().isAlive(), "the restarted launcher runs on");
            assertTrue(child.get().info().commandLine().get().contains(TestSupport.HOME.toString()));
        } finally {
            // Both processes are killed whatever the outcome, so a failed run leaves no launcher
            // behind.
            parent.destroyForcibly();
            child.ifPresent(ProcessHandle::destroyForcibly);
        }
    }
}

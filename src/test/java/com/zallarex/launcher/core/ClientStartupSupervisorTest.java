/*
 * Tests how ClientStartupSupervisor decides that a fresh client failed because of its Java runtime
 * and retries it once. readStatus trusts a status file only with protocol 1, the expected token, a
 * known state and a known category. shouldRetry needs both an incompatible status and exit code
 * 78. recoveryProfile picks the other catalog profile for the major just used, or null. The last
 * test runs the whole path with a jar carrying an "incompatible" entry and a fake-25 runtime that
 * exports a variable.
 */
package com.zallarex.launcher.core;

import com.zallarex.bootstrap.RuntimeCatalog;
import com.zallarex.launcher.TestSupport;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static com.zallarex.launcher.core.ClientStartupSupervisor.State.INCOMPATIBLE;
import static com.zallarex.launcher.core.ClientStartupSupervisor.State.READY;
import static com.zallarex.launcher.core.ClientStartupSupervisor.State.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientStartupSupervisorTest {
    static {
        TestSupport.start();
    }

    private static ClientStartupSupervisor.State status(String text) throws Exception {
        Path file = Files.createTempFile("status", ".properties");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return ClientStartupSupervisor.readStatus(file, "t0k");
    }

    @Test
    void readStatusNeedsTokenProtocolAndKnownCategory() throws Exception {
        assertEquals(READY, status("protocol=1\ntoken=t0k\nstate=ready\n"));
        assertEquals(INCOMPATIBLE, status("protocol=1\ntoken=t0k\nstate=incompatible\ncategory=module-access\n"));
        // A file with another token or another protocol counts as unknown, not as this launch's
        // status.
        assertEquals(UNKNOWN, status("protocol=1\ntoken=other\nstate=ready\n"));
        assertEquals(UNKNOWN, status("protocol=2\ntoken=t0k\nstate=ready\n"));
        // out-of-memory is not a known category, so the whole status is unknown and no retry
        // follows.
        assertEquals(UNKNOWN, status("protocol=1\ntoken=t0k\nstate=incompatible\ncategory=out-of-memory\n"));
        // A missing file gives UNKNOWN rather than an exception.
        assertEquals(UNKNOWN, ClientStartupSupervisor.readStatus(TestSupport.HOME.resolve("missing"), "t0k"));
    }

    @Test
    void retryNeedsBothSignalsAndOnlyOneFallback() {
        // Either signal alone is not enough: INCOMPATIBLE with exit 1, or UNKNOWN with 78, gives
        // no retry.
        assertTrue(ClientStartupSupervisor.shouldRetry(INCOMPATIBLE, 78));
        assertFalse(ClientStartupSupervisor.shouldRetry(INCOMPATIBLE, 1));
        assertFalse(ClientStartupSupervisor.shouldRetry(UNKNOWN, 78));
        // Only the combination false, false, true allows a fallback. Setting either of the first
        // two or clearing the third blocks it.
        assertTrue(ClientStartupSupervisor.canTryFallback(false, false, true));
        assertFalse(ClientStartupSupervisor.canTryFallback(true, false, true));
        assertFalse(ClientStartupSupervisor.canTryFallback(false, true, true));
        assertFalse(ClientStartupSupervisor.canTryFallback(false, false, false));
    }

    @Test
    void recoveryProfileIsTheOtherPermittedRuntime() throws Exception {
        Properties catalog = new Properties();
        catalog.load(new StringReader("k.permitted=17,25\nk.preferred=p\nk.fallback=f\n"
                + "p.version=25.0.1\np.major=25\np.x.url=u\np.x.sha256=AB\n"
                + "f.version=17.0.2\nf.major=17\nf.x.url=u\nf.x.sha256=cd\n"));
        RuntimeCatalog.Selection selection = RuntimeCatalog.select(catalog, "k", "x");
        // Coming from 25, the other profile f (17) is chosen. Coming from 17, it is p (25).
        assertEquals("f", ClientStartupSupervisor.recoveryProfile(selection, 25).id);
        assertEquals("p", ClientStartupSupervisor.recoveryProfile(selection, 17).id);
        catalog.setProperty("k.permitted", "17");
        // With only 17 permitted, a client that ran on 11 gets no recovery profile.
        assertNull(ClientStartupSupervisor.recoveryProfile(RuntimeCatalog.select(catalog, "k", "x"), 11));
    }

    @Test
    void anIncompatibleFirstStartIsRetriedOnceOnTheApprovedRuntime() throws Exception {
        byte[] jar = TestSupport.jar(FakeClient.class, Collections.emptyMap(), Map.of(
                "net/runelite/client/ClientInstanceLock.class", new byte[1], "incompatible", new byte[0]));
        Files.createDirectories(LauncherConfig.DATA_DIR);
        Files.write(LauncherConfig.CLIENT_JAR, jar);
        byte[] runtime = TestSupport.tarGz(Map.of("fake-25/bin/java",
                TestSupport.javaScript("export ZALLAREX_TEST_REPLACEMENT=1")));
        TestSupport.serve("runtime-catalog.properties", TestSupport.catalog(
                "sha256-" + TestSupport.sha256(jar), JavaRuntime.currentMajorVersion() + ",25", runtime));

        Process client = ClientLauncher.launch(LauncherConfig.CLIENT_JAR);
        try {
            assertTrue(client.isAlive());
            // One remembered outcome for each runtime tried: the installed Java, then fake-25.
            List<String> outcomes = new ArrayList<>();
            try (Stream<Path> records = Files.walk(LauncherConfig.DATA_DIR.resolve(
                    "managed-java25-launcher/client-runtime-results"))) {
                for (Path record : (Iterable<Path>) records.filter(Files::isRegularFile)::iterator) {
                    Properties outcome = new Properties();
                    outcome.load(new StringReader(new String(Files.readAllBytes(record), StandardCharsets.UTF_8)));
                    outcomes.add(outcome.getProperty("state"));
                }
            }
            // Files.walk gives no fixed order, so outcomes are sorted before comparing.
            Collections.sort(outcomes);
            assertEquals(Arrays.asList("incompatible", "ready"), outcomes);
        } finally {
            // Waiting after the kill ensures the client has ended before the next test runs.
            client.destroyForcibly().waitFor();
        }
    }
}

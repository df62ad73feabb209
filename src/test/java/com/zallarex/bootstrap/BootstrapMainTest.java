/*
 * Checks BootstrapMain.prepareApprovedRuntime end to end against the local server. It downloads a
 * profile's tar.gz and checks its SHA-256. It unpacks the archive under
 * managed-java25-launcher/runtimes/<id>, makes its binaries executable and writes verified.sha256.
 * A later call reuses that folder without downloading again.
 */
package com.zallarex.bootstrap;

import com.zallarex.launcher.TestSupport;
import com.zallarex.launcher.core.LauncherConfig;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootstrapMainTest {
    static {
        TestSupport.start();
    }

    private static RuntimeCatalog.RuntimeProfile profile(String catalogText) throws IOException {
        Properties catalog = new Properties();
        catalog.load(new StringReader(catalogText));
        // Uses key "k" and this machine's platform, matching what TestSupport.catalog writes, and
        // returns the preferred profile.
        return RuntimeCatalog.select(catalog, "k", RuntimeCatalog.platform()).preferred;
    }

    @Test
    void prepareApprovedRuntimeVerifiesOnceAndThenReuses() throws Exception {
        byte[] archive = TestSupport.tarGz(Map.of("fake-25/bin/java", TestSupport.javaScript(""),
                "fake-25/lib/jspawnhelper", new byte[1]));
        String catalog = TestSupport.catalog("k", "25", archive);
        Path runtime = LauncherConfig.DATA_DIR.resolve("managed-java25-launcher/runtimes/fake-25");

        // The catalog is given a hash that differs from the archive's. The download must be
        // rejected and leave no verified.sha256 behind.
        IOException wrong = assertThrows(IOException.class, () -> BootstrapMain.prepareApprovedRuntime(
                profile(catalog.replace(TestSupport.sha256(archive), "00".repeat(32)))));
        assertTrue(wrong.getMessage().startsWith("Checksum mismatch"));
        assertFalse(Files.exists(runtime.resolve("verified.sha256")));

        Path home = BootstrapMain.prepareApprovedRuntime(profile(catalog));
        assertEquals(runtime.resolve("fake-25"), home);
        assertTrue(Files.isExecutable(home.resolve("bin/java")));
        // lib/jspawnhelper must be executable too, not only bin/java.
        assertTrue(Files.isExecutable(home.resolve("lib/jspawnhelper")));
        assertEquals(TestSupport.sha256(archive), new String(Files.readAllBytes(runtime.resolve("verified.sha256"))));

        assertEquals(home, BootstrapMain.prepareApprovedRuntime(profile(catalog)));
        // Two requests: the rejected download and the accepted one. The third call made no
        // request.
        assertEquals(2, TestSupport.REQUESTS.get("runtimes/fake-25.tar.gz"));
    }
}

/*
 * Tests RuntimeCatalog against a small properties catalog. A launcher key lists permitted Java
 * majors and the ids of a preferred and a fallback profile. Each profile gives a version, a major,
 * and a url and sha256 per platform. select resolves both profiles for one key and platform.
 * permitsInstalledVersion reads the major from a java.version string. platform() maps os.name and
 * os.arch to a platform id.
 */
package com.zallarex.bootstrap;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeCatalogTest {
    /**
     * "8, 17,25" has a space after a comma and t25's hash is upper case. These check that list
     * items are trimmed and that AB12 comes back as ab12.
     */
    private static final String CATALOG = "revision=r7\n"
            + "launcher-1.2.10.permitted=8, 17,25\nlauncher-1.2.10.preferred=t25\nlauncher-1.2.10.fallback=o17\n"
            + "t25.version=25.0.3\nt25.major=25\nt25.linux-x64.url=http://h/t25.tar.gz\nt25.linux-x64.sha256=AB12\n"
            + "o17.version=17.0.15\no17.major=17\no17.linux-x64.url=http://h/o17.zip\no17.linux-x64.sha256=cd34\n";

    private static RuntimeCatalog.Selection select(String key, String platform) throws IOException {
        Properties catalog = new Properties();
        catalog.load(new StringReader(CATALOG));
        return RuntimeCatalog.select(catalog, key, platform);
    }

    @Test
    void selectReadsTheKeysProfilesForThePlatform() throws Exception {
        RuntimeCatalog.Selection selection = select("launcher-1.2.10", "linux-x64");
        assertEquals("r7", selection.revision);
        assertEquals("t25", selection.preferred.id);
        assertEquals(25, selection.preferred.javaMajor);
        assertEquals("ab12", selection.preferred.sha256);
        assertEquals("http://h/o17.zip", selection.fallback.url);
        assertEquals("17.0.15", selection.fallback.version);

        // Both an unknown key and a platform with no url fail with a message naming the key and
        // the platform.
        IOException key = assertThrows(IOException.class, () -> select("sha256-ff", "linux-x64"));
        assertTrue(key.getMessage().contains("sha256-ff on linux-x64"));
        IOException platform = assertThrows(IOException.class, () -> select("launcher-1.2.10", "mac-aarch64"));
        assertTrue(platform.getMessage().contains("launcher-1.2.10 on mac-aarch64"));
    }

    @Test
    void permitsInstalledVersionReadsTheMajor() throws Exception {
        RuntimeCatalog.Selection selection = select("launcher-1.2.10", "linux-x64");
        // Old version strings use 1.x, so 1.8.0_292 counts as 8 and is permitted, while 1.7.0_80
        // counts as 7 and is refused. 25-ea shows that text after the major is ignored.
        assertTrue(selection.permitsInstalledVersion("1.8.0_292"));
        assertTrue(selection.permitsInstalledVersion("17.0.2"));
        assertTrue(selection.permitsInstalledVersion("25-ea"));
        assertFalse(selection.permitsInstalledVersion("11.0.2"));
        assertFalse(selection.permitsInstalledVersion("1.7.0_80"));
    }

    /**
     * Changes JVM-wide properties. The caller restores them in finally.
     */
    private static String platform(String os, String arch) {
        System.setProperty("os.name", os);
        System.setProperty("os.arch", arch);
        return RuntimeCatalog.platform();
    }

    @Test
    void platformFollowsOsNameAndArch() {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        try {
            // A Windows os.name gives windows-x64 even with aarch64. arm64 and aarch64 both give
            // aarch64, and x86_64 and amd64 give x64. An unlisted system such as FreeBSD falls
            // back to linux.
            assertEquals("windows-x64", platform("Windows 11", "aarch64"));
            assertEquals("mac-aarch64", platform("Mac OS X", "aarch64"));
            assertEquals("mac-x64", platform("Mac OS X", "x86_64"));
            assertEquals("linux-aarch64", platform("Linux", "arm64"));
            assertEquals("linux-x64", platform("FreeBSD", "amd64"));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}

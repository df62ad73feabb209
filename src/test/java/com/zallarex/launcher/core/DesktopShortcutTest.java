/*
 * Tests DesktopShortcut on files in a JUnit temporary folder. install copies a launcher jar under
 * a fixed name into a data folder, writes an icon there and puts a .lnk file in a desktop folder,
 * and readLink parses that file back to its target. installJar replaces an installed jar only when
 * the incoming manifest's Implementation-Version is higher. readLink must throw IOException on
 * short, altered or cut link bytes.
 */
package com.zallarex.launcher.core;

import com.zallarex.launcher.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DesktopShortcutTest {
    @TempDir
    Path folder;

    /**
     * Only the Implementation-Version differs between calls, so each test can tell its jars apart
     * by version and by bytes.
     */
    private Path launcherJar(String name, String version) throws Exception {
        return Files.write(folder.resolve(name), TestSupport.jar(null, Map.of(
                "Main-Class", "com.zallarex.launcher.ZallarexLauncher",
                "Implementation-Title", "Zallarex Launcher",
                "Implementation-Version", version), Collections.emptyMap()));
    }

    @Test
    void installWritesStableJarIconAndALinkToIt() throws Exception {
        Path source = launcherJar("download.jar", "1.2.10");
        Path data = Files.createDirectory(folder.resolve("data"));
        Path desktop = Files.createDirectory(folder.resolve("desktop"));

        DesktopShortcut.install(source, data, null, desktop);

        Path stable = data.resolve("ZallarexLauncher.jar");
        // The copy must match the download byte for byte, though the source is named download.jar
        // and the copy ZallarexLauncher.jar.
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(stable));
        byte[] ico = Files.readAllBytes(data.resolve("zallarex-launcher-purple-v1.ico"));
        // Only the first six bytes of the icon are checked, against a fixed header.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 7, 0}, Arrays.copyOf(ico, 6));
        DesktopShortcut.LinkData link = DesktopShortcut.readLink(
                Files.readAllBytes(desktop.resolve("Zallarex Launcher.lnk")));
        // The canonical path is compared, so a temporary folder reached through a symbolic link
        // still matches.
        assertEquals(stable.toFile().getCanonicalPath(), link.target);
    }

    @Test
    void installJarKeepsANewerInstalledCopy() throws Exception {
        Path installed = launcherJar("installed.jar", "1.3.0");
        byte[] before = Files.readAllBytes(installed);
        // 1.2.10 is older than the installed 1.3.0, so the installed bytes stay as they were.
        // 1.3.1 is newer, so it replaces them whole.
        DesktopShortcut.installJar(launcherJar("older.jar", "1.2.10"), installed);
        assertArrayEquals(before, Files.readAllBytes(installed));
        DesktopShortcut.installJar(launcherJar("newer.jar", "1.3.1"), installed);
        assertArrayEquals(Files.readAllBytes(folder.resolve("newer.jar")), Files.readAllBytes(installed));
    }

    @Test
    void readLinkRefusesMalformedLinks() throws Exception {
        // A valid link from linkBytes is the base, and each case changes a clone so the base stays
        // valid for the next case.
        byte[] good = DesktopShortcut.linkBytes(folder.resolve("a.jar"), folder.resolve("a.ico"));
        assertThrows(IOException.class, () -> DesktopShortcut.readLink(new byte[40]));
        byte[] header = good.clone();
        header[0] = 75;
        // A changed first byte must fail the header check.
        assertThrows(IOException.class, () -> DesktopShortcut.readLink(header));
        byte[] clsid = good.clone();
        clsid[4] ^= 1;
        // Flipping the lowest bit of byte 4 must be enough to fail.
        assertThrows(IOException.class, () -> DesktopShortcut.readLink(clsid));
        // Dropping the last 100 bytes keeps a good header but leaves the data short.
        assertThrows(IOException.class, () -> DesktopShortcut.readLink(Arrays.copyOf(good, good.length - 100)));
    }
}

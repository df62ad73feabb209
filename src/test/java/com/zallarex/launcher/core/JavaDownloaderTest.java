/*
 * Tests JavaDownloader against the local server that TestSupport starts. The first test serves a
 * tar.gz at the URL set in the static block and runs the java it extracts. The second test builds
 * tiny zip and tar.gz archives in a temporary folder. For each entry or link that would land
 * outside the target folder, extractArchive must throw, and the test checks which refusal it was
 * by the message's opening words.
 */
package com.zallarex.launcher.core;

import com.zallarex.launcher.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaDownloaderTest {
    static {
        TestSupport.start();
        // The static block runs before any test method, so the URL is set before JavaDownloader is
        // first used here.
        System.setProperty("zallarex.jdk.url", TestSupport.BASE_URL + "jdk11.tar.gz");
    }

    @TempDir
    Path folder;

    @Test
    void downloadAndExtractLeavesARunnableJava() throws Exception {
        // The archive holds a single file, under a jdk-11 top folder, whose content
        // TestSupport.javaScript builds.
        TestSupport.FILES.put("jdk11.tar.gz", TestSupport.tarGz(Map.of("jdk-11/bin/java", TestSupport.javaScript(""))));

        JavaDownloader.downloadAndExtract(null);

        assertTrue(JavaRuntime.bundledJdkExists());
        // resolveJavaExe must find the extracted file under JDK_DIR despite the jdk-11 level, and
        // running it with -version must exit with 0.
        Process java = new ProcessBuilder(JavaRuntime.resolveJavaExe(LauncherConfig.JDK_DIR), "-version").start();
        assertEquals(0, java.waitFor());
        // The downloaded archive must be gone from DATA_DIR once extraction is done.
        assertFalse(Files.exists(LauncherConfig.DATA_DIR.resolve("jdk11.tar.gz")));
    }

    private Path zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            // One byte of content is enough, since only the entry name is under test.
            zip.write(1);
        }
        return Files.write(folder.resolve("jdk.zip"), bytes.toByteArray());
    }

    private Path tar(TarArchiveEntry... entries) throws IOException {
        Path archive = folder.resolve("jdk.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new java.util.zip.GZIPOutputStream(Files.newOutputStream(archive)))) {
            for (TarArchiveEntry entry : entries) {
                tar.putArchiveEntry(entry);
                // Entries carry no body: plain entries have size zero and links carry only their
                // link name.
                tar.closeArchiveEntry();
            }
        }
        return archive;
    }

    /**
     * type picks a symbolic link (LF_SYMLINK) or a hard link (LF_LINK).
     */
    private static TarArchiveEntry link(String name, String target, byte type) {
        TarArchiveEntry entry = new TarArchiveEntry(name, type);
        entry.setLinkName(target);
        return entry;
    }

    private String refused(Path archive) {
        Path target = folder.resolve("out");
        // Every case extracts into the same out folder, and only the message is returned for the
        // prefix checks.
        IOException failure = assertThrows(IOException.class, () -> JavaDownloader.extractArchive(archive, target));
        return failure.getMessage();
    }

    @Test
    void extractionRefusesEntriesAndLinksThatLeaveTheFolder() throws Exception {
        assertTrue(refused(zip("../evil")).startsWith("Zip slip detected"));
        // a/../../evil starts inside out but normalises to one level above it.
        assertTrue(refused(tar(new TarArchiveEntry("a/../../evil"))).startsWith("Tar slip detected"));
        // Resolved from out/jdk/bin, three steps up lands on folder/evil, outside out.
        assertTrue(refused(tar(link("jdk/bin/java", "../../../evil", TarArchiveEntry.LF_SYMLINK)))
                .startsWith("Tar symbolic link escapes"));
        assertTrue(refused(tar(link("jdk/bin/java", "/usr/bin/java", TarArchiveEntry.LF_SYMLINK)))
                .startsWith("Refusing absolute symbolic link"));
        // Hard link targets resolve from the extraction root, as the next case shows, so ../evil
        // leaves out.
        assertTrue(refused(tar(link("jdk/bin/java", "../evil", TarArchiveEntry.LF_LINK)))
                .startsWith("Tar hard link slip detected"));
        // jdk/missing stays inside out, but no such entry was extracted before the link, so the
        // link is refused.
        assertTrue(refused(tar(link("jdk/bin/java", "jdk/missing", TarArchiveEntry.LF_LINK)))
                .startsWith("Tar hard link target is missing"));
        // None of the refused cases may have written the file one level above out.
        assertFalse(Files.exists(folder.resolve("evil")));
    }
}

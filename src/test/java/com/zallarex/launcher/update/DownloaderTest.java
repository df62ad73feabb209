/*
 * Downloads from the local server into a temporary folder. A missing file must fail with an "HTTP
 * 404 for <url>" message, and a checksum mismatch must fail too. Neither failure may leave a file
 * behind, while a download with the matching SHA-256 must write the content and report progress.
 */
package com.zallarex.launcher.update;

import com.zallarex.launcher.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloaderTest {
    static {
        TestSupport.start();
    }

    @TempDir
    Path folder;

    @Test
    void failedDownloadsLeaveNoFileAndGoodOnesReportProgress() throws Exception {
        Path target = folder.resolve("client.jar");
        String missing = TestSupport.BASE_URL + "missing.jar";
        IOException status = assertThrows(IOException.class, () -> Downloader.download(missing, target));
        assertEquals("HTTP 404 for " + missing, status.getMessage());

        TestSupport.serve("client.jar", "client bytes");
        String url = TestSupport.BASE_URL + "client.jar";
        IOException checksum = assertThrows(IOException.class,
                () -> Downloader.download(url, target, "00".repeat(32), null));
        assertTrue(checksum.getMessage().startsWith("Checksum mismatch"));
        // The folder must be empty after both failures, with no partial or temporary file left.
        try (java.util.stream.Stream<Path> left = Files.list(folder)) {
            assertEquals(0, left.count());
        }

        List<long[]> progress = new ArrayList<>();
        // The callback records each (done, total) pair it is given, in order.
        Downloader.download(url, target, TestSupport.sha256("client bytes".getBytes()),
                (done, total) -> progress.add(new long[] {done, total}));
        assertEquals("client bytes", new String(Files.readAllBytes(target)));
        // "client bytes" is 12 bytes long, so the last report must be 12 of 12.
        assertArrayEquals(new long[] {12, 12}, progress.get(progress.size() - 1));
    }
}

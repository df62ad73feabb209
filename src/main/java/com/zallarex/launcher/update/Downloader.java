/*
 * Streams files from the update server. download writes to a temporary .part file in the target's
 * directory while hashing every byte, checks the SHA-256 when one is expected, then moves the file
 * over the target, and its finally block removes any leftover temporary file. fetchText reads a
 * whole small body into memory as UTF-8. Both go through open, which applies the configured
 * timeouts and turns a non-2xx HTTP status into an IOException before any body is read.
 */
package com.zallarex.launcher.update;

import com.zallarex.launcher.core.LauncherConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Fetches files from the update server without ever leaving a half-written target behind. */
public final class Downloader {

    /**
     * Called after each chunk on the thread running download, with done counting the bytes written
     * so far.
     */
    public interface ProgressListener {
        /** total is the content length, or -1 when the server does not send one. */
        void onProgress(long done, long total);
    }

    private Downloader() {}

    public static void download(String url, Path target) throws IOException {
        download(url, target, null, null);
    }

    /**
     * The body goes to a temporary file beside the target, is checked against expectedSha256
     * when one is given, and only then replaces the target.
     */
    public static void download(String url, Path target, String expectedSha256,
                                ProgressListener listener) throws IOException {
        // toAbsolutePath comes first because a bare file name has no parent, and getParent would
        // return null.
        Path directory = target.toAbsolutePath().normalize().getParent();
        Files.createDirectories(directory);
        // Creating the temporary file in the same directory keeps it on the target's file system,
        // which the atomic move needs; the random part of the name keeps concurrent downloads of
        // one target apart.
        Path temporary = Files.createTempFile(directory, target.getFileName().toString() + "-", ".part");
        try {
            URLConnection connection = open(url);
            // Read once before the body; the -1 for an unknown length is passed straight to the
            // listener.
            long total = connection.getContentLengthLong();
            MessageDigest digest = sha256();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    done += n;
                    if (listener != null) listener.onProgress(done, total);
                }
            }
            if (expectedSha256 != null) {
                String actual = hex(digest.digest());
                // Case and surrounding spaces in the expected value are ignored; a mismatch throws
                // before the move, so the old target stays untouched.
                if (!actual.equalsIgnoreCase(expectedSha256.trim())) {
                    throw new IOException("Checksum mismatch for " + url + ": expected "
                            + expectedSha256.trim() + ", got " + actual);
                }
            }
            try {
                // An atomic replace means readers see either the old file or the complete new one;
                // where the file system cannot do that, a plain replacing move is used instead.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after any
            // failure it removes the partial or rejected body.
            Files.deleteIfExists(temporary);
        }
    }

    /** The whole body as UTF-8 text, for the small version and catalog files. */
    public static String fetchText(String url) throws IOException {
        // No size limit applies, and the whole body is held in memory.
        try (InputStream in = open(url).getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static URLConnection open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(LauncherConfig.CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(LauncherConfig.READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        if (connection instanceof HttpURLConnection) {
            // Asking for the status sends the request, so HTTP failures show up here before any
            // caller reads a body; connections of other schemes skip this check.
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status < 200 || status > 299) {
                ((HttpURLConnection) connection).disconnect();
                throw new IOException("HTTP " + status + " for " + url);
            }
        }
        return connection;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("SHA-256 is unavailable in this Java runtime.", unavailable);
        }
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255 and prints
     * as "ff", so every byte gives exactly two digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }
}

/*
 * Downloads the JDK archive named by LauncherConfig.JDK_DOWNLOAD_URL into the data directory,
 * unpacks it into JDK_DIR, deletes the archive, sets execute bits on the JDK's bin files, and then
 * asks JavaRuntime whether a runnable java is now found. Extraction first wipes the destination,
 * then streams zip or gzip-compressed tar entries. Any entry, symbolic link or hard link whose
 * normalized path would land outside the destination is rejected with an IOException. The
 * verification runs last because JavaRuntime only accepts a non-.exe java once the execute bit is
 * set.
 */
package com.zallarex.launcher.core;

import com.zallarex.launcher.update.Downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Downloads a Java 11 JDK (Amazon Corretto) and extracts it into
 * LauncherConfig.JDK_DIR.
 */
public final class JavaDownloader {

    private JavaDownloader() {}

    public static void downloadAndExtract(Downloader.ProgressListener listener) throws IOException, InterruptedException {
        String url = LauncherConfig.JDK_DOWNLOAD_URL;
        // The archive keeps the URL's last path segment as its name, for example
        // "amazon-corretto-11-x64-linux-jdk.tar.gz", because extractArchive picks the unpacker
        // from that suffix.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        Path archive = LauncherConfig.DATA_DIR.resolve(fileName);

        Files.createDirectories(LauncherConfig.DATA_DIR);
        Downloader.download(url, archive, null, listener);
        extractArchive(archive, LauncherConfig.JDK_DIR);
        // The archive is deleted only after extraction succeeds; if extraction throws, the
        // downloaded file stays in DATA_DIR.
        Files.deleteIfExists(archive);
        markBinariesExecutable(LauncherConfig.JDK_DIR);

        if (!JavaRuntime.bundledJdkExists()) {
            throw new IOException("Downloaded JDK does not contain a runnable Java executable");
        }
    }

    /**
     * destDir is wiped before the format is checked, so an unsupported name or a corrupt archive
     * still leaves no previous JDK behind.
     */
    public static void extractArchive(Path archive, Path destDir) throws IOException {
        clearDirectory(destDir);
        Files.createDirectories(destDir);
        String name = archive.getFileName().toString().toLowerCase();
        if (name.endsWith(".zip")) {
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    Path target = safeTarget(destDir, entry.getName(), "Zip");
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        // Zip entries may arrive without a preceding directory entry, so each
                        // file's parent is created on demand.
                        Files.createDirectories(target.getParent());
                        try (OutputStream out = Files.newOutputStream(target)) {
                            byte[] buf = new byte[16384];
                            int n;
                            // The stream returns -1 at the end of the current entry, not at the
                            // end of the archive, so each file gets only its own bytes.
                            while ((n = zis.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        }
                    }
                    zis.closeEntry();
                }
            }
        } else if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            try (InputStream fis = Files.newInputStream(archive);
                 GzipCompressorInputStream gzis = new GzipCompressorInputStream(fis);
                 TarArchiveInputStream tais = new TarArchiveInputStream(gzis)) {
                TarArchiveEntry entry;
                // Directories are tested first, then symbolic links, then hard links, so only
                // plain files reach the byte-copy branch.
                while ((entry = tais.getNextTarEntry()) != null) {
                    Path target = safeTarget(destDir, entry.getName(), "Tar");
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else if (entry.isSymbolicLink()) {
                        createSafeSymbolicLink(destDir, target, entry.getLinkName());
                    } else if (entry.isLink()) {
                        createSafeHardLink(destDir, target, entry.getLinkName());
                    } else {
                        Files.createDirectories(target.getParent());
                        try (OutputStream out = Files.newOutputStream(target)) {
                            byte[] buf = new byte[16384];
                            int n;
                            while ((n = tais.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        }
                    }
                }
            }
        } else {
            throw new IOException("Unsupported archive format: " + name);
        }
    }

    /**
     * Path.startsWith compares whole name elements. With root /home/u/data/jdk, entry "../evil"
     * normalizes to /home/u/data/evil and is rejected, and "/home/u/data/jdkx" would not match
     * either. An absolute entry name replaces root in resolve and fails the same check.
     */
    private static Path safeTarget(Path destDir, String entryName, String archiveType) throws IOException {
        Path root = destDir.toAbsolutePath().normalize();
        Path target = root.resolve(entryName).normalize();
        if (!target.startsWith(root)) {
            throw new IOException(archiveType + " slip detected: " + entryName);
        }
        return target;
    }

    private static void createSafeSymbolicLink(Path destDir, Path target, String linkName) throws IOException {
        if (linkName == null || linkName.trim().isEmpty()) {
            throw new IOException("Tar symbolic link has no target: " + target);
        }

        Path rawLink = Paths.get(linkName);
        if (rawLink.isAbsolute()) {
            throw new IOException("Refusing absolute symbolic link in JDK archive: " + linkName);
        }

        Path root = destDir.toAbsolutePath().normalize();
        // A relative link target is resolved from the link's own directory. A link at
        // jdk/a/bin/java with target "../../b/java" lands at jdk/b/java and is accepted, while
        // "../../../x" escapes and throws.
        Path resolvedTarget = target.getParent().resolve(rawLink).normalize();
        if (!resolvedTarget.startsWith(root)) {
            throw new IOException("Tar symbolic link escapes JDK directory: " + target + " -> " + linkName);
        }

        Files.createDirectories(target.getParent());
        // createSymbolicLink and createLink fail if the path already exists, so a later duplicate
        // entry replaces the earlier one.
        Files.deleteIfExists(target);
        Files.createSymbolicLink(target, rawLink);
    }

    private static void createSafeHardLink(Path destDir, Path target, String linkName) throws IOException {
        if (linkName == null || linkName.trim().isEmpty()) {
            throw new IOException("Tar hard link has no target: " + target);
        }

        // Tar hard-link names are relative to the archive root rather than to the link's
        // directory, so they are checked against destDir. The linked file must already have been
        // extracted earlier in the stream.
        Path linkedFile = safeTarget(destDir, linkName, "Tar hard link");
        if (!Files.isRegularFile(linkedFile)) {
            throw new IOException("Tar hard link target is missing or not a file: " + linkName);
        }

        Files.createDirectories(target.getParent());
        Files.deleteIfExists(target);
        Files.createLink(target, linkedFile);
    }

    private static void clearDirectory(Path dir) throws IOException {
        // NOFOLLOW_LINKS lets a dangling symbolic link at dir still count as existing so it gets
        // removed.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse ordering puts every child before its parent, because a child path sorts
            // after its parent. Each directory is therefore empty when deleted, and dir itself
            // goes last.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    throw new DirectoryDeleteException(e);
                }
            });
        } catch (DirectoryDeleteException e) {
            // The lambda cannot throw a checked exception, so the IOException is wrapped and the
            // original is rethrown here.
            throw e.getCause();
        }
    }

    private static final class DirectoryDeleteException extends RuntimeException {
        DirectoryDeleteException(IOException cause) {
            super(cause);
        }

        /**
         * Narrows the return type so the catch above can rethrow without a cast; synchronized
         * matches Throwable.getCause.
         */
        @Override
        public synchronized IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    /**
     * Checks the same four layouts that JavaRuntime.resolveJavaExe searches: bin and
     * Contents/Home/bin, both at the root and under each immediate subdirectory.
     */
    public static void markBinariesExecutable(Path jdkRoot) {
        markDirectoryExecutable(jdkRoot.resolve("bin"));
        markDirectoryExecutable(jdkRoot.resolve("Contents").resolve("Home").resolve("bin"));

        File[] children = jdkRoot.toFile().listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                Path base = child.toPath();
                markDirectoryExecutable(base.resolve("bin"));
                markDirectoryExecutable(base.resolve("Contents").resolve("Home").resolve("bin"));
            }
        }
    }

    private static void markDirectoryExecutable(Path bin) {
        File binDir = bin.toFile();
        if (!binDir.isDirectory()) {
            return;
        }
        File[] files = binDir.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only regular files directly inside bin are touched, and ownerOnly false grants
            // execute to all users.
            file.setExecutable(true, false);
        }
    }
}

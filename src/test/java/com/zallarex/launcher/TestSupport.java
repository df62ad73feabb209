/*
 * Shared test fixture. Its static initializer creates a temporary home folder and starts an HTTP
 * server on a free loopback port. The server serves byte arrays from FILES and counts requests per
 * path in REQUESTS. The initializer then points user.home and zallarex.update.baseUrl at them.
 * start() is empty; calling it from a test class's static block only forces this initializer to
 * run before LauncherConfig loads. Helpers build tar.gz runtimes, jars with a given main class,
 * SHA-256 hex strings, and catalog text whose single profile fake-25 is served from the same
 * server.
 */
package com.zallarex.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Test helpers: a data folder and a local update server, both set up before LauncherConfig
 * loads (each test class runs in a fresh JVM), and small archive and jar builders.
 */
public final class TestSupport {

    /** Served files by path, e.g. "client.version"; a missing path answers 404. */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Counts every request per path, including those answered with 404. Tests read it to see how
     * many downloads took place.
     */
    public static final Map<String, Integer> REQUESTS = new ConcurrentHashMap<>();
    /**
     * Fresh for each JVM, so every test class starts with an empty data folder.
     */
    public static final Path HOME;
    public static final String BASE_URL;

    static {
        try {
            HOME = Files.createTempDirectory("zallarex-home");
            // Port 0 lets the system choose a free port, so BASE_URL is built from the bound
            // address once the server is up.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // substring(1) drops the leading slash, so request paths match FILES keys such as
                // runtimes/fake-25.tar.gz.
                String path = exchange.getRequestURI().getPath().substring(1);
                REQUESTS.merge(path, 1, Integer::sum);
                byte[] body = FILES.get(path);
                // A length of -1 means no body for a 404. For 200 the exact length is declared
                // before the body is written.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // Closing the exchange completes the 404 case too, where no body stream was
                // opened.
                exchange.close();
            });
            server.start();
            BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException failure) {
            // A failure here makes every class that touches TestSupport fail to initialize instead
            // of running against a missing server.
            throw new ExceptionInInitializerError(failure);
        }
        // Set after the server is up, so BASE_URL is final before any code reads the property.
        System.setProperty("user.home", HOME.toString());
        System.setProperty("zallarex.update.baseUrl", BASE_URL);
    }

    private TestSupport() {}

    /** Call first in a test class's static block, before LauncherConfig loads. */
    public static void start() {
    }

    /**
     * Replaces any earlier content at that path, encoded as UTF-8.
     */
    public static void serve(String path, String text) {
        FILES.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A POSIX shell script that hands on to the java running the tests, for fake runtimes. */
    public static byte[] javaScript(String environment) {
        // The java path is single-quoted so spaces survive. environment lines, such as an export,
        // run before exec. "$@" passes every argument through unchanged.
        return ("#!/bin/sh\n" + environment + "\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] tarGz(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so the bytes are complete only
        // after this block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
                // The tar header needs the size before the content is written.
                entry.setSize(file.getValue().length);
                tar.putArchiveEntry(entry);
                tar.write(file.getValue());
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A jar with the given main class (copied from the test classes) and extra entries. */
    public static byte[] jar(Class<?> main, Map<String, String> attributes, Map<String, byte[]> entries)
            throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // A null main gives a jar with no Main-Class and no class entry, used for jars that must
        // be refused.
        if (main != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
        }
        attributes.forEach((name, value) -> manifest.getMainAttributes().putValue(name, value));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            if (main != null) {
                String name = main.getName().replace('.', '/') + ".class";
                // Only the main class's own .class file is copied from the test class path.
                try (InputStream in = main.getClassLoader().getResourceAsStream(name)) {
                    jar.putNextEntry(new JarEntry(name));
                    jar.write(in.readAllBytes());
                }
            }
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Masking with 0xff maps negative bytes to 0-255, so each byte prints as two
            // lower-case hex digits.
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /** A catalog entry for key, with the profile "fake-25" served as runtimes/fake-25.tar.gz. */
    public static String catalog(String key, String permitted, byte[] runtimeArchive) throws Exception {
        // As a side effect, serves the archive at runtimes/fake-25.tar.gz, replacing any earlier
        // one.
        FILES.put("runtimes/fake-25.tar.gz", runtimeArchive);
        // The profile's url and sha256 are written for the running machine's platform, so select
        // finds them here. fake-25 serves as both preferred and fallback.
        String platform = com.zallarex.bootstrap.RuntimeCatalog.platform();
        return "revision=1\n"
                + key + ".permitted=" + permitted + "\n"
                + key + ".preferred=fake-25\n"
                + key + ".fallback=fake-25\n"
                + "fake-25.version=25.0.0\nfake-25.major=25\n"
                + "fake-25." + platform + ".url=" + BASE_URL + "runtimes/fake-25.tar.gz\n"
                + "fake-25." + platform + ".sha256=" + sha256(runtimeArchive) + "\n";
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails after 60 seconds.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}

/*
 * Tests ClientRecovery's two filters for finding launched game clients. isGameClient takes an
 * executable and its arguments; readRecord takes a per-process properties record. Both accept only
 * exact shapes. The executable must be java, the arguments must hold exactly one
 * -Dnexara.launched=true, and -jar must come last. The jar must be the installed one or a
 * client-versions/<64 hex>/client.jar snapshot in the same folder.
 */
package com.zallarex.launcher.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientRecoveryTest {
    private static final Path INSTALLED = Paths.get("/opt/zallarex/client.jar");
    /**
     * 64 hex characters, the length of a SHA-256 hex digest, used as the snapshot folder name.
     */
    private static final String VERSIONED = "/opt/zallarex/client-versions/" + "ab".repeat(32) + "/client.jar";
    private static final String MARKER = "-Dnexara.launched=true";

    @TempDir
    Path folder;

    private static boolean client(String executable, String... arguments) {
        return ClientRecovery.isGameClient(executable, arguments, INSTALLED, false);
    }

    @Test
    void isGameClientAcceptsOnlyMarkedJavaRunningThisClient() {
        // -Xmx before the marker is accepted.
        assertTrue(client("/usr/bin/java", "-Xmx2G", MARKER, "-jar", VERSIONED));
        assertTrue(client("/usr/bin/java", MARKER, "-jar", INSTALLED.toString()));
        // A non-java executable, a missing marker, a duplicate marker or the marker set to false
        // are each refused.
        assertFalse(client("/usr/bin/python3", MARKER, "-jar", VERSIONED));
        assertFalse(client("/usr/bin/java", "-jar", VERSIONED));
        assertFalse(client("/usr/bin/java", MARKER, MARKER, "-jar", VERSIONED));
        assertFalse(client("/usr/bin/java", "-Dnexara.launched=false", "-jar", VERSIONED));
        // -cp is refused, as is any argument after the jar path.
        assertFalse(client("/usr/bin/java", "-cp", "x", MARKER, "-jar", VERSIONED));
        assertFalse(client("/usr/bin/java", MARKER, "-jar", VERSIONED, "extra"));
        // "XY" is not a 64-hex hash, and /opt/other is not the installed folder, so both paths are
        // refused.
        assertFalse(client("/usr/bin/java", MARKER, "-jar", "/opt/zallarex/client-versions/XY/client.jar"));
        assertFalse(client("/usr/bin/java", MARKER, "-jar", "/opt/other/client.jar"));
        // With the last flag true, a javaw.exe path matches even though drive letter case and
        // slash direction differ.
        assertTrue(ClientRecovery.isGameClient("C:\\Java\\bin\\javaw.exe", new String[] {MARKER, "-jar",
                "c:\\opt\\zallarex\\client.jar"}, "C:/opt/zallarex/client.jar", true));
    }

    private ClientRecovery.Record record(String name, String text) throws Exception {
        Path file = folder.resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
        return ClientRecovery.readRecord(file, INSTALLED, false);
    }

    @Test
    void readRecordRefusesAnythingButAnExactRecord() throws Exception {
        // A valid record holds schema 1, the pid, an instant for started, an owner, the executable
        // and a snapshot jar, and nothing else.
        String good = "schema=1\npid=42\nstarted=2026-01-01T00:00:00Z\nowner=me\nexecutable=/usr/bin/java\njar="
                + VERSIONED + "\n";
        assertNotNull(record("42.properties", good));
        // The pid must match the file name, so 43.properties with pid=42 is refused.
        assertNull(record("43.properties", good));
        assertNull(record("42.properties", good.replace("schema=1", "schema=2")));
        assertNull(record("42.properties", good + "extra=1\n"));
        // started must parse as an instant, not free text.
        assertNull(record("42.properties", good.replace("started=2026-01-01T00:00:00Z", "started=yesterday")));
        // Unlike isGameClient, a record naming the installed jar rather than a snapshot is
        // refused.
        assertNull(record("42.properties", good.replace(VERSIONED, INSTALLED.toString())));
        // A comment of over 9000 characters makes an otherwise valid record be refused, so
        // oversized files are not accepted.
        assertNull(record("42.properties", good + "#" + "x".repeat(9000)));
        assertEquals(42, record("42.properties", good).identity.pid);
    }
}

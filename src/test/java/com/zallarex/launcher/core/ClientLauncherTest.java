/*
 * Tests two checks that ClientLauncher makes before starting a client. prepareLaunchJar refuses an
 * empty jar or one without net/runelite/client/ClientInstanceLock.class. Otherwise it places a
 * snapshot in a folder named by the jar's sha256, and refuses once that snapshot no longer
 * matches. ensureClientSlotAvailable passes while client-1.lock or client-2.lock is free and fails
 * once both are locked.
 */
package com.zallarex.launcher.core;

import com.zallarex.launcher.TestSupport;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientLauncherTest {
    static {
        TestSupport.start();
    }

    @TempDir
    Path folder;

    @Test
    void prepareLaunchJarRefusesBadJarsAndDamagedSnapshots() throws Exception {
        Path jar = folder.resolve("client.jar");
        Files.write(jar, new byte[0]);
        assertTrue(assertThrows(IOException.class, () -> ClientLauncher.prepareLaunchJar(jar))
                .getMessage().startsWith("Client JAR is empty"));

        // A jar without the ClientInstanceLock class is refused with a message that mentions the
        // two-window update.
        Files.write(jar, TestSupport.jar(null, Collections.emptyMap(), Map.of("Other.class", new byte[1])));
        assertTrue(assertThrows(IOException.class, () -> ClientLauncher.prepareLaunchJar(jar))
                .getMessage().contains("two-window update"));

        Files.write(jar, TestSupport.jar(null, Collections.emptyMap(),
                Map.of("net/runelite/client/ClientInstanceLock.class", new byte[1])));
        Path snapshot = ClientLauncher.prepareLaunchJar(jar);
        assertEquals(ClientLauncher.sha256(jar), snapshot.getParent().getFileName().toString());
        // Overwriting the snapshot so it no longer matches the hash in its folder name must make
        // the next call fail.
        Files.write(snapshot, new byte[] {1, 2, 3});
        assertTrue(assertThrows(IOException.class, () -> ClientLauncher.prepareLaunchJar(jar))
                .getMessage().startsWith("Stored client version is damaged"));
    }

    @Test
    void aThirdClientIsRefusedWhileBothSlotsAreHeld() throws Exception {
        // FileChannel.open with WRITE alone does not create files, so this first call must leave
        // both lock files in the folder.
        ClientLauncher.ensureClientSlotAvailable(folder);
        try (FileChannel one = FileChannel.open(folder.resolve("client-1.lock"), StandardOpenOption.WRITE);
             FileLock ignored = one.lock()) {
            // With only client-1.lock held, a slot is still free.
            ClientLauncher.ensureClientSlotAvailable(folder);
            try (FileChannel two = FileChannel.open(folder.resolve("client-2.lock"), StandardOpenOption.WRITE);
                 FileLock alsoIgnored = two.lock()) {
                IOException full = assertThrows(IOException.class,
                        () -> ClientLauncher.ensureClientSlotAvailable(folder));
                assertTrue(full.getMessage().startsWith("Two Zallarex clients are already open"));
            }
        }
    }
}

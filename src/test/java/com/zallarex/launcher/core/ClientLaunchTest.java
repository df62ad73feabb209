/*
 * Two ordered tests share one client process. The first writes a jar with FakeClient as its main
 * class and the ClientInstanceLock entry, and serves a catalog keyed by the jar's sha256. It
 * launches the client and checks the per-pid record in client-processes and the snapshot under
 * client-versions/<hash>. The second closes all game clients and expects exactly that one to be
 * closed, with no failures.
 */
package com.zallarex.launcher.core;

import com.zallarex.launcher.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PLAY NOW and CLOSE GAME CLIENTS on one client, in that order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientLaunchTest {
    static {
        TestSupport.start();
    }

    /**
     * Static so the second test can reach the process started by the first. The order annotations
     * make that dependency hold.
     */
    private static Process client;

    @Test
    @Order(1)
    void playStartsAndRecordsTheClient() throws Exception {
        byte[] jar = TestSupport.jar(FakeClient.class, Collections.emptyMap(),
                Map.of("net/runelite/client/ClientInstanceLock.class", new byte[1]));
        Files.createDirectories(LauncherConfig.DATA_DIR);
        Files.write(LauncherConfig.CLIENT_JAR, jar);
        String hash = TestSupport.sha256(jar);
        // The catalog key is "sha256-" plus the jar hash, so runtime policy is looked up by the
        // jar's content.
        TestSupport.serve("runtime-catalog.properties",
                TestSupport.catalog("sha256-" + hash, "8,11,17,21,25", new byte[0]));

        client = ClientLauncher.launch(LauncherConfig.CLIENT_JAR);

        assertTrue(client.isAlive());
        assertTrue(Files.isRegularFile(LauncherConfig.DATA_DIR.resolve("client-processes")
                .resolve(client.pid() + ".properties")));
        Path snapshot = LauncherConfig.DATA_DIR.resolve("client-versions").resolve(hash).resolve("client.jar");
        assertTrue(Files.isRegularFile(snapshot));
    }

    @Test
    @Order(2)
    void closeGameClientsClosesTheLaunchedClient() throws Exception {
        ClientRecovery.Result result = ClientRecovery.closeGameClients(LauncherConfig.CLIENT_JAR);

        // The result message is passed as the failure text, so a miss shows why.
        assertEquals(1, result.closed, result.message());
        assertEquals(0, result.failed);
        assertFalse(client.isAlive());
        assertEquals("Closed 1 Zallarex game client(s). You can launch again.", result.message());
    }
}

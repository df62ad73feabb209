/*
 * Checks that the cached client version starts as "0" and that caching the served 1.0.9 makes it
 * current. After the served version rises to 1.0.10, isNewer must report the cache as outdated.
 */
package com.zallarex.launcher.update;

import com.zallarex.launcher.TestSupport;
import com.zallarex.launcher.util.FileUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientUpdateTest {
    static {
        TestSupport.start();
    }

    @Test
    void aRaisedServedVersionMakesTheCachedClientOutdated() throws Exception {
        assertEquals("0", FileUtils.readCachedClientVersion());
        TestSupport.serve("client.version", "1.0.9\n");
        FileUtils.writeCachedClientVersion(ClientUpdateChecker.fetchRemoteVersion());
        // Cache and server both say 1.0.9, so the served version is not newer.
        assertFalse(VersionComparator.isNewer(FileUtils.readCachedClientVersion(), ClientUpdateChecker.fetchRemoteVersion()));

        TestSupport.serve("client.version", "1.0.10\n");
        // 10 beats 9 as a number in the third part.
        assertTrue(VersionComparator.isNewer(FileUtils.readCachedClientVersion(), ClientUpdateChecker.fetchRemoteVersion()));
    }
}

/*
 * Tests ClientMemoryPolicy.select, which takes total and available system memory in bytes, with -1
 * for unknown. It returns a client heap maximum in MiB and says whether available memory is short
 * for it.
 */
package com.zallarex.launcher.core;

import org.junit.jupiter.api.Test;

import static com.zallarex.launcher.core.ClientMemoryPolicy.GIB;
import static com.zallarex.launcher.core.ClientMemoryPolicy.MIB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientMemoryPolicyTest {

    @Test
    void tiersStartBelowTheRoundSizes() {
        // Tiers begin just below round sizes, so 15.8 GiB still gets 4096 MiB. An unknown total
        // gets 1536 MiB.
        assertEquals(4096, ClientMemoryPolicy.select((long) (15.8 * GIB), -1).maximumMiB);
        assertEquals(3072, ClientMemoryPolicy.select(12 * GIB, -1).maximumMiB);
        assertEquals(2048, ClientMemoryPolicy.select(8 * GIB, -1).maximumMiB);
        assertEquals(1536, ClientMemoryPolicy.select(6 * GIB, -1).maximumMiB);
        assertEquals(1024, ClientMemoryPolicy.select(4 * GIB, -1).maximumMiB);
        assertEquals(512, ClientMemoryPolicy.select(2 * GIB, -1).maximumMiB);
        assertEquals(1536, ClientMemoryPolicy.select(-1, -1).maximumMiB);
    }

    @Test
    void lowHeadroomWarnsOnlyWhenAvailableMemoryIsKnownAndShort() {
        // 8 GiB total gives a 2048 MiB maximum. 2000 MiB available is flagged as low, 2560 MiB is
        // not, and unknown is never flagged.
        assertTrue(ClientMemoryPolicy.select(8 * GIB, 2000 * MIB).hasLowHeadroom());
        assertFalse(ClientMemoryPolicy.select(8 * GIB, 2560 * MIB).hasLowHeadroom());
        assertFalse(ClientMemoryPolicy.select(8 * GIB, -1).hasLowHeadroom());
        // More available than total counts as unknown.
        assertFalse(ClientMemoryPolicy.select(2 * GIB, 3 * GIB).hasLowHeadroom());
    }
}

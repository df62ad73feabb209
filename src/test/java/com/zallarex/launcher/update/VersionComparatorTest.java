/*
 * isNewer(current, candidate) must compare the dot-separated parts as numbers, so 1.2.10 counts as
 * newer than 1.2.9.
 */
package com.zallarex.launcher.update;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionComparatorTest {

    @Test
    void comparesPartsAsNumbers() {
        assertTrue(VersionComparator.isNewer("1.2.9", "1.2.10"));
        assertTrue(VersionComparator.isNewer("1.2.10", "1.2.11"));
        assertFalse(VersionComparator.isNewer("1.2.10", "1.2.9"));
        assertFalse(VersionComparator.isNewer("1.2.10", "1.2.10"));
        assertTrue(VersionComparator.isNewer("0", "1.0.0"));
        // "1.2" and "1.2.0" count as equal, so neither is newer.
        assertFalse(VersionComparator.isNewer("1.2", "1.2.0"));
        assertTrue(VersionComparator.isNewer("1.2", "1.2.1"));
        // The second part, 1 against 0, decides, even though "2.0-beta" has a suffix.
        assertTrue(VersionComparator.isNewer("2.0-beta", "2.1"));
    }
}

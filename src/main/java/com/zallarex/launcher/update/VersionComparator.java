package com.zallarex.launcher.update;

/** Compares dotted numeric versions such as 1.2.9 &lt; 1.2.10 &lt; 1.2.11. */
public final class VersionComparator {

    private VersionComparator() {}

    /**
     * Parts are compared as numbers, a missing part counts as 0, and only the leading digits of a
     * part count ("10-beta" is 10).
     */
    public static boolean isNewer(String current, String candidate) {
        String[] have = current.trim().split("\\.");
        String[] offered = candidate.trim().split("\\.");
        for (int i = 0; i < Math.max(have.length, offered.length); i++) {
            long a = i < have.length ? number(have[i]) : 0;
            long b = i < offered.length ? number(offered[i]) : 0;
            if (a != b) return b > a;
        }
        return false;
    }

    private static long number(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}

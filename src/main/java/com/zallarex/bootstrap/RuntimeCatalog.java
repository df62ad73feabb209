/*
 * Turns the served runtime catalog, already loaded as Properties, into a Selection for one key and
 * platform. select reads the permitted majors, then builds the preferred and fallback profiles
 * through profile, and every lookup goes through required, which rejects absent or blank values.
 * Malformed numbers also surface as IOException, so callers handle a single failure type. platform
 * computes the platform string that names the url and sha256 entries, and Selection and
 * RuntimeProfile are holders whose fields are all final.
 */
package com.zallarex.bootstrap;

import com.zallarex.launcher.core.JavaRuntime;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * The approved Java runtimes, as served in runtime-catalog.properties:
 * <pre>
 * revision=&lt;text&gt;
 * &lt;key&gt;.permitted=17,21,25
 * &lt;key&gt;.preferred=&lt;profile id&gt;
 * &lt;key&gt;.fallback=&lt;profile id&gt;
 * &lt;profile id&gt;.version=25.0.3
 * &lt;profile id&gt;.major=25
 * &lt;profile id&gt;.&lt;platform&gt;.url=&lt;.tar.gz or .zip archive&gt;
 * &lt;profile id&gt;.&lt;platform&gt;.sha256=&lt;lowercase hex&gt;
 * </pre>
 * The key is "sha256-&lt;client jar hash&gt;" for a client build and "launcher-&lt;version&gt;" for
 * the launcher itself.
 */
public final class RuntimeCatalog {

    private RuntimeCatalog() {}

    /**
     * One downloadable runtime for the platform it was selected for; url and sha256 come from
     * platform-specific entries, while version and javaMajor come from entries shared by every
     * platform.
     */
    public static final class RuntimeProfile {
        public final String id;
        public final String version;
        public final int javaMajor;
        public final String url;
        public final String sha256;

        RuntimeProfile(String id, String version, int javaMajor, String url, String sha256) {
            this.id = id;
            this.version = version;
            this.javaMajor = javaMajor;
            this.url = url;
            this.sha256 = sha256;
        }
    }

    /**
     * The result of select: preferred and fallback are always set, because required throws
     * otherwise, and they may be the same profile when the catalog names one id twice.
     */
    public static final class Selection {
        public final String platform;
        public final String revision;
        public final RuntimeProfile preferred;
        public final RuntimeProfile fallback;
        /**
         * Holds the parsed majors from the permitted list; permitsInstalledVersion is its only
         * reader.
         */
        private final Set<Integer> permitted;

        Selection(String platform, String revision, RuntimeProfile preferred, RuntimeProfile fallback,
                Set<Integer> permitted) {
            this.platform = platform;
            this.revision = revision;
            this.preferred = preferred;
            this.fallback = fallback;
            this.permitted = permitted;
        }

        /** "1.8.0_292" is major 8, "17.0.2" is 17, "25-ea" is 25. */
        public boolean permitsInstalledVersion(String version) {
            // Only the major number is looked up, so any update release of a listed major passes,
            // e.g. 21.0.5 when 21 is permitted.
            return permitted.contains(JavaRuntime.majorVersion(version));
        }
    }

    /** Chosen from os.name and os.arch the way LauncherConfig.resolveJdkUrl chooses. */
    public static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Only aarch64 and arm64 count as ARM; every other arch maps to x64, so Linux on amd64
        // gives linux-x64 and a Mac on aarch64 gives mac-aarch64.
        String cpu = arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "x64";
        // Windows is tested first and is always windows-x64 whatever the arch; any OS that is
        // neither Windows nor Mac falls through to linux.
        if (os.contains("win")) return "windows-x64";
        if (os.contains("mac")) return "mac-" + cpu;
        return "linux-" + cpu;
    }

    /**
     * Throws IOException when a needed entry is missing or blank or a major number does not parse;
     * revision is optional and defaults to empty.
     */
    public static Selection select(Properties catalog, String key, String platform) throws IOException {
        try {
            String permittedList = required(catalog, key + ".permitted", key, platform);
            Set<Integer> permitted = new HashSet<>();
            // Blank pieces are skipped, so "17, 21,,25" gives {17, 21, 25}; a non-numeric piece
            // throws NumberFormatException, which is caught below.
            for (String major : permittedList.split(",")) {
                if (!major.trim().isEmpty()) permitted.add(Integer.parseInt(major.trim()));
            }
            return new Selection(platform, catalog.getProperty("revision", ""),
                    profile(catalog, required(catalog, key + ".preferred", key, platform), key, platform),
                    profile(catalog, required(catalog, key + ".fallback", key, platform), key, platform),
                    permitted);
        } catch (NumberFormatException malformed) {
            // This also catches a bad major in profile, since both profile calls run inside the
            // same try.
            throw new IOException("The runtime catalog entry for " + key + " on " + platform
                    + " is malformed: " + malformed.getMessage(), malformed);
        }
    }

    /**
     * Looks up the profile's own entries by id; key and platform only feed the error messages.
     */
    private static RuntimeProfile profile(Properties catalog, String id, String key, String platform)
            throws IOException {
        // The checksum is lowercased, so the stored value is lowercase hex whatever case the
        // catalog used.
        return new RuntimeProfile(id,
                required(catalog, id + ".version", key, platform),
                Integer.parseInt(required(catalog, id + ".major", key, platform)),
                required(catalog, id + "." + platform + ".url", key, platform),
                required(catalog, id + "." + platform + ".sha256", key, platform).toLowerCase(Locale.ROOT));
    }

    private static String required(Properties catalog, String name, String key, String platform)
            throws IOException {
        String value = catalog.getProperty(name);
        // A whitespace-only value counts as missing, and the value comes back trimmed, so "  25 "
        // yields "25".
        if (value == null || value.trim().isEmpty()) {
            throw new IOException("The runtime catalog does not cover " + key + " on " + platform
                    + " (missing " + name + ").");
        }
        return value.trim();
    }
}

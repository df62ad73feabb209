package com.zallarex.launcher.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resolves the java executable the launcher uses to start the client.
 *
 * Strategy:
 *   1. If the JVM running the launcher is already Java 11+, use it.
 *   2. Otherwise use a JDK found in LauncherConfig.JDK_DIR, if there is one.
 *   3. Otherwise fall back to the JVM running the launcher.
 */
public final class JavaRuntime {

    public static final int REQUIRED_MAJOR = 11;

    private JavaRuntime() {}

    /**
     * "1.8.0_292" gives 8, "11.0.2" gives 11, "17-ea" gives 17. A missing property or an
     * unparseable value gives 8.
     */
    public static int currentMajorVersion() {
        return majorVersion(System.getProperty("java.version", "1.8"));
    }

    /** The same rule for any java.version text. */
    public static int majorVersion(String version) {
        try {
            if (version.startsWith("1.")) {
                return Integer.parseInt(version.split("\\.")[1]);
            }
            return Integer.parseInt(version.split("[.\\-]")[0]);
        } catch (NumberFormatException e) {
            return 8;
        }
    }

    public static boolean systemJvmSufficient() {
        return currentMajorVersion() >= REQUIRED_MAJOR;
    }

    public static boolean bundledJdkExists() {
        return resolveJavaExe(LauncherConfig.JDK_DIR) != null;
    }

    /** Absolute path to the java executable to launch the client with. */
    public static String resolveJavaExecutable() {
        if (systemJvmSufficient()) {
            return systemJavaExecutable();
        }
        // The bundled JDK is used only when the running JVM is below 11. If neither applies, the
        // older running JVM is still returned.
        if (Files.isDirectory(LauncherConfig.JDK_DIR)) {
            String bundled = resolveJavaExe(LauncherConfig.JDK_DIR);
            if (bundled != null) {
                return bundled;
            }
        }
        // Fall back to the JVM running the launcher.
        return systemJavaExecutable();
    }

    public static String systemJavaExecutable() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + javaExeName();
    }

    /**
     * The first match wins: bin, then Contents/Home/bin, then the same under each direct
     * subfolder, in listFiles order. Returns null if none matches.
     */
    public static String resolveJavaExe(Path jdkRoot) {
        String exe = javaExeName();

        Path flat = jdkRoot.resolve("bin").resolve(exe);
        if (isJava(flat)) return flat.toAbsolutePath().toString();

        Path macFlat = jdkRoot.resolve("Contents").resolve("Home").resolve("bin").resolve(exe);
        if (isJava(macFlat)) return macFlat.toAbsolutePath().toString();

        File[] children = jdkRoot.toFile().listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                Path base = child.toPath();
                Path named = base.resolve("bin").resolve(exe);
                if (isJava(named)) return named.toAbsolutePath().toString();

                Path macNamed = base.resolve("Contents").resolve("Home").resolve("bin").resolve(exe);
                if (isJava(macNamed)) return macNamed.toAbsolutePath().toString();
            }
        }
        return null;
    }

    private static boolean isJava(Path candidate) {
        if (!Files.isRegularFile(candidate)) {
            return false;
        }
        // A file named ".exe" is accepted even if isExecutable reports false.
        return Files.isExecutable(candidate) || candidate.getFileName().toString().endsWith(".exe");
    }

    static String javaExeName() {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        return windows ? "java.exe" : "java";
    }
}

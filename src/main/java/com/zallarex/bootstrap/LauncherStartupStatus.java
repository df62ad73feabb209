package com.zallarex.bootstrap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The launcher's half of the startup protocol: a launcher restarted by BootstrapMain reports
 * here whether its window came up, in the form ClientStartupSupervisor.readStatus reads.
 */
public final class LauncherStartupStatus {

    private LauncherStartupStatus() {}

    public static void ready() {
        write("ready", null);
    }

    /** Returns whether the failure is a Java incompatibility; only those are reported. */
    public static boolean incompatible(Throwable failure) {
        String category = category(failure);
        if (category == null) {
            return false;
        }
        write("incompatible", category);
        return true;
    }

    static String category(Throwable failure) {
        if (failure instanceof UnsupportedClassVersionError) return "class-version";
        if (failure instanceof UnsatisfiedLinkError) return "native-link";
        if (failure instanceof LinkageError) return "linkage";
        // Named by text, because the class does not exist before Java 9.
        if ("java.lang.reflect.InaccessibleObjectException".equals(failure.getClass().getName())) {
            return "module-access";
        }
        return null;
    }

    private static void write(String state, String category) {
        String file = System.getProperty("zallarex.startup.statusFile");
        String token = System.getProperty("zallarex.startup.token");
        if (file == null || token == null) {
            return;
        }
        Properties status = new Properties();
        status.setProperty("protocol", "1");
        status.setProperty("token", token);
        status.setProperty("state", state);
        if (category != null) {
            status.setProperty("category", category);
        }
        try (OutputStream out = Files.newOutputStream(Paths.get(file))) {
            status.store(out, null);
        } catch (IOException failure) {
            System.err.println("Could not report the launcher's startup: " + failure.getMessage());
        }
    }
}

package com.zallarex.launcher.core;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The game client of the tests: reports ready and waits to be closed. A jar that holds the entry
 * "incompatible" reports an incompatibility instead, unless the fake approved runtime (which sets
 * ZALLAREX_TEST_REPLACEMENT) runs it.
 */
public final class FakeClient {
    public static void main(String[] args) throws Exception {
        boolean compatible = System.getenv("ZALLAREX_TEST_REPLACEMENT") != null
                || FakeClient.class.getResource("/incompatible") == null;
        Properties status = new Properties();
        status.setProperty("protocol", "1");
        status.setProperty("token", System.getProperty("nexara.startup.token"));
        status.setProperty("state", compatible ? "ready" : "incompatible");
        status.setProperty("category", "class-version");
        try (OutputStream out = Files.newOutputStream(Paths.get(System.getProperty("nexara.startup.statusFile")))) {
            status.store(out, null);
        }
        if (!compatible) {
            System.exit(78);
        }
        Thread.sleep(600_000);
    }
}

/*
 * Tests LauncherStartupStatus, which sorts startup errors into categories. It writes a status
 * properties file at the path given by zallarex.startup.statusFile. The file holds protocol 1, the
 * zallarex.startup.token value, a state and, for incompatible starts, a category. Plain exceptions
 * are not incompatible and write nothing. ready() later overwrites the state.
 */
package com.zallarex.bootstrap;

import java.io.Reader;
import java.lang.reflect.InaccessibleObjectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherStartupStatusTest {
    @TempDir
    Path folder;

    private Properties written(Path file) throws Exception {
        Properties status = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            status.load(reader);
        }
        return status;
    }

    @Test
    void incompatibilitiesAreCategorisedAndWritten() throws Exception {
        Path file = folder.resolve("status.properties");
        // Path and token come from system properties. The finally block clears them so later tests
        // in this JVM see neither.
        System.setProperty("zallarex.startup.statusFile", file.toString());
        System.setProperty("zallarex.startup.token", "abc");
        try {
            // An ordinary exception returns false and must not create the file.
            assertFalse(LauncherStartupStatus.incompatible(new IllegalStateException()));
            assertFalse(Files.exists(file));

            assertTrue(LauncherStartupStatus.incompatible(new UnsupportedClassVersionError()));
            Properties status = written(file);
            assertEquals("1", status.getProperty("protocol"));
            assertEquals("abc", status.getProperty("token"));
            assertEquals("incompatible", status.getProperty("state"));
            assertEquals("class-version", status.getProperty("category"));

            // The same file is rewritten with state ready.
            LauncherStartupStatus.ready();
            assertEquals("ready", written(file).getProperty("state"));
        } finally {
            System.clearProperty("zallarex.startup.statusFile");
            System.clearProperty("zallarex.startup.token");
        }
        // category() is checked separately, after the properties are cleared: linkage errors and
        // module access errors each map to their own name.
        assertEquals("native-link", LauncherStartupStatus.category(new UnsatisfiedLinkError()));
        assertEquals("linkage", LauncherStartupStatus.category(new NoClassDefFoundError()));
        assertEquals("module-access", LauncherStartupStatus.category(new InaccessibleObjectException()));
    }
}

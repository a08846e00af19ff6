package nl.evlavel.cheyenne.daemon;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The configuration file of a test class, written before the daemon reads it: every test class
 * runs in a JVM of its own.
 */
public class TestConfiguration {

    static int freePort() throws IOException {
        try (ServerSocket lSocket = new ServerSocket(0)) {
            return lSocket.getLocalPort();
        }
    }

    static void use(String... lines) throws IOException {
        File lFile = File.createTempFile("daemon", ".properties");
        lFile.deleteOnExit();
        Files.write(lFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("cheyenne.configuration", lFile.getPath());
    }
}

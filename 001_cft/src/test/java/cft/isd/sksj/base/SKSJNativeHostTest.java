/*
 * Starts the native messaging host in a separate JVM, exchanges length-prefixed JSON frames over
 * its standard streams, and checks how it exits and what files it leaves. The child gets the test
 * class path and its own HOME, so its config, log and templates appear under that folder. A
 * well-formed call returns the version as a result, and a cut-off message returns an error object.
 * Closing stdin must make the host exit with 0 and remove its tmp folder.
 */
package cft.isd.sksj.base;

import cft.isd.sksj.SksjTestBase;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 1 for the browser extension: the native messaging host as its own process, framed JSON on stdin/stdout. */
class SKSJNativeHostTest extends SksjTestBase {

    @Test
    void hostAnswersFramesUntilStdinCloses() throws Exception {
        Path home = Files.createDirectories(Paths.get(System.getenv("HOME"), "native-host"));
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // The class path property can miss entries that the test class loader adds, so the
        // loader's URLs are appended as well.
        if (getClass().getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs()) {
                classPath.append(File.pathSeparator).append(Paths.get(url.toURI()));
            }
        }
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath.toString(), SKSJNativeHost.class.getName());
        builder.environment().put("HOME", home.toString());
        // Sending stderr to a file stops a full pipe from blocking the child and keeps the output
        // after a failure.
        builder.redirectError(home.resolve("host.err").toFile());
        Process host = builder.start();
        try {
            OutputStream out = host.getOutputStream();
            DataInputStream in = new DataInputStream(host.getInputStream());
            assertEquals("{\"result\":\"" + sksj.getVersion() + "\"}", exchange(out, in, "{\"method\":\"getVersion\",\"params\":[]}"));
            // A message cut off after its first key is answered with code 1038, and the connection
            // is not closed.
            assertTrue(exchange(out, in, "{\"method\":").startsWith("{\"code\":1038,"));
            out.close();
            // Closing stdin is the signal for the host to stop, and the wait is capped at a
            // minute.
            assertTrue(host.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, host.exitValue());
            Path base = home.resolve(".sksj/.applet");
            assertTrue(Files.exists(base.resolve("config.xml")) && Files.exists(base.resolve("logs/SKSJLog.txt")));
            assertTrue(Files.isDirectory(base.resolve("templates")));
            assertFalse(Files.exists(base.resolve("tmp")));
        } finally {
            // Kills the child if an assertion failed before it exited.
            host.destroyForcibly();
        }
    }

    private static String exchange(OutputStream out, DataInputStream in, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // A frame is a 4-byte length in native byte order followed by that many UTF-8 bytes. For
        // example, the getVersion call is 35 bytes, so a little-endian machine sends 23 00 00 00
        // first.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(bytes.length).array());
        out.write(bytes);
        out.flush();
        byte[] header = new byte[4];
        in.readFully(header);
        // Answers use the same framing. readFully blocks until the whole header or body has
        // arrived, and throws at end of stream.
        byte[] answer = new byte[ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(answer);
        return new String(answer, StandardCharsets.UTF_8);
    }
}

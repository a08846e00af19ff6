package nl.zenvaro.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the outside library's IOUtil: stream helpers that do not throw on close.
 */
public class IOUtil {

    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        IOUtils.copy(inputStream, outputStream);
    }

    /** Copies the bytes as UTF-8 text. */
    public static void copy(InputStream inputStream, Writer writer) throws IOException {
        IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8);
    }

    public static String toString(InputStream inputStream) throws IOException {
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
}

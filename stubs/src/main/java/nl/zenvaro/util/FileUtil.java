package nl.zenvaro.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the outside library's FileUtil: whole text files in UTF-8.
 */
public class FileUtil {

    public static String readIntoString(File file) throws FileNotFoundException, IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void writeToFile(File file, boolean append, String content) {
        try {
            FileUtils.writeStringToFile(file, content == null ? "" : content, StandardCharsets.UTF_8, append);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

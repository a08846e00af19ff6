package nl.zenvaro.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the outside library's Dom4jUtil: documents written out as XML.
 */
public class Dom4jUtil {

    public static String toString(Document document) {
        try {
            StringWriter lWriter = new StringWriter();
            new XMLWriter(lWriter, OutputFormat.createPrettyPrint()).write(document);
            return lWriter.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void write(Document document, OutputStream outputStream, String encoding) throws IOException {
        OutputFormat lFormat = OutputFormat.createPrettyPrint();
        lFormat.setEncoding(encoding);
        XMLWriter lWriter = new XMLWriter(outputStream, lFormat);
        lWriter.write(document);
        lWriter.flush();
    }
}

/*
 * Starts a JDK HttpServer on a free port that answers as both the engine, at the page and dialog
 * server paths, and a document store, then points the configuration at it and drives
 * CheyenneContent, DDServerContent, DocStore and SysCalls against it. The page handler records
 * every Cookie header it receives in cCookies, and the store handler keeps the last request in
 * cPosted, so tests can read back what the utils sent. The server and these fields are static and
 * shared by all tests.
 */
package nl.evlavel.cheyenne.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.evlavel.cheyenne.daemon.utils.CheyenneContent;
import nl.evlavel.cheyenne.daemon.utils.DDServerContent;
import nl.evlavel.cheyenne.daemon.utils.DocStore;
import nl.evlavel.cheyenne.daemon.utils.SysCalls;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

/**
 * The task writers' utils against a local web server standing for the engine and a document
 * store.
 */
public class UtilsTest {

    static HttpServer cServer;
    static final List<String> cCookies = new ArrayList<String>();
    static String cPosted;

    /**
     * A minimal XSL-FO document with one A4 page and one text block, served for cddid=Report so
     * RenderFO has something to render.
     */
    static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
            + "<fo:simple-page-master master-name=\"A4\" page-height=\"29.7cm\" page-width=\"21cm\"><fo:region-body/>"
            + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"A4\">"
            + "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Customers</fo:block></fo:flow></fo:page-sequence></fo:root>";

    @Rule
    public TemporaryFolder iTemp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose; the real port is read back after start.
        cServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        HttpContext lPages = cServer.createContext("/chy/cheyenne", lExchange -> {
            // The header is null on a first request without a session.
            cCookies.add(lExchange.getRequestHeaders().getFirst("Cookie"));
            // Every request to this context must carry a query string; cddid=Report switches the
            // reply to the FO document as text/xml.
            boolean lFo = lExchange.getRequestURI().getQuery().contains("cddid=Report");
            // Every reply sets session cookie session1 on path /chy.
            lExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=session1; Path=/chy");
            lExchange.getResponseHeaders().add("Content-Type", lFo ? "text/xml" : "text/html");
            byte[] lBody = (lFo ? FO : "<html>page</html>").getBytes(StandardCharsets.UTF_8);
            lExchange.sendResponseHeaders(200, lBody.length);
            lExchange.getResponseBody().write(lBody);
            lExchange.close();
        });
        // The dialog server path shares the same handler and therefore the same replies.
        cServer.createContext("/chy/dd.act", lPages.getHandler());
        cServer.createContext("/store", lExchange -> {
            cPosted = lExchange.getRequestURI().getPath() + "\n" + lExchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + new String(lExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A path ending in /full answers 507 so Store can be seen failing; -1 sends no body.
            lExchange.sendResponseHeaders(lExchange.getRequestURI().getPath().endsWith("/full") ? 507 : 200, -1);
            lExchange.close();
        });
        cServer.start();
        int lPort = cServer.getAddress().getPort();
        // Both the Cheyenne and DD settings point at this server under context chy, and the store
        // base is at /store.
        TestConfiguration.use("Cheyenne.host=localhost", "Cheyenne.port=" + lPort, "Cheyenne.context=chy",
                "DD.host=localhost", "DD.port=" + lPort, "DD.context=chy",
                "Docstore.Base=http://localhost:" + lPort + "/store");
    }

    @AfterClass
    public static void stopServer() {
        cServer.stop(0);
    }

    @Test
    public void cheyenneContentKeepsTheSessionCookieForTheNextRequest() {
        // The list is static, so it is cleared to make index 1 the second request of this test.
        cCookies.clear();
        CheyenneContent lFirst = new CheyenneContent("cddid=Customers", "text/html");
        assertTrue(lFirst.isOk());
        assertEquals("<html>page</html>", lFirst.getContent());
        assertEquals("session1", lFirst.iSessionID);
        CheyenneContent lSecond = new CheyenneContent("cddid=Customers", "text/html");
        // The second request must send the session cookie the first one received.
        assertTrue(cCookies.get(1), cCookies.get(1).contains("JSESSIONID=session1"));
        assertTrue(lSecond.isOk());
        // The server answers text/html, so asking for application/pdf makes the content not ok.
        assertFalse(new CheyenneContent("cddid=Customers", "application/pdf").isOk());
    }

    @Test
    public void contentKeptAsAStreamCanBeReadAfterwards() throws Exception {
        // The third argument false keeps the reply as a stream that can be read afterwards.
        InputStream lStream = new CheyenneContent("cddid=Customers", "text/html", false).getContentStream();
        assertEquals("<html>page</html>", new String(lStream.readAllBytes(), StandardCharsets.UTF_8));
        lStream = new DDServerContent("cddid=Customers", "text/html", false).getContentStream();
        assertEquals("<html>page</html>", new String(lStream.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void renderFoWritesAPdf() throws Exception {
        CheyenneContent lContent = new CheyenneContent("cddid=Report", "text/xml");
        File lPdf = lContent.RenderFO(iTemp.newFile("report.pdf"), new Daemon());
        byte[] lStart = new byte[5];
        // Only the first five bytes are compared, which must be the PDF header.
        System.arraycopy(Files.readAllBytes(lPdf.toPath()), 0, lStart, 0, 5);
        assertArrayEquals("%PDF-".getBytes(), lStart);
    }

    @Test
    public void docStorePostsItsParts() throws Exception {
        File lFile = iTemp.newFile("letter.txt");
        Files.write(lFile.toPath(), "Dear customer".getBytes());
        // Store posts the parts as multipart form data to the store base plus the given path, and
        // returns true on the 200 reply.
        assertTrue(new DocStore("session1").Store(lFile, "letter.txt",
                new Part[] {new StringPart("title", "Letter"), new FilePart("document", lFile)}, "/letters"));
        assertTrue(cPosted, cPosted.startsWith("/store/letters\nmultipart/form-data; boundary="));
        // Expected headers of the string part, in the form the httpclient StringPart writes them.
        assertTrue(cPosted, cPosted.contains("name=\"title\"\r\nContent-Type: text/plain; charset=US-ASCII\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\nLetter\r\n"));
        assertTrue(cPosted, cPosted.contains("filename=\"letter.txt\""));
        assertTrue(cPosted, cPosted.contains("Dear customer"));
        // The /full path answers 507, so Store returns false.
        assertFalse(new DocStore("session1").Store(lFile, "letter.txt", new Part[] {new FilePart("document", lFile)}, "/full"));
    }

    @Test
    public void sysCallsCopyAndMoveAFile() throws Exception {
        File lSource = iTemp.newFile("a.txt");
        Files.write(lSource.toPath(), "content".getBytes());
        File lCopy = new File(iTemp.getRoot(), "b.txt");
        File lMoved = new File(iTemp.getRoot(), "c.txt");
        assertTrue(new SysCalls().cp(lSource.getPath(), lCopy.getPath()));
        assertEquals("content", new String(Files.readAllBytes(lCopy.toPath())));
        new SysCalls().mv(lCopy.getPath(), lMoved.getPath());
        assertFalse(lCopy.exists());
        assertEquals("content", new String(Files.readAllBytes(lMoved.toPath())));
        // The copy was moved away, so moving it again must return false.
        assertFalse(new SysCalls().mv(lCopy.getPath(), lMoved.getPath()));
    }
}

/*
 * Drives the example application through the shared Jetty of ExampleServer, one Browser per
 * session, and checks pages by substring or by the name=value text attributes() takes from a div.
 * The contexts /chy, /raw, /alt and /page serve the same application with different settings. Some
 * tests also read files the application writes under /tmp or the temp directory, such as text
 * files, uploads, the access log and dataset logs. Because the server and those files outlive a
 * single test, checks use random markers or count files before and after.
 */
package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evlavel.cheyenne.example.ExampleServer.Browser;

import org.junit.Test;

/**
 * The other dialog components, the POST bodies, the guards, the proxy and the servlet's settings,
 * in the example web application as Jetty serves it.
 */
public class ComponentsTest {

    /**
     * Folder where the Showcase dialog's text files end up; the test reads copy.xml from it.
     */
    static final File TEXTFILES = new File("/tmp/cheyenne-example/textfiles");

    @Test
    public void textfileXmlAndDatasetMergeRunInTheShowcase() throws Exception {
        Browser lBrowser = new Browser();
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Showcase");
        assertTrue(lPage, lPage.contains("<div class=\"note\">Hello from a text file</div>"));
        assertFalse(new File(TEXTFILES, "n/o/note.txt").exists());
        assertTrue(lPage, lPage.contains("<span class=\"first\">Chair,Table</span>"));
        assertTrue(lPage, lPage.contains("<div class=\"product\">Chair</div>\n<div class=\"product\">Table</div>"));
        assertTrue(new String(Files.readAllBytes(new File(TEXTFILES, "copy.xml").toPath())).contains("<name>Copy</name>"));
        assertTrue(lPage, lPage.contains("<div class=\"person\">Anna Jansen</div>"));
    }

    @Test
    public void sqlLoopOverADatasetIsLeftForThePageAndItsLoops() throws Exception {
        // /raw serves no stylesheet, so the dialog's XML comes back as the dialog produced it.
        String lPage = new Browser().get("/raw/cheyenne?cddid=Orders&customer=kim");
        assertTrue(lPage, lPage.contains("<first>1,4</first>"));
        assertTrue(lPage, lPage.contains("<looped>5</looped>"));
        assertTrue(lPage, lPage.contains("<ids>12</ids>"));
        assertTrue(lPage, lPage.contains("<row id=\"1\">other1</row><row id=\"2\">other4</row>"));
    }

    @Test
    public void textfileNameOutsideItsFolderIsRefused() throws Exception {
        Browser lBrowser = new Browser();
        // A name climbing out with .. must fail the request with 500 and the folder message.
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Showcase&note=../../escape.txt");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lPage, lPage.contains("Filename must stay inside the text file folder"));
    }

    /** The attributes of the page's div of that class, as main.xsl shows them: name=value ... */
    static String attributes(String page, String divClass) {
        // Matches the div of that class holding one line of content; for example <span
        // class="flash">x</span><span class="session"></span> becomes "flash=x session=".
        Matcher lMatcher = Pattern.compile("<div class=\"" + divClass + "\">\n(.*)\n</div>").matcher(page);
        assertTrue(page, lMatcher.find());
        return lMatcher.group(1).replaceAll("<span class=\"(\\w+)\">([^<]*)</span>", "$1=$2 ").trim();
    }

    static String scopes(String page) {
        return attributes(page, "scopes");
    }

    @Test
    public void flashSessionAndApplicationScopesReachTheirRequests() throws Exception {
        // A random value, so values left by other tests or runs cannot match.
        String lValue = UUID.randomUUID().toString();
        Browser lFirst = new Browser();
        // This request stores the value in all scopes. The next request in the session still sees
        // flash once, the one after that no longer does, and a new Browser, being a new session,
        // sees only the application value with no previous dialog.
        lFirst.get("/chy/cheyenne?cddid=Showcase&set=" + lValue);
        assertEquals("flash=" + lValue + " session=" + lValue + " application=" + lValue + " previous=Showcase",
                scopes(lFirst.get("/chy/cheyenne?cddid=Showcase")));
        assertEquals("flash= session=" + lValue + " application=" + lValue + " previous=Showcase",
                scopes(lFirst.get("/chy/cheyenne?cddid=Showcase")));
        assertEquals("flash= session= application=" + lValue + " previous=",
                scopes(new Browser().get("/chy/cheyenne?cddid=Showcase")));
    }

    String received(Browser browser) throws Exception {
        return attributes(browser.get("/chy/cheyenne?cddid=Receive"), "received");
    }

    void postBody(String contentType, String body) throws Exception {
        Browser lBrowser = new Browser();
        // The post must carry the signed cntxt of the form, so the page is fetched first.
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Receive"));
        lBrowser.request("/chy/cheyenne?cddid=Receive&cntxt=" + java.net.URLEncoder.encode(lCntxt, "UTF-8"), contentType,
                body.getBytes(StandardCharsets.UTF_8));
        // The post answers with a redirect that Browser does not follow; the next GET of Receive
        // shows what was received.
        assertEquals(302, lBrowser.iStatus);
        // The name comes from the body: Widget for the XML one, Gadget for the JSON one.
        assertEquals("name=" + (contentType.startsWith("text/xml") ? "Widget" : "Gadget") + " file= storageid= target=", received(lBrowser));
    }

    @Test
    public void xmlBodyIsTheDatasetXmlPostData() throws Exception {
        postBody("text/xml", "<order><name>Widget</name></order>");
    }

    @Test
    public void jsonBodyIsTheDatasetXmlPostData() throws Exception {
        postBody("application/json", "{\"name\":\"Gadget\"}");
    }

    @Test
    public void uploadedFileGoesToTheStorageProvider() throws Exception {
        Browser lBrowser = new Browser();
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Receive"));
        String lBoundary = "chyboundary";
        // A multipart body by hand, with CRLF line ends, holding the cntxt, cddid and file fields,
        // followed by the closing boundary.
        String lBody = "--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"cntxt\"\r\n\r\n" + lCntxt + "\r\n"
                + "--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"cddid\"\r\n\r\nReceive\r\n"
                + "--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"hello.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello upload\r\n--" + lBoundary + "--\r\n";
        lBrowser.request("/chy/cheyenne", "multipart/form-data; boundary=" + lBoundary, lBody.getBytes(StandardCharsets.UTF_8));
        assertEquals(302, lBrowser.iStatus);
        // The storage id is taken from the page; the provider stores the file under
        // uploads/<id>/hello.txt.
        Matcher lMatcher = Pattern.compile("name= file=hello.txt storageid=([\\w-]+) target=").matcher(received(lBrowser));
        assertTrue(lMatcher.find());
        assertEquals("hello upload", new String(Files.readAllBytes(
                new File("/tmp/cheyenne-example/uploads/" + lMatcher.group(1) + "/hello.txt").toPath())));
        // The same body cut off before the file content and closing boundary must fail with 500.
        String lPage = lBrowser.request("/chy/cheyenne", "multipart/form-data; boundary=" + lBoundary,
                lBody.substring(0, lBody.indexOf("hello upload")).getBytes(StandardCharsets.UTF_8));
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lPage, lPage.contains("Stream ended unexpectedly"));
    }

    @Test
    public void targetGuardRunsItsBlockOnlyForThatTarget() throws Exception {
        Browser lBrowser = new Browser();
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Receive"));
        // With DD_DIAG_TARGET set to archive the guarded block runs; the second post without it
        // leaves target empty.
        lBrowser.post("/chy/cheyenne", "cntxt", lCntxt, "cddid", "Receive", "DD_DIAG_TARGET", "archive");
        assertEquals("name= file= storageid= target=archive", received(lBrowser));
        lBrowser.post("/chy/cheyenne", "cntxt", lCntxt, "cddid", "Receive");
        assertEquals("name= file= storageid= target=", received(lBrowser));
    }

    @Test
    public void roleGuardsHideBlocksAndRefuseSections() throws Exception {
        Browser lBrowser = new Browser();
        assertFalse(lBrowser.get("/chy/cheyenne?cddid=Showcase").contains("Only for the role admin"));
        // The CUSERROLE parameter gives this request the role admin; Export without it is refused
        // with 500 and the authorization exception.
        assertTrue(lBrowser.get("/chy/cheyenne?cddid=Showcase&CUSERROLE=admin").contains("Only for the role admin"));
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Export");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lPage, lPage.contains("CheyenneAuthorizationException"));
    }

    @Test
    public void downloadAsAndAllowCacheAnnotationsSetTheHeaders() throws Exception {
        Browser lBrowser = new Browser();
        // With the role on /raw, Export comes back as an attachment with the customers XML.
        String lPage = lBrowser.get("/raw/cheyenne?cddid=Export&CUSERROLE=admin");
        assertEquals("attachment; filename=customers.xml", lBrowser.header("Content-Disposition"));
        assertTrue(lPage, lPage.contains("<customer id=\"1\">Anna</customer>"));
        lBrowser.get("/chy/cheyenne?cddid=Showcase");
        assertEquals("no-cache, no-store, must-revalidate", lBrowser.header("Cache-Control"));
        lBrowser.get("/chy/cheyenne?cddid=Receive");
        // Receive sets no Cache-Control header at all.
        assertNull(lBrowser.header("Cache-Control"));
    }

    @Test
    public void legacyModeDialogLoopsWithoutOverOverItsOneRowAssign() throws Exception {
        assertTrue(new Browser().get("/chy/cheyenne?cddid=legacy.Legacy").contains("<div class=\"first\">Anna</div>"));
    }

    @Test
    public void sessionInitDialogAndResponseHeadersApplyToEveryPage() throws Exception {
        Browser lBrowser = new Browser();
        // Welcome comes from the session init dialog; the X-Frame-Options header comes from the
        // configured response headers.
        assertTrue(lBrowser.get("/chy/cheyenne?cddid=Showcase").contains("<div class=\"p\">Welcome</div>"));
        assertEquals("SAMEORIGIN", lBrowser.header("X-Frame-Options"));
    }

    @Test
    public void accessLogWritesTheConfiguredParameters() throws Exception {
        String lMarker = UUID.randomUUID().toString();
        // Two requests with one marker, with and without clanguage=nl. In the log, the query
        // follows END and the language is the last tab-separated field: nl for the first request,
        // en for the second.
        new Browser().get("/chy/cheyenne?cddid=Customers&clanguage=nl&m=" + lMarker);
        new Browser().get("/chy/cheyenne?cddid=Customers&m=" + lMarker);
        String lLog = new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"),
                "cheyenne-example/access.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(lLog, Pattern.compile("\tEND\t.*clanguage=nl&m=" + lMarker + "\t.*\tnl\n").matcher(lLog).find());
        assertTrue(lLog, Pattern.compile("\tEND\t.*cddid=Customers&m=" + lMarker + "\t.*\ten\n").matcher(lLog).find());
    }

    @Test
    public void exceptionHandlingDumpsGivesTextOrForwards() throws Exception {
        Browser lBrowser = new Browser();
        // Without cddid, /chy shows the dump text, /alt a Dutch text with a number, and /page
        // forwards to the error page.
        String lPage = lBrowser.get("/chy/cheyenne");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lPage, lPage.contains("CDDID parameter is undefined"));
        lPage = lBrowser.get("/alt/cheyenne");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lPage, lPage.startsWith("Er is een fout opgetreden, meldt het volgende nummer aan de helpdesk ["));
        assertTrue(lBrowser.get("/page/cheyenne").contains("Something went wrong"));
    }

    @Test
    public void datasetLogOfARequestWithoutCddidIsNamedAfterItsDialog() throws Exception {
        // DATASET_LOG is a file name prefix, so its parent is the log folder; counting before and
        // after copes with files left by earlier runs.
        File lDir = new File(ExampleServer.DATASET_LOG).getParentFile();
        lDir.mkdirs();
        // A request to /alt without cddid is logged under dialog Init with the context's prefix.
        java.io.FilenameFilter lInitLogs = (dir, name) -> name.startsWith("alt-dataset_load_Init_");
        int lBefore = lDir.list(lInitLogs).length;
        new Browser().get("/alt/cheyenne");
        assertEquals(lBefore + 1, lDir.list(lInitLogs).length);
    }

    @Test
    public void proxyPassesAPageOnForALoggedInUserOnly() throws Exception {
        Browser lBrowser = new Browser();
        // The proxy fetches a file of this same server; without a login it answers 401.
        String lUrl = "/chy/proxy?url=" + java.net.URLEncoder.encode(ExampleServer.base() + "/chy/products.xml", "UTF-8");
        lBrowser.get(lUrl);
        assertEquals(401, lBrowser.iStatus);
        // The header stays in iHeaders, so every later request of this Browser is logged in.
        lBrowser.iHeaders.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes()));
        assertTrue(lBrowser.get(lUrl).contains("<name>Chair</name>"));
        // A file URL is refused with 500.
        lBrowser.get("/chy/proxy?url=file:/etc/hostname");
        assertEquals(500, lBrowser.iStatus);
        lBrowser.get(lUrl.replace("localhost", "127.0.0.1"));
        assertEquals(500, lBrowser.iStatus);
    }
}

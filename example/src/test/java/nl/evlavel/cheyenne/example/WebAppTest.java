package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example web application as Jetty serves it: target/cheyenne-example-0.1, built before the
 * tests run.
 */
public class WebAppTest {

    static Server cServer;
    static String cBase;

    @BeforeClass
    public static void startJetty() throws Exception {
        cServer = new Server(0);
        WebAppContext lApp = new WebAppContext("target/cheyenne-example-0.1", "/chy");
        // the servlet once more, without a responseEncoding: dialogs then write ISO-8859-1
        lApp.addServlet("nl.evlavel.cheyenne.engine.servlet.CheyenneServlet", "/latin/cheyenne");
        WebAppContext lRaw = new WebAppContext("target/cheyenne-example-0.1", "/raw");
        // no stylesheet configured
        lRaw.setAttribute("DD_STYLE_DEFAULT", "");
        org.eclipse.jetty.server.handler.HandlerList lHandlers = new org.eclipse.jetty.server.handler.HandlerList();
        lHandlers.addHandler(lApp);
        lHandlers.addHandler(lRaw);
        cServer.setHandler(lHandlers);
        cServer.start();
        cBase = "http://localhost:" + ((ServerConnector) cServer.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        cServer.stop();
    }

    /** A browser of one session. */
    static class Browser {
        String iCookie;
        int iStatus;
        HttpURLConnection iConnection;

        String get(String path) throws IOException {
            return request(path, null);
        }

        String post(String path, String... nameValues) throws IOException {
            StringBuilder lBody = new StringBuilder();
            for (int i = 0; i < nameValues.length; i += 2) {
                lBody.append(i > 0 ? "&" : "").append(nameValues[i]).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
            return request(path, lBody.toString());
        }

        String request(String path, String body) throws IOException {
            iConnection = (HttpURLConnection) new URL(cBase + path).openConnection();
            iConnection.setInstanceFollowRedirects(false);
            if (iCookie != null) {
                iConnection.setRequestProperty("Cookie", iCookie);
            }
            if (body != null) {
                iConnection.setDoOutput(true);
                iConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream lOut = iConnection.getOutputStream()) {
                    lOut.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            iStatus = iConnection.getResponseCode();
            String lSetCookie = iConnection.getHeaderField("Set-Cookie");
            if (lSetCookie != null) {
                iCookie = lSetCookie.split(";")[0];
            }
            InputStream lIn = iStatus >= 400 ? iConnection.getErrorStream() : iConnection.getInputStream();
            ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
            if (lIn != null) {
                lIn.transferTo(lBytes);
            }
            String lType = iConnection.getContentType();
            Matcher lCharset = Pattern.compile("charset=([\\w-]+)").matcher(lType == null ? "" : lType);
            return lBytes.toString(lCharset.find() ? Charset.forName(lCharset.group(1)) : StandardCharsets.ISO_8859_1);
        }

        String cntxt(String page) {
            Matcher lMatcher = Pattern.compile("value=\"([^\"]*)\" name=\"cntxt\"").matcher(page);
            assertTrue(page, lMatcher.find());
            return lMatcher.group(1);
        }
    }

    @Test
    public void listIsRenderedThroughMainXslWithRowsFromTheDatabase() throws IOException {
        Browser lBrowser = new Browser();
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Customers");
        assertEquals(200, lBrowser.iStatus);
        assertTrue(lBrowser.iConnection.getContentType().startsWith("text/html"));
        assertTrue(lPage, lPage.contains("<li id=\"c1\">Anna</li>"));
        assertTrue(lPage, lPage.contains("<h1>Customers</h1>"));
    }

    @Test
    public void postWithTheCntxtOfThePageInsertsTheRowAndRedirectsOnce() throws IOException {
        Browser lBrowser = new Browser();
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Customers"));
        lBrowser.post("/chy/cheyenne", "cntxt", lCntxt, "cddid", "Customers", "name", "Zoë");
        assertEquals(302, lBrowser.iStatus);
        assertTrue(lBrowser.iConnection.getHeaderField("Location").endsWith("/chy/cheyenne?cddid=Customers"));
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Customers");
        assertTrue(lPage, lPage.contains(">Zo&euml;</li>"));
        assertTrue(lBrowser.iConnection.getHeaderField("CheyenneRedirected").endsWith("/chy/cheyenne?cddid=Customers"));
        lBrowser.get("/chy/cheyenne?cddid=Customers");
        assertNull(lBrowser.iConnection.getHeaderField("CheyenneRedirected"));
    }

    @Test
    public void postWithAChangedCntxtIsRefused() throws IOException {
        Browser lBrowser = new Browser();
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Customers"));
        String lForged = java.util.Base64.getEncoder().encodeToString("{\"cddid\":[\"Customers\"],\"filter\":[\"x\"]}".getBytes())
                + lCntxt.substring(lCntxt.indexOf(':'));
        String lAnswer = lBrowser.post("/chy/cheyenne", "cntxt", lForged, "cddid", "Customers", "name", "Forged");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lAnswer, lAnswer.contains("Context is tampered"));
        assertFalse(lBrowser.get("/chy/cheyenne?cddid=Customers").contains("Forged"));
    }

    @Test
    public void clanguagePicksTheTranslation() throws IOException {
        assertTrue(new Browser().get("/chy/cheyenne?cddid=Customers&clanguage=nl").contains("<h1>Klanten</h1>"));
    }

    @Test
    public void dialogOutputReachesTheStylesheetInItsDeclaredEncoding() throws IOException {
        String lPage = new Browser().get("/chy/latin/cheyenne?cddid=Customers&clanguage=fr");
        assertTrue(lPage, lPage.contains("<h1>Client&egrave;le</h1>"));
    }

    @Test
    public void withoutAStylesheetTheRawXmlComesBack() throws IOException {
        Browser lBrowser = new Browser();
        String lPage = lBrowser.get("/raw/cheyenne?cddid=Customers");
        assertEquals("text/xml", lBrowser.iConnection.getContentType().split(";")[0]);
        assertTrue(lPage, lPage.contains("<customer id=\"1\">Anna</customer>"));
    }
}

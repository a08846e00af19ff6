/*
 * Drives the example web application over HTTP with ExampleServer.Browser, whose iStatus and
 * iConnection describe the response to its latest get or post, so each assertion checks the
 * request just before it. The tests cover the list rendered through a stylesheet, a form post that
 * must carry the page's cntxt value, refusal of an altered cntxt, language choice, output encoding
 * and raw XML when no stylesheet applies. One test scans all live thread stacks after a failing
 * request.
 */
package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import nl.evlavel.cheyenne.example.ExampleServer.Browser;

import org.junit.Test;

/**
 * The example web application as Jetty serves it: the list, the form and its post.
 */
public class WebAppTest {

    @Test
    public void listIsRenderedThroughMainXslWithRowsFromTheDatabase() throws Exception {
        Browser lBrowser = new Browser();
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Customers");
        assertEquals(200, lBrowser.iStatus);
        assertTrue(lBrowser.iConnection.getContentType().startsWith("text/html"));
        assertTrue(lPage, lPage.contains("<li id=\"c1\">Anna</li>"));
        assertTrue(lPage, lPage.contains("<h1>Customers</h1>"));
    }

    @Test
    public void postWithTheCntxtOfThePageInsertsTheRowAndRedirectsOnce() throws Exception {
        Browser lBrowser = new Browser();
        // The cntxt value is taken from the rendered list page so the post sends back exactly what
        // the server issued.
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Customers"));
        lBrowser.post("/chy/cheyenne", "cntxt", lCntxt, "cddid", "Customers", "name", "Zoë");
        assertEquals(302, lBrowser.iStatus);
        assertTrue(lBrowser.header("Location").endsWith("/chy/cheyenne?cddid=Customers"));
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Customers");
        assertTrue(lPage, lPage.contains(">Zo&euml;</li>"));
        // The header appears on the first GET after the redirect, and the second GET shows it is
        // not repeated.
        assertTrue(lBrowser.header("CheyenneRedirected").endsWith("/chy/cheyenne?cddid=Customers"));
        lBrowser.get("/chy/cheyenne?cddid=Customers");
        assertNull(lBrowser.header("CheyenneRedirected"));
    }

    @Test
    public void postWithAChangedCntxtIsRefused() throws Exception {
        Browser lBrowser = new Browser();
        String lCntxt = lBrowser.cntxt(lBrowser.get("/chy/cheyenne?cddid=Customers"));
        // Replaces everything before the first colon with a different Base64-encoded context but
        // keeps the page's own text from the colon onward, so the two no longer belong together.
        String lForged = java.util.Base64.getEncoder().encodeToString("{\"cddid\":[\"Customers\"],\"filter\":[\"x\"]}".getBytes())
                + lCntxt.substring(lCntxt.indexOf(':'));
        String lAnswer = lBrowser.post("/chy/cheyenne", "cntxt", lForged, "cddid", "Customers", "name", "Forged");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lAnswer, lAnswer.contains("Context is tampered"));
        // The refused post must not have inserted its row.
        assertFalse(lBrowser.get("/chy/cheyenne?cddid=Customers").contains("Forged"));
    }

    @Test
    public void clanguagePicksTheTranslation() throws Exception {
        assertTrue(new Browser().get("/chy/cheyenne?cddid=Customers&clanguage=nl").contains("<h1>Klanten</h1>"));
    }

    @Test
    public void dialogOutputReachesTheStylesheetInItsDeclaredEncoding() throws Exception {
        // The latin path with French must deliver the è of the heading intact, here as an entity.
        String lPage = new Browser().get("/chy/latin/cheyenne?cddid=Customers&clanguage=fr");
        assertTrue(lPage, lPage.contains("<h1>Client&egrave;le</h1>"));
    }

    @Test
    public void aMissingStylesheetLeavesNoDialogThreadWaitingOnItsPipe() throws Exception {
        Browser lBrowser = new Browser();
        // A 4000-character set value is stored before the request that fails.
        lBrowser.get("/chy/cheyenne?cddid=Showcase&set=" + "x".repeat(4000));
        lBrowser.get("/chy/cheyenne?cddid=Showcase&cmode=missing");
        assertEquals(500, lBrowser.iStatus);
        // Polls up to 50 times, 100 ms apart (about five seconds), before the final check.
        for (int i = 0; i < 50 && waitingOnAPipe(); i++) {
            Thread.sleep(100);
        }
        assertFalse(waitingOnAPipe());
    }

    /**
     * Matches any frame whose method is named awaitSpace, in any class and any thread.
     */
    static boolean waitingOnAPipe() {
        for (StackTraceElement[] lStack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement lFrame : lStack) {
                if (lFrame.getMethodName().equals("awaitSpace")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void withoutAStylesheetTheRawXmlComesBack() throws Exception {
        Browser lBrowser = new Browser();
        String lPage = lBrowser.get("/raw/cheyenne?cddid=Customers");
        // Only the media type is compared; a charset parameter after ';' is dropped.
        assertEquals("text/xml", lBrowser.iConnection.getContentType().split(";")[0]);
        assertTrue(lPage, lPage.contains("<customer id=\"1\">Anna</customer>"));
    }
}

/*
 * Checks the Addresses dialog, whose pages come from the address table of the XAM stub, with one
 * Browser per test.
 */
package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.evlavel.cheyenne.example.ExampleServer.Browser;

import org.junit.Test;

/**
 * The dialog Addresses: dd:xam reads a page of the address table "clients" (12 rows) into the
 * datasets addr and addr_header.
 */
public class XamTest {

    /**
     * Cuts the page from the answers div on, collapses whitespace and rewrites each row div as
     * id:first cell/second cell;, so a page's rows compare as one line; a page without that div
     * throws StringIndexOutOfBoundsException.
     */
    static String rows(String page) {
        return page.substring(page.indexOf("<div class=\"answers\">")).replaceAll("\\s+", " ")
                .replaceAll("<div class=\"row\"> <span class=\"id\">(\\d+)</span> <div class=\"cell\">([^<]*)</div> <div class=\"cell\">([^<]*)</div> </div>", "$1:$2/$3;");
    }

    @Test
    public void pagesOfTheAddressTableWithTheQuestionsAsHeader() throws Exception {
        Browser lBrowser = new Browser();
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Addresses");
        assertTrue(lPage, lPage.contains("<span class=\"field\">c1_val</span>Name</div>"));
        assertTrue(lPage, lPage.contains("<span class=\"field\">c2_val</span>City</div>"));
        assertTrue(rows(lPage), rows(lPage).contains(" 1:Client 1/Delft; 2:Client 2/Utrecht; 3:Client 3/Delft; 4:Client 4/Utrecht; 5:Client 5/Delft; </div>"));
        // Page 1 holds five rows, so page 3 starts at offset (3 - 1) * 5 = 10 and holds the last
        // two rows, 11 and 12.
        lPage = lBrowser.get("/chy/cheyenne?cddid=Addresses&page=3");
        assertTrue(rows(lPage), rows(lPage).contains(" 11:Client 11/Delft; 12:Client 12/Utrecht; </div>"));
    }

    @Test
    public void anAddressThatDoesNotExistEndsInAnEngineException() throws Exception {
        Browser lBrowser = new Browser();
        // An address without questions makes the stub throw, and the engine reports this as a 500
        // carrying both messages.
        String lPage = lBrowser.get("/chy/cheyenne?cddid=Addresses&address=nowhere");
        assertEquals(500, lBrowser.iStatus);
        assertTrue(lPage, lPage.contains("CheyenneEngineException: Error in xam opperation"));
        assertTrue(lPage, lPage.contains("No questions for the address nowhere"));
    }
}

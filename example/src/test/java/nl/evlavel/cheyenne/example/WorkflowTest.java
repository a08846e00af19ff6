/*
 * runSteps drives one Browser session through the Workflow dialog in a fixed order (start, set,
 * get, next, get, remove, get) and returns the workflow id read from the start page's heading.
 * Each test passes the query suffix that selects where the process comes from and checks the id's
 * prefix: IM for the in-memory runs and LR for the long-running one. The long-running test first
 * deploys the definition into jBPM through the web application's own classes.
 */
package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evlavel.cheyenne.example.ExampleServer.Browser;

import org.junit.Test;

/**
 * The dialog Workflow, step by step in one session: start, set, get, next, remove, for an
 * in-memory and a long-running process.
 */
public class WorkflowTest {

    /** Runs the steps and gives the id of the workflow. */
    static String runSteps(Browser browser, String start) throws Exception {
        String lPage = browser.get("/chy/cheyenne?cddid=Workflow&step=start" + start);
        Matcher lMatcher = Pattern.compile("<h1>Workflow ([^<]+)</h1>").matcher(lPage);
        assertTrue(lPage, lMatcher.find());
        String lWf = lMatcher.group(1);
        // The amount 12 set here is what the token shows after next.
        browser.get("/chy/cheyenne?cddid=Workflow&step=set&amount=12");
        assertEquals(200, browser.iStatus);
        // in the start state the token is not active yet
        assertTrue(browser.get("/chy/cheyenne?cddid=Workflow&step=get").contains("<div class=\"active\"></div>"));
        // next makes the token active, so the following get shows it with the workflow id and the
        // amount.
        browser.get("/chy/cheyenne?cddid=Workflow&step=next");
        lPage = browser.get("/chy/cheyenne?cddid=Workflow&step=get");
        assertTrue(lPage, lPage.contains("<div class=\"token\">\n<span class=\"wfid\">" + lWf + "</span>12</div>"));
        browser.get("/chy/cheyenne?cddid=Workflow&step=remove");
        assertEquals(200, browser.iStatus);
        // After remove the workflow is gone, and get fails with 500 and a NullPointerException in
        // the page.
        lPage = browser.get("/chy/cheyenne?cddid=Workflow&step=get");
        assertEquals(500, browser.iStatus);
        assertTrue(lPage, lPage.contains("NullPointerException"));
        return lWf;
    }

    @Test
    public void inMemoryProcessGivenInLine() throws Exception {
        assertTrue(runSteps(new Browser(), "").startsWith("IM:session:"));
    }

    @Test
    public void inMemoryProcessFromTheUrlBesideTheDialog() throws Exception {
        assertTrue(runSteps(new Browser(), "&url=order.xml").startsWith("IM:session:"));
    }

    @Test
    public void longRunningProcessDeployedInJbpmsDatabase() throws Exception {
        // deployed with the web application's own jBPM, as a program beside it would
        ExampleServer.base();
        // jBPM is reached by reflection through the context's class loader, and that loader is
        // also the thread's context class loader until the finally block restores the old one.
        ClassLoader lLoader = ExampleServer.cApp.getClassLoader();
        ClassLoader lOld = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(lLoader);
        try {
            Class<?> lConfiguration = lLoader.loadClass("org.jbpm.JbpmConfiguration");
            // JbpmConfiguration.getInstance().createJbpmContext(), called reflectively.
            Object lContext = lConfiguration.getMethod("createJbpmContext").invoke(lConfiguration.getMethod("getInstance").invoke(null));
            Class<?> lDefinition = lLoader.loadClass("org.jbpm.graph.def.ProcessDefinition");
            lContext.getClass().getMethod("deployProcessDefinition", lDefinition).invoke(lContext,
                    lDefinition.getMethod("parseXmlResource", String.class).invoke(null, "nl/evlavel/chyapp/shop/order.xml"));
            lContext.getClass().getMethod("close").invoke(lContext);
        } finally {
            Thread.currentThread().setContextClassLoader(lOld);
        }
        assertTrue(runSteps(new Browser(), "&name=order").startsWith("LR:session:"));
    }
}

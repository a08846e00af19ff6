/*
 * Execute fetches the example's Customers dialog as text/html through CheyenneContent and keeps it
 * in iPage. determineEmailsFor then turns that page into one HTML mail, keyed by the end of the
 * time range. So determineEmailsFor needs a successful Execute before it. Keys of mails already
 * sent are held only in memory.
 */
package nl.evlavel.cheyenne.example.daemon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.evlavel.cheyenne.daemon.Email;
import nl.evlavel.cheyenne.daemon.Task;
import nl.evlavel.cheyenne.daemon.utils.CheyenneContent;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * An example task: fetches the customer list of the example web application and mails it to
 * CustomersMailTask.to.
 */
public class CustomersMailTask implements Task {

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Lives only as long as this task object; after a restart, no key counts as sent.
     */
    private final Set<String> iSent = new HashSet<String>();
    /**
     * Set by Execute; null until Execute has run, and determineEmailsFor reads it without a check.
     */
    private CheyenneContent iPage;

    public void setDaemon(Daemon daemon) {
    }

    public String getDescription() {
        return "Mails the customer list of the example";
    }

    public boolean getReturnsEmail() {
        return true;
    }

    /**
     * A new page is fetched on every call, replacing the one from before; the result tells whether
     * it succeeded.
     */
    public boolean Execute() {
        iPage = new CheyenneContent("cddid=Customers", "text/html");
        if (!iPage.isOk()) {
            log4j.error("Customer list not fetched: " + iPage.getStatus());
        }
        return iPage.isOk();
    }

    public List<Email> determineEmailsFor(Calendar from, Calendar until) {
        List<Email> lEmails = new ArrayList<Email>();
        // The key comes from the until time: until 1000 ms gives "customers-1000", so the same
        // range twice yields only one mail once it is marked sent.
        String lKey = "customers-" + until.getTimeInMillis();
        if (!mailIsAlreadySent(lKey)) {
            // The recipient comes from the configuration property CustomersMailTask.to. The body
            // is left null because the page goes in as HTML content on the next line.
            Email lEmail = new Email(lKey, null, ConfigurationProperties.get().get("CustomersMailTask.to"), "Customers", null);
            lEmail.setContent(iPage.getContent(), true);
            lEmail.setTask(this);
            lEmails.add(lEmail);
        }
        return lEmails;
    }

    public boolean mailIsAlreadySent(String pKey) {
        return iSent.contains(pKey);
    }

    public void markMailAsSent(String pKey) {
        iSent.add(pKey);
    }

    /**
     * Only logs: the key is not recorded, so mailIsAlreadySent stays false for it.
     */
    public void markMailAsError(String pKey, String error) {
        log4j.error("Mail " + pKey + " not sent: " + error);
    }

    public void RemoveEMail(Email pEMail) {
    }
}

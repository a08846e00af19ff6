/*
 * Test task that gives the daemon three fixed mails on every call to determineEmailsFor and keeps
 * the keys marked as sent in a static list, which DaemonTest reads. Any mail marked as an error
 * fails the run through an AssertionError.
 */
package nl.evlavel.cheyenne.daemon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A task of the tests: one plain, one HTML and one mail with an attachment.
 */
public class MailTask implements Task {

    /**
     * Static so the test can read it after the daemon made its own instance; it is never cleared,
     * so keys build up within one JVM.
     */
    static final List<String> cSent = new ArrayList<String>();

    public void setDaemon(Daemon daemon) {
    }

    public String getDescription() {
        return "test mails";
    }

    public boolean getReturnsEmail() {
        return true;
    }

    public boolean Execute() {
        return true;
    }

    /**
     * Ignores the time window; each call builds new mails and a new temporary file.
     */
    public List<Email> determineEmailsFor(Calendar from, Calendar until) {
        List<Email> lEmails = new ArrayList<Email>();
        try {
            Email lPlain = new Email("plain", null, "to@example.test", "Plain", "Plain text");
            Email lHtml = new Email("html", null, "to@example.test", "Html", null);
            lHtml.setContent("<p>Some <b>HTML</b></p>", true);
            // Stream content added after the string content; DaemonTest expects both texts in the
            // sent mail.
            lHtml.setContentStream(new java.io.ByteArrayInputStream("<p>More HTML</p>".getBytes()));
            Email lAttachment = new Email("attachment", null, "to@example.test", "Attachment", "See the file");
            // The report prefix is what DaemonTest checks in the attachment's file name.
            File lFile = File.createTempFile("report", ".txt");
            Files.write(lFile.toPath(), "the report".getBytes());
            lAttachment.setAttachment(lFile);
            for (Email lEmail : new Email[] {lPlain, lHtml, lAttachment}) {
                lEmail.setTask(this);
                lEmails.add(lEmail);
            }
        } catch (IOException e) {
            // The method declares no checked exceptions, so IO failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
        return lEmails;
    }

    public boolean mailIsAlreadySent(String pKey) {
        // A key already in cSent reports the mail as sent.
        return cSent.contains(pKey);
    }

    public void markMailAsSent(String pKey) {
        cSent.add(pKey);
    }

    public void markMailAsError(String pKey, String error) {
        // An error mark ends the test at once instead of being recorded.
        throw new AssertionError(pKey + ": " + error);
    }

    public void RemoveEMail(Email pEMail) {
    }
}

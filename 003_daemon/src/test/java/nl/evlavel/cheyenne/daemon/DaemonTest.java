/*
 * Starts an in-process SMTP server on a free port, points the daemon's configuration at it with
 * MailTask as its only task and quitImmediately set, then runs Daemon.main once and inspects the
 * messages received. The configuration must be in place and the server up before main runs, since
 * the daemon reads the one and sends to the other during that call.
 */
package nl.evlavel.cheyenne.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The daemon program with quitImmediately: runs its task once, sends the mails and returns.
 */
public class DaemonTest {

    /**
     * Shared by setup, the test and teardown.
     */
    static GreenMail cGreenMail;

    @BeforeClass
    public static void startSmtp() throws Exception {
        // The port is chosen first so the same number goes into both the daemon configuration and
        // the server setup.
        int lPort = TestConfiguration.freePort();
        TestConfiguration.use("Daemon.task.mails=nl.evlavel.cheyenne.daemon.MailTask", "quitImmediately=true",
                "Daemon.smtpHost=localhost", "Daemon.smtpPort=" + lPort, "Daemon.from=daemon@example.test");
        cGreenMail = new GreenMail(new ServerSetup(lPort, "127.0.0.1", "smtp"));
        cGreenMail.start();
    }

    @AfterClass
    public static void stopSmtp() {
        cGreenMail.stop();
    }

    @Test
    public void runsTheTaskOnceAndSendsItsPlainHtmlAndAttachmentMails() throws Exception {
        // With quitImmediately the call returns after one pass, so every mail has been sent before
        // the assertions run.
        Daemon.main(new String[0]);
        MimeMessage[] lMessages = cGreenMail.getReceivedMessages();
        // MailTask records each key as it is marked sent, so the order here is the order of
        // sending.
        assertEquals(3, lMessages.length);
        assertEquals("[plain, html, attachment]", MailTask.cSent.toString());
        for (MimeMessage lMessage : lMessages) {
            assertEquals("to@example.test", ((InternetAddress) lMessage.getAllRecipients()[0]).getAddress());
            assertEquals("daemon@example.test", ((InternetAddress) lMessage.getFrom()[0]).getAddress());
        }
        assertEquals("Plain", lMessages[0].getSubject());
        assertTrue(lMessages[0].getContentType().startsWith("text/plain"));
        assertEquals("Plain text", GreenMailUtil.getBody(lMessages[0]));
        // The HTML mail got both a string and a stream as content, and both pieces must appear in
        // the message.
        assertTrue(GreenMailUtil.getWholeMessage(lMessages[1]).contains("Content-Type: text/html"));
        assertTrue(GreenMailUtil.getWholeMessage(lMessages[1]).contains("<p>Some <b>HTML</b></p>"));
        assertTrue(GreenMailUtil.getWholeMessage(lMessages[1]).contains("<p>More HTML</p>"));
        // The attachment is expected as the second part of the multipart body, its file name
        // keeping the temp file prefix report.
        BodyPart lAttachment = ((Multipart) lMessages[2].getContent()).getBodyPart(1);
        assertTrue(lAttachment.getFileName().startsWith("report"));
        assertEquals("the report", GreenMailUtil.getBody(lAttachment));
    }
}

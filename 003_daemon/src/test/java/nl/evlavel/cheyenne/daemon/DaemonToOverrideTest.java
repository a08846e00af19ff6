/*
 * Runs the daemon with the same task and SMTP setup as DaemonTest, plus Email.ToOverride. Every
 * received mail must have exactly one recipient, the override address, although MailTask addresses
 * each mail elsewhere.
 */
package nl.evlavel.cheyenne.daemon;

import static org.junit.Assert.assertEquals;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Email.ToOverride sends every mail of the daemon to that one address.
 */
public class DaemonToOverrideTest {

    @Test
    public void everyMailGoesToTheOverride() throws Exception {
        int lPort = TestConfiguration.freePort();
        // Each test class writes its own configuration file, so this override does not leak into
        // DaemonTest.
        TestConfiguration.use("Daemon.task.mails=nl.evlavel.cheyenne.daemon.MailTask", "quitImmediately=true",
                "Daemon.smtpHost=localhost", "Daemon.smtpPort=" + lPort, "Daemon.from=daemon@example.test",
                "Email.ToOverride=tester@example.test");
        GreenMail lGreenMail = new GreenMail(new ServerSetup(lPort, "127.0.0.1", "smtp"));
        lGreenMail.start();
        try {
            Daemon.main(new String[0]);
            MimeMessage[] lMessages = lGreenMail.getReceivedMessages();
            assertEquals(3, lMessages.length);
            for (MimeMessage lMessage : lMessages) {
                assertEquals(1, lMessage.getAllRecipients().length);
                assertEquals("tester@example.test", ((InternetAddress) lMessage.getAllRecipients()[0]).getAddress());
            }
        } finally {
            // Stopping in finally frees the port and the server thread even when an assertion
            // fails.
            lGreenMail.stop();
        }
    }
}

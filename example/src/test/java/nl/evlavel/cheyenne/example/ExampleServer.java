/*
 * Starts a single Jetty on a free port the first time base() is called and keeps it for the JVM,
 * with four web application contexts over the same built webapp folder. It also provides Browser,
 * a small HTTP client that keeps one session cookie. /chy and /raw start with the server; /alt and
 * /page are started afterwards, each reading a temporary configuration file named through a system
 * property. Tests reach the server through Browser, whose request calls base(), so the first
 * request of any test starts everything.
 */
package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example web application (target/cheyenne-example-0.1, built before the tests run) in one
 * Jetty for all tests: at /chy as configured, at /raw without a stylesheet, at /alt with
 * exceptionHandling=true and a DatasetLog, and at /page with exceptionHandling=/error.html.
 */
public class ExampleServer {

    /**
     * Relative to the module, and must be built before the tests run.
     */
    static final String WEBAPP = "target/cheyenne-example-0.1";
    /**
     * A file name prefix, not a folder: ComponentsTest counts files in its parent that start with
     * alt-.
     */
    static final String DATASET_LOG = "/tmp/cheyenne-example/alt-";
    static String cBase;
    static WebAppContext cApp;

    /**
     * Synchronized, so concurrent first calls start only one server; a null cBase means not yet
     * started.
     */
    static synchronized String base() throws Exception {
        if (cBase == null) {
            // Port 0 lets Jetty choose; the port is read from the connector once the server has
            // started.
            Server lServer = new Server(0);
            HandlerList lHandlers = new HandlerList();
            lServer.setHandler(lHandlers);
            WebAppContext lApp = webapp("/chy");
            cApp = lApp;
            // the servlet once more, without a responseEncoding: dialogs then write ISO-8859-1
            lApp.addServlet("nl.evlavel.cheyenne.engine.servlet.CheyenneServlet", "/latin/cheyenne");
            lHandlers.addHandler(lApp);
            WebAppContext lRaw = webapp("/raw");
            // An empty default style, so /raw pages come back without a stylesheet.
            lRaw.setAttribute("DD_STYLE_DEFAULT", "");
            lHandlers.addHandler(lRaw);
            lServer.start();
            // Set only after start, when the real port is known.
            cBase = "http://localhost:" + ((ServerConnector) lServer.getConnectors()[0]).getLocalPort();
            // Added to the already running handler list, so startWithSetting must start each
            // context itself.
            startWithSetting(lHandlers, "/alt", "exceptionHandling=true\nDatasetLog=" + DATASET_LOG);
            startWithSetting(lHandlers, "/page", "exceptionHandling=/error.html");
        }
        return cBase;
    }

    static WebAppContext webapp(String contextPath) {
        WebAppContext lApp = new WebAppContext(WEBAPP, contextPath);
        // The login realm used by the proxy test's Basic login.
        lApp.getSecurityHandler().setLoginService(new HashLoginService("cheyenne", "src/main/jetty/realm.properties"));
        return lApp;
    }

    /** Another copy of the web application, whose configuration file has one more line. */
    static void startWithSetting(HandlerList handlers, String contextPath, String line) throws Exception {
        // A temporary copy of the webapp's properties with one line appended, read and written as
        // ISO-8859-1, the encoding of properties files.
        File lConfiguration = File.createTempFile("cheyenne", ".properties");
        lConfiguration.deleteOnExit();
        Files.write(lConfiguration.toPath(), (new String(Files.readAllBytes(
                new File(WEBAPP, "WEB-INF/classes/cheyenne.properties").toPath()), StandardCharsets.ISO_8859_1)
                + "\n" + line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        // The property is read while the context starts, so the order is set, start, clear;
        // clearing in finally keeps it from reaching a later context.
        System.setProperty("cheyenne.configuration", lConfiguration.getPath());
        try {
            WebAppContext lApp = webapp(contextPath);
            handlers.addHandler(lApp);
            // the servlet starts with the context and reads the configuration file then
            lApp.start();
        } finally {
            System.clearProperty("cheyenne.configuration");
        }
    }

    /** A browser of one session. */
    static class Browser {
        /**
         * The name=value part of the last Set-Cookie, sent on every later request.
         */
        String iCookie;
        /**
         * Extra headers sent on every request, such as the proxy test's Authorization.
         */
        final java.util.Map<String, String> iHeaders = new java.util.HashMap<String, String>();
        /**
         * Status of the last request, read by the tests.
         */
        int iStatus;
        /**
         * The last connection, kept for header().
         */
        HttpURLConnection iConnection;

        String get(String path) throws Exception {
            return request(path, null, null);
        }

        String post(String path, String... nameValues) throws Exception {
            StringBuilder lBody = new StringBuilder();
            // Takes the arguments as name, value pairs, and only values are encoded; for example
            // "a","1","b","x y" gives a=1&b=x+y.
            for (int i = 0; i < nameValues.length; i += 2) {
                lBody.append(i > 0 ? "&" : "").append(nameValues[i]).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
            return request(path, "application/x-www-form-urlencoded; charset=UTF-8",
                    lBody.toString().getBytes(StandardCharsets.UTF_8));
        }

        String request(String path, String contentType, byte[] body) throws Exception {
            iConnection = (HttpURLConnection) new URL(base() + path).openConnection();
            // Redirects are not followed so tests can see the 302 and read the next page
            // themselves.
            iConnection.setInstanceFollowRedirects(false);
            if (iCookie != null) {
                iConnection.setRequestProperty("Cookie", iCookie);
            }
            for (java.util.Map.Entry<String, String> lHeader : iHeaders.entrySet()) {
                iConnection.setRequestProperty(lHeader.getKey(), lHeader.getValue());
            }
            if (body != null) {
                iConnection.setDoOutput(true);
                iConnection.setRequestProperty("Content-Type", contentType);
                try (OutputStream lOut = iConnection.getOutputStream()) {
                    lOut.write(body);
                }
            }
            iStatus = iConnection.getResponseCode();
            String lSetCookie = iConnection.getHeaderField("Set-Cookie");
            if (lSetCookie != null) {
                // Keeps only the text before the first semicolon, for example JSESSIONID=abc from
                // JSESSIONID=abc; Path=/chy.
                iCookie = lSetCookie.split(";")[0];
            }
            // Error replies are read from the error stream, which can be null; the body is then
            // empty.
            InputStream lIn = iStatus >= 400 ? iConnection.getErrorStream() : iConnection.getInputStream();
            ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
            if (lIn != null) {
                lIn.transferTo(lBytes);
            }
            String lType = iConnection.getContentType();
            Matcher lCharset = Pattern.compile("charset=([\\w-]+)").matcher(lType == null ? "" : lType);
            // Decodes with the charset of the Content-Type, or ISO-8859-1 when none is given.
            return lBytes.toString(lCharset.find() ? Charset.forName(lCharset.group(1)) : StandardCharsets.ISO_8859_1);
        }

        /** The signed cntxt of the page's form. */
        String cntxt(String page) {
            // Expects the value attribute right before the name attribute, in that order.
            Matcher lMatcher = Pattern.compile("value=\"([^\"]*)\" name=\"cntxt\"").matcher(page);
            assertTrue(page, lMatcher.find());
            return lMatcher.group(1);
        }

        String header(String name) {
            // A header of the last response, or null if it is absent.
            return iConnection.getHeaderField(name);
        }
    }
}

/*
 * Performs one HTTP GET per instance and leaves the outcome in fields for the caller: ok flag,
 * status, content string or stream, and session ID. Each constructor builds its URL from
 * configuration properties, sends the request and checks the returned content type against the
 * expected one. Every instance creates its own HttpClient, so no cookies carry over and the
 * session ID comes only from that one response. The string and stream constructors use the DD.*
 * properties and the dd.act path, while the file constructor reads the Cheyenne.* properties and
 * the cheyenne path. Steps are logged at info level with the password masked, and RenderFO renders
 * string content to PDF through FOP.
 */
package nl.evlavel.cheyenne.daemon.utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class DDServerContent {
  private static final long serialVersionUID = 1L;

  public final static String SOURCECODE_VERSION = "$Revision: 1.4 $";


  private static Logger            log4j            = Log4jUtil.createLogger();
  /**
   * JSESSIONID value from this instance's own client, set right after the request; stays null when
   * the server sets no such cookie.
   */
  public String                    iSessionID;
  /**
   * Non-null only when streaming was asked for and the type matched; the finally block then leaves
   * the connection open for the caller's reads.
   */
  private InputStream              iContentStream   = null;
  private String                   iContent;
  private String                   iStatus;
  private boolean                  iOk;

  public DDServerContent(String pRequest, String pExpectedContentType) {
    this(pRequest, pExpectedContentType, true);
  }

  /**
   * With pReadContent true the body is read into the content string. With false it is exposed
   * through getContentStream() and the content stays empty.
   */
  public DDServerContent(String pRequest, String pExpectedContentType,
      boolean pReadContent) {
    log4j.info("DDServerContent constructor called with: " + "request=["
            + pRequest + "], ExpectedContentType=[" + pExpectedContentType
            + ']');

    // A fresh client for each instance, so its cookie state starts empty every time.
    HttpClient lClient = new HttpClient();

    String lHost = ConfigurationProperties.get().get("DD.host");
    String lPort = ConfigurationProperties.get().get("DD.port");
    String lContext = ConfigurationProperties.get().get("DD.context");
    String lUser = ConfigurationProperties.get().get("DD.username");
    String lPassword = ConfigurationProperties.get().get("DD.password");

    String lResponse = "";
    String lRequest = ("http://" + lHost + ":" + lPort + "/" + lContext + "/dd.act?" + pRequest);
    log4j.info("- URL=" + lRequest);

    if (lUser != null && lPassword != null) {
      lRequest += "&_username=" + lUser
          + "&_passwd=" + lPassword;
    }
    // the password is masked so it does not end up in the log
    log4j.info("- URL=" + lRequest.replace("&_passwd=" + lPassword, "&_passwd=****"));

    // When no credentials were appended, the masking replace above finds nothing and the URL is
    // logged unchanged.
    GetMethod get = new GetMethod(lRequest);

    try {
    lClient.executeMethod(get);
    log4j.info("- connection opened");
    // String form of the header, or "null" when it is absent. It is matched below as a substring,
    // so parameters after the media type still match.
    String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
    // Read after the request so that any cookie the server has just set is picked up.
    setSessionID(lClient);
  log4j.info("- returned contenttype= " + lContentType);
  // On a mismatch the body is never read and the content ends up null.
  if (lContentType.indexOf(pExpectedContentType) == -1) {
    lResponse = null;
    setOk(false);
    setStatus("Invalid Content");
    log4j.error("Invalid content, got type: " + lContentType + ", expected: " + pExpectedContentType);
  } else {
    if (pReadContent) {
      lResponse = get.getResponseBodyAsString();
      log4j.info("- body consumed as String");
    } else {
      iContentStream = get.getResponseBodyAsStream();
      log4j.info("- body returned as stream");
    }
    setOk(true);
  }
      } catch (HttpException e) {
        // A failure leaves ok false and the exception message as the status, and the content
        // becomes the empty string set at the start.
        log4j.error(e);
        setOk(false);
        setStatus(e.getMessage());
      } catch (IOException e) {
        log4j.error(e);
        setOk(false);
        setStatus(e.getMessage());
      } finally {
        // Runs on every path, but for a body handed on as a stream: that stream releases the
        // connection when it is read to its end or closed.
        if (iContentStream == null) {
          get.releaseConnection();
          log4j.info("- connection released");
        }
      }

    // Stores null after a type mismatch, "" after a failure, and the body text on success.
    setContent(lResponse);
    log4j.info("DDServerContent constructor returns");
  }

  /**
   * Copies a matching body into dest through a 1024-byte buffer, using the Cheyenne.* properties
   * and the cheyenne path. On a mismatch the body is kept as content and dest is not opened. On
   * success the content stays null. A null dest throws at the log call, before any request is
   * sent.
   */
  public DDServerContent(String pRequest, String pExpectedContentType, File dest) {
    log4j.info("DDServerContent constructor content called with: " + "request=["
            + pRequest + "], ExpectedContentType=[" + pExpectedContentType
            + "], file=[" + dest.getAbsolutePath() + "]");

    HttpClient lClient = new HttpClient();

    String lHost = ConfigurationProperties.get().get("Cheyenne.host");
    String lPort = ConfigurationProperties.get().get("Cheyenne.port");
    String lContext = ConfigurationProperties.get().get("Cheyenne.context");
    String lUser = ConfigurationProperties.get().get("Cheyenne.username");
    String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

    String lResponse = "";
    String lRequest = ("http://" + lHost + ":" + lPort + "/" + lContext + "/cheyenne?" + pRequest);

    if (lUser != null && lPassword != null) {
      lRequest += "&_username=" + lUser
          + "&_passwd=" + lPassword;
    }
    // the password is masked so it does not end up in the log
    log4j.info("- URL=" + lRequest.replace("&_passwd=" + lPassword, "&_passwd=****"));

    GetMethod get = new GetMethod(lRequest);

   try {
    lClient.executeMethod(get);
    log4j.info("- connection opened");
    String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
    setSessionID(lClient);
    if (log4j.isInfoEnabled()) {
      log4j.info("Got contenttype: " + lContentType);
    }
    if (lContentType.indexOf(pExpectedContentType) == -1) {
      lResponse = null;
      setOk(false);
      setStatus("Invalid Content");
      iContent = get.getResponseBodyAsString();
      log4j.error("Invalid content, got type: " + lContentType + ", expected: " + pExpectedContentType);
    }
    else {
    // If dest cannot be opened, a FileNotFoundException is thrown; that path sets ok false but
    // leaves the status unset.
    FileOutputStream file_out = new FileOutputStream(dest);
    DataOutputStream data_out = new DataOutputStream(file_out);

    byte[] b = new byte[1024];

    int len;
    InputStream in = get.getResponseBodyAsStream();

    // The body stream and the file are closed even when a read or write fails; DataOutputStream
    // adds no buffer, so nothing is left unwritten.
    try {
      while ((len = in.read(b)) != -1) {
        data_out.write(b, 0, len);
      }
    } finally {
      in.close();
      file_out.close();
    }
    log4j.info("- body consumed to file");
    setOk(true);
  } } catch (FileNotFoundException e) {
    log4j.error(e);
    setOk(false);
  } catch (HttpException e) {
    log4j.error(e);
    setOk(false);
    setStatus(e.getMessage());
  } catch (IOException e) {
    log4j.error(e);
    setOk(false);
    setStatus(e.getMessage());
  } finally {
    // The connection is always released here, because the body has either been fully copied or was
    // never read.
    get.releaseConnection();
    log4j.info("- connection released");
  }
  log4j.info("DDServerContent constructor returns");
  }

  /**
   * Feeds the string content through an identity transformer into FOP's SAX handler, so the
   * content must be XSL-FO XML. The PDF goes to pTmpFile, which is returned, or null is returned
   * when FOP, the transform or the file I/O fails.
   */
  public File RenderFO(File pTmpFile, Daemon pDaemon) {
    try {

      OutputStream out = new BufferedOutputStream(new FileOutputStream(pTmpFile));

      try {
        Fop fop = pDaemon.getFopFactory().newFop("application/pdf", out);
        TransformerFactory factory = TransformerFactory.newInstance(); // identity transformer
        Transformer transformer = factory.newTransformer();
        Source src = new SAXSource(new InputSource(
            new StringReader(getContent())));
        Result res = new SAXResult(fop.getDefaultHandler());
        transformer.transform(src, res);
      }
      catch (FOPException e) {
        log4j.error(e);
        return null;
      }
      catch (TransformerException e) {
        log4j.error(e);
        return null;
      }
      finally {
        // Closing flushes the buffered PDF bytes to the file; it runs on the failure returns as
        // well.
        out.close();
      }
    }
    catch (IOException e) {
      log4j.error(e);
      return null;
    }
    return pTmpFile;
  }

  public String getContent() {
    return iContent;
  }

  public void setContent(String content) {
    this.iContent = content;
  }

  public String getStatus() {
    return iStatus;
  }

  public void setStatus(String status) {
    this.iStatus = status;
  }

  public boolean isOk() {
    return iOk;
  }

  public void setOk(boolean ok) {
    this.iOk = ok;
  }

  public InputStream getContentStream() {
    return iContentStream;
  }

  /**
   * Takes the client as an argument because instances keep no client field. The last JSESSIONID
   * cookie found wins, and a null client leaves the ID unchanged.
   */
  public void setSessionID(HttpClient client) {
    if (client != null) {
      HttpState state = client.getState();

      Cookie[] lCookies = state.getCookies();
      for (Cookie lCookie : lCookies) {
        if (lCookie.getName().equals("JSESSIONID")) {
          iSessionID = lCookie.getValue();
        }

      }
    }
  }
}

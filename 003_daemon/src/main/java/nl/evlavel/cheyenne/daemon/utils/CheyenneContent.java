/*
 * Fetches one response from a configured HTTP service with a GET and keeps the outcome in fields
 * that callers read afterwards: an ok flag, a status text, the body as a string or a stream, and
 * the session cookie value. The server address, context and optional credentials come from
 * configuration properties and are joined with the caller's query string into one URL. One static
 * HttpClient is created on first use and shared by every instance, so its cookie state, and with
 * it the session ID, carries over between requests. A second constructor writes the body into a
 * file instead, and RenderFO turns string content into a PDF file through FOP.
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

public class CheyenneContent {
  private static final long serialVersionUID = 1L;

  public final static String SOURCECODE_VERSION = "$Revision: 1.4 $";

  private static Logger            log4j            = Log4jUtil.createLogger();
  /**
   * Created by the first constructor call that finds it null and never replaced afterwards, so all
   * instances send through the same client and share its cookies.
   */
  private static HttpClient        client;
  /**
   * Value of the JSESSIONID cookie found in the shared client's state after the last request made
   * by this instance; stays null when no such cookie exists.
   */
  public String                    iSessionID;
  /**
   * Set only when streaming was asked for and the content type matched; a non-null value also
   * tells the finally block to leave the connection open.
   */
  private InputStream              iContentStream   = null;
  private String                   iContent;
  private String                   iStatus;
  private boolean                  iOk;

  public CheyenneContent(String pRequest, String pExpectedContentType) {
    this(pRequest, pExpectedContentType, true);
  }

  /**
   * With pReadContent true the body is read into the content string. With false the body is kept
   * as a stream for getContentStream() and the content stays empty.
   */
  public CheyenneContent(String pRequest, String pExpectedContentType,
      boolean pReadContent) {

    String lHost = ConfigurationProperties.get().get("Cheyenne.host");
    String lPort = ConfigurationProperties.get().get("Cheyenne.port");
    String lContext = ConfigurationProperties.get().get("Cheyenne.context");
    String lUser = ConfigurationProperties.get().get("Cheyenne.username");
    String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

    String lResponse = "";
    String lRequest = ("http://" + lHost + ":" + lPort + "/" + lContext + "/cheyenne?" + pRequest);

    // Credentials are added only when both the user name and the password are configured.
    if (lUser != null && lPassword != null) {
      lRequest += "&_username=" + lUser
          + "&_passwd=" + lPassword;
    }

    GetMethod get = new GetMethod(lRequest);

    if (client == null) {
      client = new HttpClient();
    }
    try {
      client.executeMethod(get);
      // String.valueOf yields the text "null" when the header is missing. The test below is a
      // substring match, so expecting text/xml also accepts text/xml;charset=UTF-8.
      String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
      // Read after the request so that the session ID reflects any cookie the server has just set.
      setSessionID();
      // On a mismatch the body is never read and the content ends up null.
      if (lContentType.indexOf(pExpectedContentType) == -1) {
        lResponse = null;
        setOk(false);
        setStatus("Invalid Content");
      } else {

        if (pReadContent) {
          lResponse = get.getResponseBodyAsString();
        } else {
          iContentStream = get.getResponseBodyAsStream();
        }
        setOk(true);
      }
    } catch (HttpException e) {
      // A failure leaves ok false and the exception message as the status, and the content becomes
      // the empty string set at the start.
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
      }
    }

    // Stores null after a content-type mismatch, "" after a failure, and the body text on success.
    setContent(lResponse);
  }

  /**
   * Sends the same request but copies a matching body into dest through a 1024-byte buffer. On a
   * type mismatch the body is kept as content for diagnosis and dest is not opened. On success the
   * content is never set, so getContent() returns null.
   */
  public CheyenneContent(String pRequest, String pExpectedContentType, File dest) {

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

    GetMethod get = new GetMethod(lRequest);

    if (client == null) {
      client = new HttpClient();
    }
    try {
          client.executeMethod(get);
          String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
          setSessionID();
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
          // If dest cannot be opened, a FileNotFoundException is thrown; that path sets ok false
          // but leaves the status unset.
          FileOutputStream file_out = new FileOutputStream(dest);
          DataOutputStream data_out = new DataOutputStream(file_out);

          byte[] b = new byte[1024];

          int len;
          InputStream in = get.getResponseBodyAsStream();

          // The body stream and the file are closed even when a read or write fails.
          // DataOutputStream adds no buffering, so closing the file stream drops no bytes.
          try {
            while ((len = in.read(b)) != -1) {
              data_out.write(b, 0, len);
            }
          } finally {
            in.close();
            file_out.close();
          }
          setOk(true);
        } 
    } catch (FileNotFoundException e) {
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
      // Unlike the streaming constructor, the connection is always released here, because the body
      // has either been fully copied or was never read.
      get.releaseConnection();
    }
  }

  /**
   * Feeds the string content through an identity transformer into FOP's SAX handler, so the
   * content must be XSL-FO XML. The PDF is written to pTmpFile, which is returned, or null is
   * returned when FOP, the transform or the file I/O fails. The daemon supplies the FopFactory.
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
   * Scans every cookie in the shared client's state. If several are named JSESSIONID the last one
   * wins, and when none is found the earlier value is kept.
   */
  public void setSessionID() {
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

package nl.evlavel.cheyenne.engine.components;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.XMLDataSet;
import nl.zenvaro.util.Dom4jUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads a XML document or writes a XML document. Can also be used
 * to register in-line XML as a dataset.
 *
 * In the case of reading:
 * <xml id="Awarding" uri="file:/...io.xml"/>
 *
 * In the case you are writing:
 * <xml uri="file:/...io.xml" action="write">
 *   <Root/>
 * </xml>
 *
 * In the case of assigning:
 * <xml id="Awarding">
 *   <Root/>
 * </xml>
 */
public class XML extends Component
{
  /**
   * Serializable
   */
  private static final long serialVersionUID = 1L;

 /** The SVN/CVS version. */
  public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";

  /** Log4j logger. */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Constructor.
   */
  public XML()
  {
    construct();
  }

  /**
   * Constructor.
   */
  public XML(Dialog dialog)
  {
    super(dialog);

    construct();
  }

  /**
   * Shared constructor logic.
   */
  private void construct()
  {
    setLog4j(log4j);
  }

  /** The URI to read from or write to */
  private String iUri = null;

  /**
   * @param value the URI to read from or write to
   */
  public void setUri(String value)
  {
    iUri = value;
  }

  /**
   * @return the URI to read from or write to
   */
  public String getUri()
  {
    return iUri;
  }

  /** The action to take */
  private String iAction = null;

  /**
   * @param value the action
   */
  public void setAction(String value)
  {
    // Null throws NullPointerException; the value is lower-cased first, so "READ" and "Write" are
    // accepted.
    value = value.toLowerCase();

    if(!ACTION_READ.equals(value) && !ACTION_WRITE.equals(value))
    {
      throw new IllegalArgumentException("Action is one of: " + ACTION_READ + ", " + ACTION_WRITE);
    }

    iAction = value;
  }

  /**
   * @return action
   */
  public String getAction()
  {
    return iAction;
  }

  /**
   * @return true if write action, otherwise false
   */
  public boolean isWrite()
  {
    return ACTION_WRITE.equals(iAction);
  }

  /**
   * @return true if read action, otherwise false
   */
  public boolean isRead()
  {
    return ACTION_READ.equals(iAction);
  }

  /** Constants */
  public final String ACTION_READ  = "read";
  public final String ACTION_WRITE = "write";

  /**
   * The XML is getting constructed, accept the line
   *
   * @param xml The XML.
   */
  public void append(String xml)
  {
    // Lines are joined with no separator, so content split across lines runs together.
    iStringBuilder.append(xml);

    if(log4j.isDebugEnabled())
    {
      log4j.debug("append: " + xml);
    }
  }

  /** Internal */
  private StringBuilder iStringBuilder = new StringBuilder();

  /**
   * The element is starting
   */
  public void start()
  {
    // Nothing to do
  }

  /**
   * The view is constructed, finish up
   */
  public void finish()
  {
    // Without an action the in-line XML is registered as a dataset.
    if(isRead())
    {
      actionRead();
    }
    else if(isWrite())
    {
      actionWrite();
    }
    else
    {
      actionAssign();
    }
  }

  /**
   * Create a SAX reader that does not resolve external entities
   */
  private static SAXReader createSAXReader()
  {
    SAXReader lSAXReader = new SAXReader();
    try
    {
      // External entities and DTDs are not fetched, whether the XML comes from a URI or is
      // in-line.
      lSAXReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      lSAXReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature is Xerces-specific; a parser that rejects it makes every read and write fail
      // with a RuntimeException.
      lSAXReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXException e)
    {
      throw new RuntimeException(e);
    }
    return lSAXReader;
  }

  /**
   * Process the action read
   */
  private void actionRead()
  {
    if(getId() == null)
    {
      throw new IllegalArgumentException("For read the id parameter is mandatory");
    }
    if(getUri() == null)
    {
      throw new IllegalArgumentException("For read the uri parameter is mandatory");
    }

    try
    {
      // Get the XML
      URL lURL = new URI(getUri()).toURL();
      Document lDocument = createSAXReader().read(lURL);

      XMLDataSet lDataSet = new XMLDataSet(getId(), lDocument);

      // Register the dataset
      getDialog().registerDataSet(lDataSet);
    }
    catch (DocumentException e)
    {
      throw new RuntimeException(e);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException(e);
    }
    catch (MalformedURLException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Process the action write
   */
  private void actionWrite()
  {
    if(getUri() == null)
    {
      throw new IllegalArgumentException("For write the uri parameter is mandatory");
    }

    try
    {
      String lXML = iStringBuilder.toString();

      if(log4j.isDebugEnabled())
      {
        log4j.debug("XML=" + lXML);
      }

      // Parsed before the target is opened, so malformed XML fails without creating or truncating
      // the file. The text is read as characters, so no charset is involved.
      Document lDocument = createSAXReader().read(new StringReader(lXML));

      OutputStream lOutputStream = null;

      if(getUri().startsWith("file:"))
      {
        String lFilename = getUri().substring("file:".length());

        // Percent escapes are decoded, so "file:/tmp/my%20io.xml" writes "/tmp/my io.xml"; a plus
        // sign stays a plus sign.
        lFilename = URLDecoder.decode(lFilename.replace("+", "%2B"), "UTF-8");

        File lFile = new File(lFilename);

        // An existing file is overwritten.
        lOutputStream = new FileOutputStream(lFile);
      }
      else
      {
        URI lURI = new URI(getUri());
        URLConnection lURLConnection = lURI.toURL().openConnection();

        // Required before getOutputStream, which otherwise throws for a connection not opened for
        // output.
        lURLConnection.setDoOutput(true);

        lOutputStream = lURLConnection.getOutputStream();
      }

      try
      {
        Dom4jUtil.write(lDocument, lOutputStream, "UTF-8");
      }
      finally
      {
        lOutputStream.close();
      }
    }
    catch (DocumentException e)
    {
      throw new RuntimeException(e);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException(e);
    }
    catch (MalformedURLException e)
    {
      throw new RuntimeException(e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }


  /**
   * Process the assignment of in-line XML as a dataset
   */
  private void actionAssign()
  {
    if(getId() == null)
    {
      throw new IllegalArgumentException("For assign the id parameter is mandatory");
    }

    try
    {
      String lXML = iStringBuilder.toString();

      if(log4j.isDebugEnabled())
      {
        log4j.debug("XML=" + lXML);
      }

      // Read as characters; malformed in-line XML ends in a RuntimeException wrapping the
      // DocumentException.
      Document lDocument = createSAXReader().read(new StringReader(lXML));

      XMLDataSet lDataSet = new XMLDataSet(getId(), lDocument);

      // Register the dataset
      getDialog().registerDataSet(lDataSet);
    }
    catch (DocumentException e)
    {
      throw new RuntimeException(e);
    }
  }
}

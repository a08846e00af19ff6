package nl.evlavel.cheyenne.engine.components;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.JbpmUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Starts a workflow instance: either a persisted jBPM process definition that
 * matches `name` and optionally `version` (long running), or an in-memory
 * process loaded from `url` or from in-line content. The resulting identifier
 * is assigned to `as` in `scope`.
 */
public class WFStart extends Component
{
  /**
   * Serializable
   */
  private static final long serialVersionUID = 1L;

 /** The SVN/CVS version. */
  public static final String SOURCECODE_VERSION = "$Revision: 1.12 $";

  /** Log4j logger. */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Constructor.
   */
  public WFStart()
  {
    construct();
  }

  /**
   * Constructor.
   */
  public WFStart(Dialog dialog)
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

  /**
   * @return the name
   */
  public String getName()
  {
    return iName;
  }

  /**
   * @param value the name to set
   */
  public void setName(String value)
  {
    iName = value;
  }

  private String iName = null;

  /**
   * @return the version
   */
  public String getVersion()
  {
    return iVersion;
  }

  /**
   * @param value the version to set
   */
  public void setVersion(String value)
  {
    iVersion = value;
  }

  private String iVersion = null;

  /**
   * @return the as
   */
  public String getAs()
  {
    return iAs;
  }

  /**
   * @param value the as to set
   */
  public void setAs(String value)
  {
    iAs = value;
  }

  private String iAs = null;

  /**
   * @return the scope
   */
  public String getScope()
  {
    return iScope;
  }

  /**
   * @param value the scope to set
   */
  public void setScope(String value)
  {
    iScope = value;
  }

  private String iScope = "request";

  /**
   * @return the url
   */
  public String getUrl()
  {
    return iUrl;
  }

  /**
   * @param value the url to set
   */
  public void setUrl(String value)
  {
    iUrl = value;
  }

  private String iUrl = null;

  /** In-line process definition XML */
  private StringBuilder iInLineProcessDefinitionXMLStringBuilder = new StringBuilder();

  /** Name of the persist context variable */
  public static final String CONTEXT_VARIABLE_PERSIST = "chy.persist";

  /** Prefix of the process id */
  public static final String PROCESSID_PREFIX = "WFStart";

  /**
   * The XML is getting constructed, accept the line
   *
   * @param xml The XML.
   */
  public void append(String xml)
  {
    // Each line gets a trailing space and newline so lines do not run together; any append, even
    // of an empty string, makes the in-line content non-empty.
    iInLineProcessDefinitionXMLStringBuilder.append(xml + " \n");
  }

  /**
   * The view is constructed, finish up
   */
  public void finish()
  {
    String lInLineProcessDefinitionXML = iInLineProcessDefinitionXMLStringBuilder.toString();

    // Passes unless both a long-running part (name or version) and an in-memory part (url or
    // in-line) are given.
    if(
        (getName() == null && getVersion() == null)
        ||
        (getUrl() == null && lInLineProcessDefinitionXML.length() <= 0)
      )
    {
      // A version alone would otherwise fall through to the in-memory start and be ignored.
      if(getName() == null && getVersion() != null)
      {
        throw new IllegalStateException("Cannot have version without a name");
      }

      // With both set, the url content would replace the in-line XML in startInMemory.
      if(getUrl() != null && lInLineProcessDefinitionXML.length() > 0)
      {
        throw new IllegalStateException("Cannot have both url and in-line");
      }

      boolean lLongRunning = (getName() != null);
      String lProcessInstanceId = null;

      if(lLongRunning)
      {
        lProcessInstanceId = startLongRunning();
      }
      else
      {
        lProcessInstanceId = startInMemory();
      }

      Assign.quickAssign(getDialog(), getScope(), getAs(), lProcessInstanceId);
    }
    else
    {
      throw new IllegalStateException("Cannot have both name or version (long running) and url or in-line (in-memory) specified");
    }
  }

  /**
   * Start a long-running process instance (persisted)
   *
   * @return Identifier starting with LR:
   */
  private String startLongRunning()
  {
    JbpmContext lJbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
    try
    {
      // Get the GraphSession
      GraphSession lGraphSession = lJbpmContext.getGraphSession();

      // Find the process definition
      if(log4j.isDebugEnabled())
      {
        log4j.debug("Starting " + getName() + " / " + getVersion());
      }

      // Without a version the latest deployed definition is used; a non-numeric version throws
      // NumberFormatException.
      ProcessDefinition lProcessDefinition = (getVersion() == null) ? lGraphSession.findLatestProcessDefinition(getName()) : lGraphSession.findProcessDefinition(getName(), Integer.parseInt(getVersion()));

      // Create a process instance
      ProcessInstance lProcessInstance = new ProcessInstance(lProcessDefinition);
      if(log4j.isDebugEnabled())
      {
        log4j.debug("Started as " + lProcessInstance.getId());
      }

      if(log4j.isDebugEnabled())
      {
        log4j.debug("Persisting " + lProcessInstance.getId());
      }
      // Must come before building the identifier, since the token is later reloaded by its id
      // through a fresh context.
      lJbpmContext.save(lProcessInstance);

      // Provide the identifier
      return "LR:" + getScope() + ":" + lProcessInstance.getId() + ":" + lProcessInstance.getRootToken().getId();
    }
    finally
    {
      // Closed in finally so the context is released even if the definition lookup or the save
      // throws.
      lJbpmContext.close();
    }
  }

  /**
   * Start an in-memory process instance
   *
   * @return Identifier starting with IM:
   */
  private String startInMemory()
  {
    try
    {
      String lXML = iInLineProcessDefinitionXMLStringBuilder.toString();

      if(getUrl() != null)
      {
        // A classpath resource relative to the dialog class wins; only if none is found is the
        // text parsed as an absolute URL.
        URL lURL = getDialog().getClass().getResource(getUrl());

        if(lURL == null)
        {
          lURL = new URL(getUrl());
        }

        Object lObject = lURL.getContent();
        if(lObject instanceof String)
        {
          lXML = (String) lObject;
        }
        else if(lObject instanceof InputStream)
        {
          lXML = IOUtil.toString((InputStream) lObject);
          IOUtil.close((InputStream) lObject);
        }
        else
        {
          throw new IllegalArgumentException("Don't know how to handle the content of the URL, URL=" + lURL + ", content=" + lObject);
        }
      }

      ProcessDefinition lProcessDefinition = ProcessDefinition.parseXmlString(lXML);
      ProcessInstance lProcessInstance = new ProcessInstance(lProcessDefinition);

      // The key must match the one runWithCorrectProcessInstance rebuilds from the numeric id
      // part: hash 12345 gives key "WFStart12345". A negative hash code still round-trips through
      // Long.parseLong.
      String lKey = PROCESSID_PREFIX + lProcessInstance.hashCode();

      // Scope names are case-sensitive; anything other than session, request or application
      // throws.
      if("session".equals(getScope()))
      {
        getDialog().getContext().setSession(lKey, lProcessInstance);
      }
      else if("request".equals(getScope()))
      {
        getDialog().getContext().setRequest(lKey, lProcessInstance);
      }
      else if("application".equals(getScope()))
      {
        getDialog().getContext().setApplication(lKey, lProcessInstance);
      }
      else
      {
        throw new RuntimeException("Scope not supported: " + getScope());
      }

      // Uses the same hashCode as the key above; changing one without the other breaks the lookup.
      return "IM:" + getScope() + ":" + lProcessInstance.hashCode()+ ":" + lProcessInstance.getRootToken().getId();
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
   * See whether the passed id indicates a long-running process
   *
   * @param id The id to check
   * @return true if long-running, otherwise false
   */
  public static boolean determineIfLongRunning(String id)
  {
    return id.startsWith("LR:");
  }

  /**
   * Extract the scope of the identifier
   *
   * @param id The id to determine the scope from
   * @return The scope
   */
  public static String determineScopeId(String id)
  {
    // Identifiers have the form prefix:scope:processId:tokenId, so scope names must not contain a
    // colon.
    String[] lIdParts = StringUtil.tokenizeDelimitedToArray(id, ":");
    return lIdParts[1];
  }

  /**
   * Extract the process id of the identifier
   *
   * @param id The id to check
   * @return The process id
   */
  public static long determineProcessId(String id)
  {
    String[] lIdParts = StringUtil.tokenizeDelimitedToArray(id, ":");
    return Long.parseLong(lIdParts[2]);
  }

  /**
   * Extract the token id of the identifier
   *
   * @param id The id to check
   * @return The token id
   */
  public static long determineTokenId(String id)
  {
    String[] lIdParts = StringUtil.tokenizeDelimitedToArray(id, ":");
    return Long.parseLong(lIdParts[3]);
  }

  /**
   * Run a Runnable.run(Token, ProcessInstance) with the token and process instance the
   * identifier refers to. In-memory instances are taken from their scope, long-running
   * instances are loaded through a jBPM context.
   *
   * @param dialog           The dialog
   * @param id               The identifier
   * @param runnable         The runnable
   */
  public static void runWithCorrectProcessInstance(Dialog dialog, String id, RunnableWithCorrectProcessInstance runnable)
  {
    // All parts are parsed up front, so a malformed id fails before any lookup, even for
    // long-running ids whose scope and process id go unused.
    String[] lIdParts = StringUtil.tokenizeDelimitedToArray(id, ":");
    String lScope = lIdParts[1];
    long lProcessId = Long.parseLong(lIdParts[2]);
    long lTokenId = Long.parseLong(lIdParts[3]);

    if(!determineIfLongRunning(id))
    {
      // In-memory process instance, stored in a scope
      ProcessInstance lProcessInstance = null;
      String lKey = PROCESSID_PREFIX + lProcessId;

      if("session".equals(lScope))
      {
        lProcessInstance = (ProcessInstance) dialog.getContext().getSession(lKey);
      }
      else if("request".equals(lScope))
      {
        lProcessInstance = (ProcessInstance) dialog.getContext().getRequest(lKey);
      }
      else if("application".equals(lScope))
      {
        lProcessInstance = (ProcessInstance) dialog.getContext().getApplication(lKey);
      }
      else
      {
        throw new RuntimeException("Scope not supported: " + lScope);
      }

      // Find the correct token and hand it to our runnable
      List<Token> lTokens = JbpmUtil.collectAllTokens(lProcessInstance);
      // Child tokens are searched too; if no token id matches, the runnable is not run and nothing
      // is reported.
      for(Token lToken : lTokens)
      {
        if(lToken.getId() == lTokenId)
        {
          runnable.run(lToken, lProcessInstance);
          break;
        }
      }
    }
    else
    {
      // Long-running process instance, persisted by jBPM
      JbpmContext lJbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
      try
      {
        if(log4j.isDebugEnabled())
        {
          log4j.debug("Finding " + lTokenId);
        }

        // Only the token id matters here; the process instance is taken from the loaded token.
        Token lToken = lJbpmContext.getToken(lTokenId);

        if(log4j.isDebugEnabled())
        {
          log4j.debug("Found " + lToken.getId());
        }

        ProcessInstance lProcessInstance = lToken.getProcessInstance();

        // Runs before the context is closed in finally, so changes made by the runnable happen
        // within this context.
        runnable.run(lToken, lProcessInstance);
      }
      finally
      {
        lJbpmContext.close();
      }
    }
  }

  /**
   * Replace the token id part (after the last colon) of a workflow id.
   *
   * @param wfid The id
   * @param tokenId The token id
   * @return The id with the given token id
   */
  public static String makeSureTokenHasPrefix(String wfid, long tokenId)
  {
    // Example: "LR:request:42:43" with 57 gives "LR:request:42:57"; without any colon only the
    // token id remains.
    return wfid.substring(0, wfid.lastIndexOf(":") + 1) + tokenId;
  }

  /**
   * Callback receiving the token and process instance of a workflow id
   */
  public interface RunnableWithCorrectProcessInstance
  {
    /**
     * Run
     *
     * @param aToken           The token
     * @param aProcessInstance The process instance
     */
    public void run(Token aToken, ProcessInstance aProcessInstance);
  }
}

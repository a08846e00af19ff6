/*
 * Ends the workflow named by the wf attribute: WFStart.runWithCorrectProcessInstance resolves the
 * token and process instance and calls back into finishIt. When WFStart treats the id as
 * long-running, the process instance is deleted through the graph session of a newly created jBPM
 * context. Otherwise the entry keyed by PROCESSID_PREFIX plus the process id is set to null in the
 * scope encoded in the id. Only session, request and application scopes are handled, and any other
 * scope raises a RuntimeException.
 */
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Remove is the possibility to kill a workflow.<br/>
 * A long running workflow is deleted from the jBPM graph session,
 * otherwise the process instance is removed from the session, request or application scope.
 */
public class WFRemove extends Component
{
  private static final long serialVersionUID = 1;
  public final static String SOURCECODE_VERSION = "$Revision: 1.2 $";
  private static Logger log4j = Log4jUtil.createLogger();

  /** Constructor. */
  public WFRemove()
  {
    super();
    this.construct();
  }

  /** Constructor. */
  public WFRemove(final Dialog dialog)
  {
    super(dialog);
    this.construct();
  }

  /** Helper method for constructors. */
  private void construct()
  {
    this.setLog4j(WFRemove.log4j);

  }
  /**
   * Workflow id.
   */
  public String getWf()
  {
    return this.iWf;
  }
  /**
   * Workflow id.
   */
  public void setWf(final String value)
  {
    this.iWf = value;
  }
  /** Reference to wf. */
  private String iWf = null;

  @Override public void finish()
  {
    WFStart.runWithCorrectProcessInstance(this.getDialog(), this.getWf(), new WFStart.RunnableWithCorrectProcessInstance()
    {
      @Override
      public void run(final Token token, final ProcessInstance processInstance)
      {
        WFRemove.this.finishIt(token, processInstance);
      }
    });
  }

  private void finishIt(final Token token, final ProcessInstance processInstance)
  {
    if (WFStart.determineIfLongRunning(this.getWf()))
    {
      // A fresh context is created for each removal and closed in finally, even when the delete
      // throws.
      final JbpmContext lJbpmContext = JbpmConfiguration.getInstance().createJbpmContext();

      try
      {
        lJbpmContext.getGraphSession().deleteProcessInstance(processInstance);
      }
      finally
      {
        lJbpmContext.close();
      }
    }
    else
    {
      final String lScope = WFStart.determineScopeId(this.getWf());
      final long lProcessId = WFStart.determineProcessId(this.getWf());
      // Key under which the process instance is kept in the scope, for example PROCESSID_PREFIX
      // followed by "42" for process id 42.
      final String lKey = WFStart.PROCESSID_PREFIX + lProcessId;

      if ("session".equals(lScope))
      {
        // Setting the key to null clears the stored instance from the chosen scope.
        this.getDialog().getContext().setSession(lKey, null);
      }
      else if ("request".equals(lScope))
      {
        this.getDialog().getContext().setRequest(lKey, null);
      }
      else if ("application".equals(lScope))
      {
        this.getDialog().getContext().setApplication(lKey, null);
      }
      else
      {
        // Any scope other than session, request or application ends the removal with this
        // exception.
        throw new RuntimeException("Scope not supported: " + lScope);
      }
    }
  }
}

package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Next is the possibility to signal the token of a workflow, moving it to the next node.
 */
public class WFNext extends Component
{
  private static final long serialVersionUID = 1;
  public final static String SOURCECODE_VERSION = "$Revision: 1.4 $";
  private static Logger log4j = Log4jUtil.createLogger();

  /** Constructor. */
  public WFNext()
  {
    super();
    this.construct();
  }

  /** Constructor. */
  public WFNext(final Dialog dialog)
  {
    super(dialog);
    this.construct();
  }

  /** Helper method for constructors. */
  private void construct()
  {
    this.setLog4j(WFNext.log4j);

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

  @Override
  public void finish()
  {
    // Resolves the process instance and token for the workflow id, then signals inside that
    // callback.
    WFStart.runWithCorrectProcessInstance(this.getDialog(), this.getWf(), new WFStart.RunnableWithCorrectProcessInstance()
    {
      @Override
      public void run(final Token token, final ProcessInstance processInstance)
      {
        WFNext.this.finishIt(token, processInstance);
      }
    });
  }

  /**
   * Signal the token.
   */
  private void finishIt(final Token token, final ProcessInstance processInstance)
  {
    // Signalling without a transition name takes the node's default leaving transition.
    token.signal();
  }
}

package nl.evlavel.cheyenne.engine.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.JbpmUtil;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Get is the possibility to receive variable values from a workflow.<br/>
 * The values are registered as a dataset.
 */
public class WFGet extends Component
{
  private static final long serialVersionUID = 1;
  public final static String SOURCECODE_VERSION = "$Revision: 1.14 $";
  private static Logger log4j = Log4jUtil.createLogger();

  /** Constructor. */
  public WFGet()
  {
    super();
    this.construct();
  }

  /** Constructor. */
  public WFGet(final Dialog dialog)
  {
    super(dialog);
    this.construct();
  }

  /** Helper method for constructors. */
  private void construct()
  {
    this.setLog4j(WFGet.log4j);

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
  /**
   * Define a var
   */
  public String getVar()
  {
    return this.iVar;
  }
  /**
   * Define a var
   */
  public void setVar(final String value)
  {
    this.iVar = value;
  }
  /** Reference to var. */
  private String iVar = null;
  /**
   * Store the values from this array in variables with the corresponding names in the As array
   */
  public String getAs()
  {
    return this.iAs;
  }
  /**
   * Store the values from this array in variables with the corresponding names in the As array
   */
  public void setAs(final String value)
  {
    this.iAs = value;
  }
  /** Reference to as. */
  private String iAs = null;

  /**
   * @return the local
   */
  public Boolean getLocal()
  {
    return this.iLocal;
  }

  /**
   * @param value the local to set
   */
  public void setLocal(final boolean value)
  {
    this.iLocal = value;
  }
  private Boolean iLocal = null;

  /**
   * @return the scope
   */
  public String getScope()
  {
    return this.iScope;
  }

  /**
   * @param value the scope to set
   */
  public void setScope(final String value)
  {
    this.iScope = value;
  }

  /** Reference to scope. */
  private String iScope = "request";

  @Override
  public void finish()
  {
    WFStart.runWithCorrectProcessInstance(this.getDialog(), this.getWf(), new WFStart.RunnableWithCorrectProcessInstance()
    {
      @Override
      public void run(final Token token, final ProcessInstance processInstance)
      {
        WFGet.this.finishIt(token, processInstance);
      }
    });
  }

  /**
   * Collect the variable values and register them as a dataset.
   */
  private void finishIt(final Token token, final ProcessInstance processInstance)
  {
    final Map<String, List<Object>> lDatasetValues = new HashMap<String, List<Object>>();

    // var is a comma-separated list of variable names, trimmed.
    final String[] lVars = StringUtil.tokenizeDelimitedToArray(this.getVar(), ",");

    for (int i = 0; i < lVars.length; i++)
    {
      lVars[i] = lVars[i].trim();
    }

    // As names pair with vars by position, and vars without an As name keep their own name.
    // Example: var "a,b,c", as "x" gives x, b, c. More As names than vars throws.
    final String[] lAsVars = new String[lVars.length];
    final String[] lAsNames = StringUtil.tokenizeDelimitedToArray(this.getAs(), ",");

    for (int i = 0; i < lAsNames.length; i++)
    {
      lAsVars[i] = lAsNames[i].trim();
    }

    for (int i = lAsNames.length; i < lVars.length; i++)
    {
      lAsVars[i] = lVars[i];
    }

    for (int i = 0; i < lAsVars.length; i++)
    {
      // Duplicate As names end up sharing one list, so their values merge into one column.
      lDatasetValues.put(lAsVars[i], new ArrayList<Object>());
    }

    // With local unset, each var gets one value per active token, so every column has one row per
    // active token.
    if (this.getLocal() == null)
    {
      for (final Token lActiveToken : JbpmUtil.collectAllActiveTokens(processInstance))
      {
        for (int i = 0; i < lVars.length; i++)
        {
          // The pseudo variable wfid yields the token id with the workflow prefix instead of a
          // variable value.
          if ("wfid".equalsIgnoreCase(lVars[i]))
          {
            lDatasetValues.get(lAsVars[i]).add(WFStart.makeSureTokenHasPrefix(this.getWf(), lActiveToken.getId()));
          }
          else
          {
            lDatasetValues.get(lAsVars[i]).add(processInstance.getContextInstance().getVariableLocally(lVars[i], lActiveToken));
          }
        }
      }
    }
    else if (this.getLocal())
    {
      // With local true, only the first var is read, locally on the given token.
      if ("wfid".equalsIgnoreCase(lVars[0]))
      {
        lDatasetValues.get(lAsVars[0]).add(WFStart.makeSureTokenHasPrefix(this.getWf(), token.getId()));
      }
      else
      {
        lDatasetValues.get(lAsVars[0]).add(processInstance.getContextInstance().getVariableLocally(lVars[0], token));
      }
    }
    else
    {
      // With local false, only the first var is read, through the process-wide context lookup.
      if ("wfid".equalsIgnoreCase(lVars[0]))
      {
        lDatasetValues.get(lAsVars[0]).add(WFStart.makeSureTokenHasPrefix(this.getWf(), token.getId()));
      }
      else
      {
        lDatasetValues.get(lAsVars[0]).add(processInstance.getContextInstance().getVariable(lVars[0]));
      }
    }

    final SQLDataSet lDataSet = new SQLDataSet();
    lDataSet.initialize(lDatasetValues);
    lDataSet.setId(this.getId());
    // Scope defaults to "request".
    lDataSet.setScope(this.getScope());
    this.getDialog().registerDataSet(lDataSet);
  }
}

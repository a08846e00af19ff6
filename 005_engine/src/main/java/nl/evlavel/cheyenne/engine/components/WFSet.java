package nl.evlavel.cheyenne.engine.components;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Sets a variable on a workflow process instance, optionally local to its token.
 */
public class WFSet extends Component
{
  /**
   * Serializable
   */
  private static final long serialVersionUID = 1L;

 /** The SVN/CVS version. */
  public static final String SOURCECODE_VERSION = "$Revision: 1.10 $";

  /** Log4j logger. */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Constructor.
   */
  public WFSet()
  {
    construct();
  }

  /**
   * Constructor.
   */
  public WFSet(Dialog dialog)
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
   * @return the wf
   */
  public String getWf()
  {
    return iWf;
  }

  /**
   * @param value the wf to set
   */
  public void setWf(String value)
  {
    iWf = value;
  }

  private String iWf = null;

  /**
   * @return the var
   */
  public String getVar()
  {
    return iVar;
  }

  /**
   * @param value the var to set
   */
  public void setVar(String value)
  {
    iVar = value;
  }

  private String iVar = null;

  /**
   * @return the local
   */
  public boolean getLocal()
  {
    return iLocal;
  }

  /**
   * @param value the local to set
   */
  public void setLocal(boolean value)
  {
    iLocal = value;
  }

  private boolean iLocal = false;

  /**
   * @return the value
   */
  public String getValue()
  {
    return iValue;
  }

  /**
   * @param value the value to set
   */
  public void setValue(String value)
  {
    iValue  = value;
  }

  private String iValue = null;

  /**
   * @return the type
   */
  public String getType()
  {
    return iType;
  }

  /**
   * @param value the type to set
   */
  public void setType(String value)
  {
    // Matching is case-insensitive through the upper-cased lookup, but the value is kept as given;
    // a null value throws NullPointerException here.
    if(!cTypes.contains(value.toUpperCase()))
    {
      throw new IllegalArgumentException("Allowed types: " + cTypes);
    }

    iType = value;
  }

  /**
   * The default bypasses setType, so finishIt matches it ignoring case, like any value that is
   * set.
   */
  private String iType = "String";

  /** Allowed types **/
  public static List<String> cTypes = Arrays.asList(new String[] {"STRING", "INTEGER", "INT", "DECIMAL", "DEC"});

  /**
   * The view is constructed, finish up
   */
  public void finish()
  {
    WFStart.runWithCorrectProcessInstance
    (
      getDialog()
    , getWf()
    , new WFStart.RunnableWithCorrectProcessInstance(){public void run(Token token, ProcessInstance processInstance){finishIt(token, processInstance);}}
    );
  }

  /**
   * See {@link #finish()}
   * @param token           The token we can depend on
   * @param processInstance The process instance
   */
  private void finishIt(Token token, ProcessInstance processInstance)
  {
    ContextInstance lContextInstance = processInstance.getContextInstance();
    String lValueString = getValue();
    Object lValue = null;

    // Types compare ignoring case, so "integer", "INT" and "Int" all select BigInteger.
    if("String".equalsIgnoreCase(getType()))
    {
      lValue = lValueString;
    }
    else if("Integer".equalsIgnoreCase(getType()) || "Int".equalsIgnoreCase(getType()))
    {
      // Throws NumberFormatException for a fraction such as "12.5" or for any non-numeric text.
      lValue = new BigInteger(lValueString);
    }
    else if("Decimal".equalsIgnoreCase(getType()) || "Dec".equalsIgnoreCase(getType()))
    {
      // BigDecimal keeps the written scale, so "12.50" is stored with scale 2.
      lValue = new BigDecimal(lValueString);
    }
    else
    {
      // Only reached if iType holds a value outside cTypes, which setType rejects.
      throw new IllegalStateException("Unrecognized type");
    }

    if(log4j.isDebugEnabled())
    {
      log4j.debug("Set variable:" + getVar() + " = " + getValue());
    }

    if(getLocal())
    {
      lContextInstance.setVariableLocally(getVar(), lValue, token);
    }
    else
    {
      // Without a token the variable goes on the root token of the process instance, not on the
      // token the id refers to.
      lContextInstance.setVariableLocally(getVar(), lValue); 
    }
  }
}

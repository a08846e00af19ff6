/*
 * Runs SQL text built up through append against a named JDBC connection, binding values to its '?'
 * placeholders in the order the parameters were added. finish borrows the connection, prepares a
 * callable statement, binds IN values and registers OUT types in setParameters, and executes it.
 * It then turns each result set into a dataset registered under this component's id, and reads OUT
 * values back in getParameters. setParameters and getParameters walk the same list with the same
 * 1-based counter, so list position is the placeholder position. On SQLException the SQL, a
 * description of every parameter and a placeholder-substituted copy are wrapped in a
 * CheyenneEngineException, and in every case the statement is closed and the connection returned.
 */
package nl.evlavel.cheyenne.engine.components;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.ConnectionUtil;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * The Sql component allows one to directly execute SQL.<br/>
 * The SQL statement can both contain IN and OUT parameters.<br/>
 * Every result set is registered as a dataset; OUT parameters are stored as assigns or as a dataset.
 */
public class Sql extends Component
  {
  private static final long serialVersionUID = 1;
  public final static String SOURCECODE_VERSION = "$Revision: 1.22.2.4 $";
  private static Logger log4j = Log4jUtil.createLogger();
  /**
   * Separate logger with the ".sql" suffix, used only for the unescaped SQL, so its debug level
   * switches that output on or off apart from the main logger.
   */
  private static Logger log4jSql = Log4jUtil.createLogger(".sql");

  /** Reference to the StringBuilder. */
  private StringBuilder iStringBuilder = new StringBuilder();

  /** Reference to jdbc connection name to use by this component. */
  private String iJdbcConnectionName = null;

  /** Reference to name. */
  private String iName = null;

  /** Reference to storeAs. */
  private String iStoreAs = null;

  /** Reference to parameters. */
  private List<InOutParameter> iParameters = new ArrayList<InOutParameter>();

  /** Constructor. */
  public Sql()
    {
    super();
    this.construct();
    }

  /** Constructor. */
  public Sql(final Dialog dialog)
    {
    super(dialog);
    this.construct();
    }

  /** Helper method for constructors. */
  private void construct()
    {
    this.setLog4j(Sql.log4j);

    }

  /** Properties */
  public void setStringBuilder(final StringBuilder value)
    {
    this.iStringBuilder = value;
    }
  public StringBuilder getStringBuilder()
    {
    return this.iStringBuilder;
    }

  public void setJdbcConnectionName(final String value)
    {
    this.iJdbcConnectionName = value;
    }
  /**
   * Get the JDBC connection name.
   */
  public String getJdbcConnectionName()
    {
    // Falls back to the dialog's default when no name was set; finish resolves the name twice, for
    // the borrow and for the return, and both resolve to the same name while the field is
    // unchanged.
    final String lJdbcConnectionName = (this.iJdbcConnectionName != null) ? this.iJdbcConnectionName : this.getDialog().getDefaultJdbcConnectionName();

    if (Sql.log4j.isDebugEnabled())
      {
      Sql.log4j.debug("Using JdbcConnectionName=" + lJdbcConnectionName);
      }

    return lJdbcConnectionName;
    }

  public void setName(final String value)
    {
    this.iName = value;
    }
  public String getName()
    {
    return this.iName;
    }
  public void setStoreAs(final String value)
    {
    this.iStoreAs = value;
    }
  /**
   * StoreAs for the ResultSet.
   */
  public String getStoreAs()
    {
    return this.iStoreAs;
    }
  public List<InOutParameter> getParameters()
    {
    // Read-only view; the list is changed only through addParameters and clearParameters.
    return Collections.unmodifiableList(this.iParameters);
    }
  /**
   * Add a parameter with the VARCHAR sql type.
   */
  public void addParameters(final Object value, final InOutType type)
    {
    // The SQL type defaults to VARCHAR through the two-argument InOutParameter constructor; for an
    // OUT parameter the value is the name the result is stored under, and getParameters casts it
    // to String.
    this.iParameters.add(new InOutParameter(value, type));

    if (Sql.log4j.isDebugEnabled())
      {
      Sql.log4j.debug("addParameters " + this.iParameters.size() + " = " + value);
      }
    }
  /**
   * Add a parameter, which can both be an IN or an OUT.
   */
  public void addParameters(final Object value, final InOutType type, final SqlOutType sqlType)
    {
    this.iParameters.add(new InOutParameter(value, type, sqlType));

    if (Sql.log4j.isDebugEnabled())
      {
      Sql.log4j.debug("addParameters " + this.iParameters.size() + " = " + value);
      }
    }
  /**
   * Clear all parameters which have been added.
   */
  public void clearParameters()
    {
    this.iParameters.clear();
    }

  /**
   * Method used to add SQL.
   */
  public void append(final String sql)
    {
    // Text is appended as is with no separator, so fragments must carry their own spaces.
    this.getStringBuilder().append(sql);

    if (Sql.log4j.isDebugEnabled())
      {
      Sql.log4j.debug("append: " + sql);
      }
    }

  @Override public void finish()
    {
    Connection lConnection = null;
    CallableStatement lCallableStatement = null;
    ResultSet lResultSet = null;

    try
      {
      lConnection = this.getDialog().borrowJdbcConnection(this.getJdbcConnectionName());

      final String lSql = this.getStringBuilder().toString();

      if (Sql.log4j.isDebugEnabled())
        {
        Sql.log4j.debug("lSql=" + lSql);
        }

      if (Sql.log4jSql.isDebugEnabled())
        {
        // unescapeSql is only computed when this logger has debug enabled, because it rebuilds the
        // whole string.
        Sql.log4jSql.debug("Unescaped Sql: " + this.unescapeSql());
        }

      lCallableStatement = lConnection.prepareCall(lSql);

      // Must run before execute: IN values and OUT registrations have to be in place when the call
      // runs.
      this.setParameters(lCallableStatement);

      if (Sql.log4j.isDebugEnabled())
        {
        Sql.log4j.debug("Executing statement");
        }

      // True when the first result is a result set; false for an update count or no result.
      final boolean lHasResultSet = lCallableStatement.execute();

      if (Sql.log4j.isDebugEnabled())
        {
        Sql.log4j.debug("lHasResultSet=" + lHasResultSet);
        }

      if (lHasResultSet)
        {
        // Each result set becomes an SQLDataSet with this component's id and storeAs; the loop
        // stops when getMoreResults reports that the next result is not a result set.
        do
          {
          lResultSet = lCallableStatement.getResultSet();

          if (lResultSet != null)
            {
            if (Sql.log4j.isDebugEnabled())
              {
              Sql.log4j.debug("Creating dataset " + this.getId());
              }

            final SQLDataSet lDataSet = new SQLDataSet(lResultSet, this.iStoreAs, this.getDialog());
            lDataSet.setId(this.getId());
            this.getDialog().registerDataSet(lDataSet);
            }
          }
        while (lCallableStatement.getMoreResults());
        }

      // OUT values are read only after every result set has been consumed, and this also happens
      // when the call returned no result set.
      this.getParameters(lCallableStatement);
      }
    catch (SQLException e)
      {
      // Builds a message such as "...sql\nParameter 1: IN [java.lang.String] \"abc\"\n" so the
      // failing values show up in the exception.
      String lSql = this.getStringBuilder().toString() + "\n";
      int lCnt = 1;

      for (InOutParameter lParameter : this.iParameters)
        {
        lSql += "Parameter " + (lCnt++) + ": " + lParameter.describe() + "\n";
        }

      throw new CheyenneEngineException(lSql + "\nAttempted to unescape the placeholders:\n" + this.unescapeSql(), e);
      }
    finally
      {
      JdbcUtil.close(lCallableStatement);
      // Runs after success and failure alike, so the borrowed connection goes back under the same
      // resolved name.
      this.getDialog().returnConnection(this.getJdbcConnectionName(), lConnection);
      }
    }

  /**
   * Replace the tokens '?' in the stringbuilder with the description of the parameters, this is done for debugging purposes.
   */
  private String unescapeSql()
    {
    // Each parameter in list order replaces the first '?' still left: strings and formatted
    // calendars are quoted and null becomes "null". For example, "a=? and b=?" with "x" and 5
    // gives "a='x' and b=5"; OUT parameters are substituted with their quoted target name.
    String lSql = this.getStringBuilder().toString();

    for (InOutParameter lParameter : this.iParameters)
      {
      Object lValue = lParameter.iObj;

      if (lValue instanceof String)
        {
        lValue = "'" + lValue + "'";
        }

      if (lValue instanceof Calendar)
        {
        lValue = "'" + CalendarUtil.quickFormatCalendar((Calendar) lValue) + "'";
        }

      lSql = StringUtil.replaceFirst(lSql, "?", lValue == null ? "null" : lValue.toString());
      }

    return lSql;
    }

  /**
   * Set all in parameters and register all out parameters on the statement.
   */
  private void setParameters(final CallableStatement callableStatement) throws SQLException
    {
    if (callableStatement == null)
      {
      throw new IllegalArgumentException("callableStatement is null");
      }

    if (this.iParameters != null)
      {
      int lCnt = 0;

      for (InOutParameter lParameter : this.iParameters)
        {
        // JDBC parameter indices are 1-based, so list position 0 binds placeholder 1.
        final int lParameterIndex = lCnt + 1;

        if (lParameter.getType() == InOutType.IN)
          {
          final Object lParameterObject = JdbcUtil.sanatizeParameter(lParameter.getObject());

          if (Sql.log4j.isDebugEnabled())
            {
            Sql.log4j.debug("Statement parameter " + lParameterIndex + "=" + lParameterObject);
            }

          if (lParameterObject != null)
            {
            if (lParameterObject instanceof String)
              {
              // Load the character set name from the database connection config.
              final String lDbEnc = ConnectionUtil.getCharsetName(this.getDialog().getContext(), this.getJdbcConnectionName());

              try
                {
                callableStatement.setString(lParameterIndex, new String(((String) lParameterObject).getBytes(lDbEnc), lDbEnc));
                }
              catch (UnsupportedEncodingException e)
                {
                Sql.log4j.warn("Error during character set conversion", e);
                callableStatement.setObject(lParameterIndex, lParameterObject);
                }
              }
            else
              {
              callableStatement.setObject(lParameterIndex, lParameterObject);
              }
            }
          else
            {
            // A null value is bound with the SQL type the driver's parameter metadata reports for
            // that index.
            callableStatement.setNull(lParameterIndex, callableStatement.getParameterMetaData().getParameterType(lParameterIndex));
            }
          }
        else
          {
          if (Sql.log4j.isDebugEnabled())
            {
            Sql.log4j.debug("Registering out parameter " + lParameterIndex);
            }

          // INT maps to Types.INTEGER, NUM to Types.NUMERIC, and VARCHAR or any other value to
          // Types.VARCHAR; getParameters reads back with the matching getter.
          switch (lParameter.getSqlType())
            {
            case INT:
              callableStatement.registerOutParameter(lParameterIndex, Types.INTEGER);
              break;
            case NUM:
              callableStatement.registerOutParameter(lParameterIndex, Types.NUMERIC);
              break;
            case VARCHAR:
              callableStatement.registerOutParameter(lParameterIndex, Types.VARCHAR);
              break;
            default:
              callableStatement.registerOutParameter(lParameterIndex, Types.VARCHAR);
              break;
           }
          }

        // Incremented for IN and OUT entries alike so the index keeps matching the placeholder
        // position.
        lCnt++;
        }
      }
    }

  /**
   * Read all out parameters from the statement and store them.
   */
  private void getParameters(final CallableStatement callableStatement) throws SQLException
    {
    if (callableStatement == null)
      {
      throw new IllegalArgumentException("callableStatement is null");
      }

    if (this.iParameters != null)
      {
      int lCnt = 0;

      for (InOutParameter lParameter : this.iParameters)
        {
        final int lParameterIndex = lCnt + 1;

        if (lParameter.getType() == InOutType.OUT)
          {


          String lValue = null;

          switch (lParameter.getSqlType())
            {
            case INT:
              // getInt yields 0 for SQL NULL, so an INT OUT value is stored as "0", while a NUM
              // null stays null through the Objects.toString default.
              lValue = Integer.toString(callableStatement.getInt(lParameterIndex));
              break;
            case NUM:
              lValue = Objects.toString(callableStatement.getBigDecimal(lParameterIndex), null);
              break;
            case VARCHAR:
              lValue = callableStatement.getString(lParameterIndex);
              break;
            default:
              lValue = callableStatement.getString(lParameterIndex);
              break;
            }

          if (Sql.log4j.isDebugEnabled())
            {
            Sql.log4j.debug("Store " + lValue + "in " + lParameter.getObject());
            }

          // In legacy mode the value becomes an assign named by the parameter object; otherwise
          // each OUT parameter registers its own one-assign dataset, all carrying this component's
          // id.
          if (this.getDialog().getLegacyMode())
            {
            this.getDialog().setAssign((String) lParameter.getObject(), lValue);
            }
          else
            {
            final SQLDataSet lDataSet = new SQLDataSet();
            lDataSet.setId(this.getId());
            lDataSet.add(new nl.evlavel.cheyenne.engine.support.Assign((String) lParameter.getObject(), lValue));
            this.getDialog().registerDataSet(lDataSet);
            }
          }

        lCnt++;
        }
      }
    }

  public enum InOutType
    {
    IN,
    OUT
    };

  public enum SqlOutType
    {
    INT,
    NUM,
    VARCHAR
    };
  /**
   * Class which will store the SQL in and out parameters.
   */
  private class InOutParameter
    {

    /**
     * iObj holds the bound value for IN or the target name for OUT; iSqlType only affects OUT
     * handling.
     */
    private InOutType iType;
    private Object iObj;
    private SqlOutType iSqlType;

    public InOutType getType()
      {
      return this.iType;
      }

    public Object getObject()
      {
      return this.iObj;
      }

    public SqlOutType getSqlType()
      {
      return this.iSqlType;
      }

    public InOutParameter(final Object obj, final InOutType type)
      {
      this.iType = type;
      this.iObj = obj;
      this.iSqlType = SqlOutType.VARCHAR;
      }

    public InOutParameter(final Object obj, final InOutType type, final SqlOutType sqlType)
      {
      this.iType = type;
      this.iObj = obj;
      this.iSqlType = sqlType;
      }

    public String describe()
    {
      // Produces "TYPE [class] value", for example IN [java.lang.String] "a\"b" or IN [?] null for
      // a null value; strings are escaped as Java literals and calendars formatted.
      String s =
            this.iType + " "
          + "[" + (this.iObj == null ? "?" : this.iObj.getClass().getName()) + "]" + " ";

      if (this.iObj instanceof Calendar)
        {
        s += CalendarUtil.quickFormatCalendar((Calendar) this.iObj);
        }
      else if (this.iObj instanceof String)
        {
        s += "\"" + StringUtil.escapeJavaLiteral((String) this.iObj) + "\"";
        }
      else
        {
        s += this.iObj;
        }

      return s;
    }
  }
}

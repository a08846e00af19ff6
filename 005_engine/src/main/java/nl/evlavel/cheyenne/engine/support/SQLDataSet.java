package nl.evlavel.cheyenne.engine.support;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Data is stored by column: each upper-cased column name maps to its list of values, and
 * iColumnNames keeps the column order. All name lookups upper-case their argument, so they ignore
 * case.
 */
public class SQLDataSet
    extends DataSet
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Class-version
     */
    public final static String SOURCECODE_VERSION
        = "$Revision: 1.2.2.2 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Constructor of a SQLDataSet
     */
    public SQLDataSet()
    {
        super();
    }


    /**
     * Constructor of a SQLDataSet
     *
     * @param resultSet Value
     */
    public SQLDataSet(ResultSet resultSet)
    {
        super();

        initialize(resultSet, null, null);
    }


    /**
     * Constructor of a SQLDataSet
     *
     * @param resultSet Value
     * @param storeAs   Store the assigns under this function as well.
     */
    public SQLDataSet(ResultSet resultSet, String storeAs, Dialog dialog)
    {
        super();
        setDialog(dialog);

        initialize(resultSet, storeAs, dialog);
    }


    /**
     * Constructor of a SQLDataSet
     *
     * @param values     Value
     * @param columnName columnname.
     */
    public SQLDataSet(String columnName,
        String[] values)
    {
        super();

        initialize(columnName, values);
    }

    /**
     * Constructor of a SQLDataSet
     *
     * @param jdbcData a map of lists with values
     */
    public SQLDataSet(Map<String, List<Object>> jdbcData)
    {
        super();

        initialize(jdbcData);
    }


    /**
     * Returns a list of all the column-names
     *
     * @return List of column names.
     */
    public List<String> getColumnNames()
    {
        return (Collections.unmodifiableList(iColumnNames));
    }

    private List<String> iColumnNames = new ArrayList<String>();
    private Map<String, List<Object>> iData = new HashMap<String, List<Object>>();
    /**
     * -1 means nothing has been loaded yet. Every initialize sets it to 0 or more, and add accepts
     * only -1 or 1.
     */
    private long iRowCnt = -1;

    /**
     * Fills the dataset from a result set
     */
    public void initialize(ResultSet resultSet, String storeAs, Dialog dialog)
    {
        String lColumnName;

        try
        {
            // Clearing first means a second initialize replaces the contents rather than adding to
            // them.
            iColumnNames.clear();
            iData.clear();

            ResultSetMetaData lResultSetMetaData = resultSet.getMetaData();

            for (int i = 1; i <= lResultSetMetaData.getColumnCount(); i++)
            {
                // Upper-casing makes "id" and "ID" the same column, so a query returning both is
                // rejected as a duplicate.
                lColumnName = lResultSetMetaData.getColumnName(i).toUpperCase();

                if (iData.containsKey(lColumnName))
                {
                    throw new CheyenneEngineException(
                            "Duplicate column name in ResultSet: " + lColumnName);
                }
                iColumnNames.add(lColumnName);
                iData.put(lColumnName, new ArrayList<Object>());
            }

            if (log4j.isDebugEnabled())
            {
                log4j.debug("resultSet contains " + iColumnNames.size() + " columns: " + iColumnNames);
            }

            iRowCnt = 0;

            while (resultSet.next())
            {
                for (int i = 0; i < iColumnNames.size(); i++)
                {
                    // JDBC columns are 1-based, so list index i holds column i + 1.
                    List<Object> dataColumn = iData.get(iColumnNames.get(i));

                    dataColumn.add(resultSet.getObject(i + 1));
                }
                // Optionally store the assigns
                if ((storeAs != null) && "assign".equalsIgnoreCase(storeAs) && (lResultSetMetaData
                    .getColumnCount() >= 2))
                {
                    // Runs while the cursor is still on the current row. With storeAs "assign" and
                    // at least two columns, every row also assigns column 1, read as a string, as
                    // the name and column 2 as the value in request scope.
                    nl.evlavel.cheyenne.engine.components.Assign.quickAssign(dialog, SCOPE_REQUEST,
                            resultSet.getString(1), resultSet.getObject(2));
                }
                iRowCnt++;
            }

            if (log4j.isDebugEnabled())
            {
                log4j.debug("resultSet contained " + iRowCnt + " records");
            }
        }
        catch (SQLException e)
        {
            throw new CheyenneEngineException(e);
        }
    }


    /**
     * Fills the dataset with a single column
     */
    public void initialize(String columnName, String[] values)
    {
        iColumnNames.clear();
        iData.clear();

        if (log4j.isDebugEnabled())
        {
            log4j.debug("Initialized dataset with one column '" + columnName + "'");
        }

        iColumnNames.add(columnName.toUpperCase());

        List<Object> lValues = new ArrayList<Object>();

        iData.put(columnName.toUpperCase(), lValues);

        iRowCnt = 0;

        // Each array element becomes one row, so the row count equals values.length. A null array
        // throws NullPointerException.
        for (String lValue : values)
        {
            lValues.add(lValue);
            iRowCnt++;
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("Initialized dataset with " + iRowCnt + " rows");
        }
    }


    /**
     * Fills the dataset from a map of lists
     */
    public void initialize(Map<String, List<Object>> jdbcData)
    {
        iColumnNames.clear();
        iData.clear();

        if (log4j.isDebugEnabled())
        {
            log4j.debug("Initialized dataset from a map-of-lists");
        }

        iRowCnt = 0;

        for (String lColumnName : jdbcData.keySet())
        {
            if (log4j.isDebugEnabled())
            {
                log4j.debug("add ColumnName=" + lColumnName);
            }

            iColumnNames.add(lColumnName.toUpperCase());

            List<Object> lValues = jdbcData.get(lColumnName);

            if (log4j.isDebugEnabled())
            {
                log4j.debug("ColumnName date size = =" + lValues.size());
            }

            // Copied, so later changes to the caller's lists do not change this data set.
            iData.put(lColumnName.toUpperCase(), new ArrayList<Object>(lValues));

            // The row count is the longest list. Shorter columns are not padded, so get on a short
            // column past its own size throws. For example, with lists of 3 and 1 values, the
            // count is 3 but get(2, shortColumn) fails.
            if (iRowCnt < lValues.size())
            {
                iRowCnt = lValues.size();
            }
        }
    }


    /**
     * Adds an assign as a single-row column
     *
     * @param assign
     */
    public void add(Assign assign)
    {
        String lColumnName = assign.getId().toUpperCase();

        if (log4j.isDebugEnabled())
        {
            log4j.debug("Adding assign " + lColumnName);
        }

        // Assigns add one-row columns, so this works only on a fresh data set or one that already
        // has exactly one row. An initialized data set with 0 or 3 rows is refused.
        if ((iRowCnt != -1) && (iRowCnt != 1))
        {
            throw new CheyenneEngineException("RowCnt is not 1");
        }

        if (iData.containsKey(lColumnName))
        {
            throw new CheyenneEngineException("Duplicate column name in DataSet: " + lColumnName);
        }

        iColumnNames.add(lColumnName);

        List<Object> lData = new ArrayList<Object>();

        lData.add(assign.getValue());

        iData.put(lColumnName, lData);

        iRowCnt = 1;
    }


    /**
     * Get the number of records.
     *
     * @result The number of records in this dataset.
     */
    public long getRowCount()
    {
        return (iRowCnt);
    }


    /**
     * Get an objectfrom the dataset.
     *
     * @param rowIdx    The row in the dataset to return.
     * @param fieldname The column in the dataset to return.
     * @result The object at the specified row and column. The object will
     * never be a list. It is possible that the object IS a null, so always check if there are
     * results!
     */
    @Override
    public Object get(int rowIdx, String fieldname)
    {
        List<Object> lValues = iData.get(fieldname.toUpperCase());

        if (lValues == null)
        {
            throw new CheyenneEngineException("Name not found in columns: " + fieldname);
        }

        // The range is checked against this column's own list, which can be shorter than
        // getRowCount after the map initialize.
        if ((rowIdx >= 0) && (rowIdx < lValues.size()))
        {
            Object lObject = lValues.get(rowIdx);

            return (lObject);
        }
        else
        {
            throw new CheyenneEngineException("row index out of range: " + rowIdx + " / "
                + lValues.size());
        }
    }


    /**
     * This method determines if a specific column is contained in the result set.
     *
     * @param id The name of the column.
     * @return Returns true if the column is present in the query results.
     */
    public boolean containsColumnName(String id)
    {
        return (iColumnNames.contains(id.toUpperCase()));
    }


    /**
     * Get a list of objects from the result set.
     *
     * @param fieldname The column in the result set to return.
     * @result The collection of objects in this column. It is possible that the elements in the
     * list are null, so always check on the number of records.
     */
    public List<Object> getColumnValues(String fieldname)
    {
        if (containsColumnName(fieldname))
        {
            // Read-only view of the internal list, not a copy.
            return (Collections.unmodifiableList(iData.get(fieldname.toUpperCase())));
        }
        else
        {
            throw new CheyenneEngineException("Name not found in columns: " + fieldname);
        }
    }


    /**
     * Method merge
     *
     * @param left
     * @param right
     */
    public void merge(SQLDataSet left, SQLDataSet right)
    {
        // Adds the columns of both inputs to this data set without clearing what is already here.
        // If both have a column, the right one's values win. The row count becomes the larger of
        // the two, and shorter columns are padded with nulls. For example, left with 3 rows and
        // right with 1 gives 3 rows, and each right column gets 2 trailing nulls.
        long lRows = 0;
        List<String> leftColumns = null;
        List<String> rightColumns = null;
        List<Object> lValues = null;

        // Calculate the number of records
        if (left.getRowCount() >= right.getRowCount())
        {
            lRows = left.getRowCount();
        }
        else
        {
            lRows = right.getRowCount();
        }

        leftColumns = left.getColumnNames();
        rightColumns = right.getColumnNames();

        // First insert the RIGHT columns.
        for (String lColumnName : rightColumns)
        {
            // Copied so the padding does not change the source data set.
            lValues = new ArrayList<Object>(right.iData.get(lColumnName.toUpperCase()));
            iColumnNames.add(lColumnName.toUpperCase());

            // Pad shorter columns with nulls
            if (lValues.size() < lRows)
            {
                for (int i = lValues.size(); i < lRows; i++)
                {
                    lValues.add(null);
                }
            }
            iData.put(lColumnName, lValues);
        }

        // Now insert only those LEFT columns that are not yet contained in RIGHT
        for (String lColumnName : leftColumns)
        {
            // Checked against right's names so that right's column is never overwritten.
            if (!right.containsColumnName(lColumnName))
            {
                lValues = new ArrayList<Object>(left.iData.get(lColumnName.toUpperCase()));
                iColumnNames.add(lColumnName.toUpperCase());

                // Pad shorter columns with nulls
                if (lValues.size() < lRows)
                {
                    for (int i = lValues.size(); i < lRows; i++)
                    {
                        lValues.add(null);
                    }
                }
                iData.put(lColumnName, lValues);
            }
        }

        // Adjust the number of values
        iRowCnt = lRows;
    }


    @Override
    public long getCount()
    {
        return (getRowCount());
    }


    @Override
    public boolean contains(String name)
    {
        return (containsColumnName(name));
    }


    @Override
    public void writeDatasetLog(java.io.PrintWriter writer)
    {
        int lCntColumns = 0;

        for (String lColumnName : getColumnNames())
        {
            writer.write(((lCntColumns == 0) ? "" : ",") + lColumnName);

            lCntColumns++;
        }
        writer.write("}\n");

        for (long lRowIdx = 0; lRowIdx < getRowCount(); lRowIdx++)
        {
            writer.write("\t row " + lRowIdx + " = {");

            int lCntRowColumns = 0;

            for (String lColumnName : getColumnNames())
            {
                // Rows are limited to int indexes here, although the row count is a long.
                writer.write(((lCntRowColumns == 0) ? "" : ",") + get((int)lRowIdx, lColumnName));

                lCntRowColumns++;
            }
            writer.write("}\n");
        }
        writer.write("\n");
    }


    @Override
    public Object resolve(String name)
    {
        if (containsColumnName(name))
        {
            // In legacy mode, the first lookup that hits this data set while the current loop has
            // no data yet binds that loop to this data set.
            if ((getDialog() != null) && getDialog().getLegacyMode() && (getDialog().getCurrentLoop() != null)
                    && !(getDialog().getCurrentLoop().isBound()))
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Found a DataSet and the current loop is unbound: assigning " + this + " to "
                        + getDialog().getCurrentLoop());
                }
                getDialog().getCurrentLoop().setDataSet(this);
            }

            // The empty string makes "column present but no rows" different from "column absent",
            // which returns null.
            if (getRowCount() == 0)
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("resolved in dataset '" + name
                        + "', however it contains no rows, so returning empty string");
                }

                return ("");
            }
            else if (getRowCount() == 1)
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("resolved in dataset '" + name
                        + "', it contains one row, so returning the one value");
                }

                // May return null if the single value is a SQL NULL.
                return (get(0, name));
            }
            else
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("resolved in dataset '" + name
                        + "', however it is not bound to a loop, so we return all values as CSV");
                }

                // With several rows, the values are joined with commas: rows A, B, C give "A,B,C".
                // A null value is appended as "null", and commas inside values are not escaped.
                StringBuilder lStringBuilder = new StringBuilder();

                for (int i = 0; i < getRowCount(); i++)
                {
                    if (i > 0)
                    {
                        lStringBuilder.append(",");
                    }
                    lStringBuilder.append(get(i, name));
                }

                return (lStringBuilder.toString());
            }
        }

        if (log4j.isDebugEnabled())
        {
            log4j.debug("Not found in dataset: " + name);
        }

        return (null);
    }
}

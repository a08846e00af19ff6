/*
 * Abstract base for named data sets: it stores an id, a scope restricted to request, flash,
 * session or application (request by default) and a non-serialized dialog reference. Subclasses
 * supply the row count, name lookup, name resolution, per-row field access and log output.
 */
package nl.evlavel.cheyenne.engine.support;

import java.io.PrintWriter;
import java.io.Serializable;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public abstract class DataSet
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Class-version
     */
    public final static String SOURCECODE_VERSION
        = "$Revision: 1.23.2.1 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Constructor of a DataSet
     */
    public DataSet()
    {
    }


    /**
     * Constructor of a DataSet
     *
     * @param value Value
     */
    public DataSet(String value)
    {
        // The string argument becomes the id only, so scope stays request and the dialog stays
        // null.
        setId(value);
    }

    public String getScope()
    {
        return iScope;
    }


    public void setScope(String value)
    {
        // Lowercasing first makes the check case-insensitive, so "Session" is stored as "session";
        // a null value throws NullPointerException here.
        value = value.toLowerCase();

        if ("request".equals(value) || "flash".equals(value) || "session".equals(value)
                || "application".equals(value))
        {
            iScope = value;
        }
        else
        {
            // Any other value leaves the previously stored scope unchanged.
            throw new IllegalArgumentException("Scope is one of: request, carryover, session, application");
        }
    }

    /**
     * Each new instance starts in request scope until setScope is called.
     */
    private String iScope = SCOPE_REQUEST;

    public final static String SCOPE_REQUEST = "request";

    public final static String SCOPE_FLASH = "flash";

    public final static String SCOPE_SESSION = "session";

    public final static String SCOPE_APPLICATION = "application";


    /* *********************************************
     * Attribute ID
     */

    public void setId(String value)
    {
        this.iId = value;
    }


    /**
     * Returns the ID associated with this DataSet
     *
     * @return ID associated with this DataSet
     */
    public String getId()
    {
        return iId;
    }

    private String iId = null;

    /**
     * reference to the dialog
     */
    public void setDialog(Dialog value)
    {
        iDialog = value;
    }


    /**
     * reference to the dialog
     */
    public Dialog getDialog()
    {
        return iDialog;
    }

    public abstract long getCount();

    public abstract boolean contains(String name);

    public abstract Object resolve(String name);

    public abstract Object get(int rowIdx, String fieldname);

    public abstract void writeDatasetLog(java.io.PrintWriter writer);

    /**
     * Being transient, the dialog is not serialized, so a deserialized instance returns null from
     * getDialog until setDialog is called again.
     */
    private transient Dialog iDialog = null;
}

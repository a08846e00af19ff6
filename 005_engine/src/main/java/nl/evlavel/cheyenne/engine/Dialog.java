package nl.evlavel.cheyenne.engine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.evlavel.cheyenne.engine.components.DatasetAction;
import nl.evlavel.cheyenne.engine.components.If;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.SOAP;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.evlavel.cheyenne.engine.components.XML;
import nl.evlavel.cheyenne.engine.support.Assign;
import nl.evlavel.cheyenne.engine.support.DataSet;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.evlavel.cheyenne.engine.support.XMLDataSet;
import nl.evlavel.cheyenne.engine.support.XMLQueryResultDataSet;
import nl.zenvaro.soaptools.client.SoapClient;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.GenericsUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base class for representing HTML dialogs; every HTML dialog is represented by a subclass of this class.
 */
public abstract class Dialog {
    private static final long serialVersionUID = 1L;

    // CVS
    public static final String SOURCECODE_VERSION = "$Revision: 1.77.2.4 $";

    /**
     * Escaping modes
     */
    public static enum ESCAPING {

        /**
         * For safe embedding in non-CDATA XML contents
         */
        XML,

        /**
         * For safe embedding in URL contents
         */
        URL,

        /**
         * For fast embedding, but only safe when the content is known not to contain constructs that need to be escaped.
         */
        NONE;
    }

    /**
     * Negated class: matches any single character outside the listed code point ranges. resolve()
     * deletes every match from substituted text, so e.g. a form feed (U+000C) or an unpaired
     * surrogate is dropped from a value. The \x{...} form lets the class cover code points above
     * U+FFFF.
     */
    final String regex = "[^\\x{0009}\\x{000A}\\x{000D}\\x{0020}-\\x{007E}\\x{0085}\\x{00A0}-\\x{D7FF}"
            + "\\x{E000}-\\x{FDCF}\\x{FDE0}-\\x{FFFD}\\x{10000}-\\x{1FFFD}\\x{20000}-\\x{2FFFD}\\x{30000}-\\x{3FFFD}"
            + "\\x{40000}-\\x{4FFFD}\\x{50000}-\\x{5FFFD}\\x{60000}-\\x{6FFFD}\\x{70000}-\\x{7FFFD}\\x{80000}-\\x{8FFFD}"
            + "\\x{90000}-\\x{9FFFD}\\x{A0000}-\\x{AFFFD}\\x{B0000}-\\x{BFFFD}\\x{C0000}-\\x{CFFFD}\\x{D0000}-\\x{DFFFD}"
            + "\\x{E0000}-\\x{EFFFD}\\x{F0000}-\\x{FFFFD}\\x{100000}-\\x{10FFFD}]";

    /** Log4J */
    private static Logger log4j = Log4jUtil.createLogger();

    // Constructor
    public Dialog() {
        // initialize() is overridable and runs from this constructor, before any subclass field
        // initializers or constructor body, so an override must not rely on subclass fields.
        construct();
    }

    /**
     * Initialization of the instance; part 1.
     */
    private void construct() {
        initialize();
    }

    /**
     * Called when the context is set.
     */
    protected void setupFromContext() {
        if (log4j.isDebugEnabled()) {
            log4j.debug("setupFromContext " + getContext());
        }
        // Runs on every setContext and replaces the default JDBC name with the configuration
        // value, which may be null; a different name set before setContext is lost.
        setDefaultJdbcConnectionName(getContext().getConfigurationParameter("defaultJdbcConnectionName"));
    }

    /*
     * context
     */

    /** Set the context */
    public void setContext(Context value) {
        iContext = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setContext=" + value);
        }
        setupFromContext();
    }

    public Context getContext() {
        return iContext;
    }

    private Context iContext = null;

    /*
     * Encoding
     */

    /** Set the default encoding */
    public void setEncoding(String value) {
        iEncoding = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setEncoding=" + value);
        }
    }

    public String getEncoding() {
        return iEncoding;
    }

    /**
     * Only written into the XML declaration by generateDialog; it labels the output but does not
     * set the writer's character encoding.
     */
    private String iEncoding = "iso-8859-1";

    /*
     * Content type
     */

    /** Set the default content type */
    public void setContentType(String value) {
        iContentType = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setContentType=" + value);
        }
    }

    public String getContentType() {
        return iContentType;
    }

    private String iContentType = null;

    /*
     * defaultJdbcConnectionName
     */

    /** Set the default JDBC name */
    public void setDefaultJdbcConnectionName(String value) {
        iDefaultJdbcConnectionName = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setDefaultJdbcConnectionName=" + value);
        }
    }

    public String getDefaultJdbcConnectionName() {
        return iDefaultJdbcConnectionName;
    }

    private String iDefaultJdbcConnectionName = null;

    /*
     * nextUrl
     */

    /**
     * Set the next url; the submit redirects to this url
     */
    public void setNextUrl(String value) {
        iNextUrl = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setNextUrl=" + value);
        }
    }

    public String getNextUrl() {
        return iNextUrl;
    }

    private String iNextUrl = null;

    /*
     * Id
     */

    /** Retrieve the name of the dialog */
    public String getId() {
        return getClass().getSimpleName();
    }

    /** Retrieve the full name of the dialog */
    public String getIdFull() {
        return getClass().getName();
    }

    /*
     * PrintWriter
     */

    /** Set the default print writer */
    public void setPrintWriter(PrintWriter value) {
        iPrintWriter = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setPrintWriter=" + value);
        }
    }

    public PrintWriter getPrintWriter() {
        // An explicitly set writer wins; setPrintWriter(null) falls back to the context's output
        // writer, which needs a context to be set.
        return iPrintWriter != null ? iPrintWriter : getContext().getOutputWriter();
    }

    private PrintWriter iPrintWriter = null;

    /*
     * Legacy mode
     */

    /**
     * Legacy mode: autocommit of sql updates and returning the JDBC connections right away instead of holding them
     * until commit or rollback.
     */
    public void setLegacyMode(boolean value) {
        iLegacyMode = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setLegacyMode=" + value);
        }
    }

    public boolean getLegacyMode() {
        return iLegacyMode;
    }

    private boolean iLegacyMode = false;

    /*
     * Escaping of the whole output
     */

    /** Set the default escaping */
    public void setEscaping(ESCAPING value) {
        iEscaping = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setEscaping=" + value);
        }
    }

    public ESCAPING getEscaping() {
        return iEscaping;
    }

    /**
     * Default used when resolve is called without an explicit escaping mode.
     */
    private Dialog.ESCAPING iEscaping = ESCAPING.XML;

    /*
     * target
     */

    /** Set the target */
    public void setTarget(String value) {
        iTarget = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setTarget=" + value);
        }
    }

    public String getTarget() {
        // An explicit target wins; otherwise the "target" variable is used, which is "" when
        // nothing resolves it.
        return iTarget != null ? iTarget : resolveSingleVariableAsString("target");
    }

    private String iTarget = null;

    /*
     * app
     */

    /** Set the dialog app */
    public void setApp(String value) {
        iApp = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setApp=" + value);
        }
    }

    /** Get the dialog app */
    public String getApp() {
        return iApp;
    }

    private String iApp = null;

    /*
     * role
     */

    /** Set the role */
    public void setRole(String value) {
        iRole = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setRole=" + value);
        }
    }

    /** Get the role */
    public String getRole() {
        // Goes through resolve(), so the role text is escaped according to the dialog's escaping
        // mode. resolve() gives "" for an undefined variable; then the role that was set applies.
        String lRole = resolve(iRoleVarName);
        if (lRole.length() > 0) {
            return lRole;
        }
        return iRole;
    }

    private String iRole = null;

    private final String iRoleVarName = "%CUSERROLE%";

    /*
     * user
     */

    /** Set the user */
    public void setUser(String value) {
        iUser = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setUser=" + value);
        }
    }

    /** Get the user */
    public String getUser() {
        return iUser;
    }

    private String iUser = null;

    /*
     * Language
     */

    /** Set the default language */
    public void setLanguage(String value) {
        iLanguage = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setLanguage=" + value);
        }
    }

    public String getLanguage() {
        return iLanguage;
    }

    private String iLanguage = null;

    /*
     * Diagmode
     */
    private String iDiagMode = "";

    /** Set the diagmode */
    public void setDiagMode(String value) {
        iDiagMode = value;
        if (log4j.isDebugEnabled()) {
            log4j.debug("setDiagMode=" + value);
        }
    }

    public String getDiagMode() {
        return iDiagMode;
    }

    /*
     * JDBC management
     */

    /**
     * Borrow a JDBC connection
     */
    public Connection borrowJdbcConnection(String id) {
        // check if there is already a connection
        if (iHeldConnections.containsKey(id)) {
            // Outside legacy mode one connection per id is reused for the whole request; in legacy
            // mode the map stays empty, so every call borrows a fresh connection.
            return iHeldConnections.get(id);
        }

        // get the new connection
        Connection lConnection = getContext().borrowJdbcConnection(id);

        // remember the connection
        if (!getLegacyMode()) {
            iHeldConnections.put(id, lConnection);
        }

        // legacy mode ?
        try {
            // Outside legacy mode the connection is already in iHeldConnections, so if
            // setAutoCommit throws, the rollback in loadDialog, generateDialog or submitDialog
            // still returns it to the context. In legacy mode autocommit is on; otherwise updates
            // wait for commit() or rollback().
            lConnection.setAutoCommit(getLegacyMode());
        } catch (SQLException e) {
            throw new CheyenneEngineException(e);
        }

        // done
        return lConnection;
    }

    /**
     * Return a JDBC connection
     */
    public void returnConnection(String id, Connection connection) {
        if (connection == null) {
            return;
        }
        // Outside legacy mode this does nothing: held connections go back to the context only
        // through commit() or rollback().
        if (getLegacyMode()) {
            getContext().returnJdbcConnection(connection);
        }
    }

    /**
     * Connections held until commit() or rollback(), one per connection id; filled only outside
     * legacy mode.
     */
    private volatile Map<String, Connection> iHeldConnections = new HashMap<>();

    /**
     * Commit a JDBC connection and return all held resources
     */
    public void commit() {
        // Commits and returns every held connection, then empties the map, so a second call is a
        // no-op. In legacy mode the map is empty and nothing happens.
        for (Connection lConnection : iHeldConnections.values()) {
            JdbcUtil.commit(lConnection);
            getContext().returnJdbcConnection(lConnection);
        }
        iHeldConnections.clear();
    }

    /**
     * Rollback a JDBC connection and return all held resources
     */
    public void rollback() {
        // Same as commit() but rolls back; afterwards the map is empty, so the commit() in the
        // finally blocks does nothing.
        for (Connection lConnection : iHeldConnections.values()) {
            JdbcUtil.rollback(lConnection);
            getContext().returnJdbcConnection(lConnection);
        }
        iHeldConnections.clear();
    }

    /*
     * SOAP management
     */

    public SoapClient borrowSoapClient(String id) {
        return null;
    }

    public void returnSoapClient(String id, SoapClient client) {
    }

    private volatile Map<String, Connection> iHeldSoapClients = new HashMap<>();

    /*
     * initialize
     */

    /** To be overridden by subclasses */
    protected void initialize() {
    }

    /*
     * load
     */

    /** To be overridden by subclasses */
    protected void loadSection() {
    }

    /*
     * dialog
     */

    /** To be overridden by subclasses */
    protected void dialogSection() {
    }

    /*
     * submit
     */

    /** To be overridden by subclasses */
    protected void submitSection() {
    }

    /**
     * Executes the load section of the dialog
     */
    public void loadDialog(boolean clearData) {
        try {
            // Moves the previous request's flash datasets into the request first, so loadSection
            // can resolve them.
            pickupFlashContext();

            // load the dialog
            loadSection();

            // logging
            String lLogFile = getContext().getConfigurationParameter("DatasetLog");
            // DatasetLog is a path prefix, not a directory; writeDatasetLog appends the cddid and
            // a time stamp.
            if (lLogFile != null) {
                writeDatasetLog(lLogFile + "dataset_load_");
            }

        } catch (CheyenneEngineException e) {
            // Engine exceptions are rethrown as they are; anything else is wrapped once. Rollback
            // runs before the finally block, which then finds no held connections left to commit.
            rollback();
            throw e;
        } catch (Throwable t) {
            rollback();
            throw new CheyenneEngineException(t);
        } finally {
            // Clear the dataset that are used in the dialog
            if (clearData) {
                unregisterAllDataSets();
            }
            // Runs on success and failure alike; on success this is where held connections are
            // committed and returned. Datasets are cleared before the commit.
            commit();
        }
    }

    /**
     * Executes the load section of the dialog
     */
    public void loadDialog() {
        // Datasets are kept so the dialog section can use what the load section registered;
        // generateDialog() and submitDialog() clear them.
        loadDialog(false);
    }

    /**
     * This function should be called in the dialog section when the dialog is generated by the engine
     */
    public void generateDialogInit() {
        // Read through resolve(), so the value is escaped per the dialog's escaping mode and is ""
        // when no source defines DD_DIAG_MODE.
        setDiagMode(resolve("%DD_DIAG_MODE%"));
    }

    /**
     * This function should be called in the dialog section when the dialog is generated by the engine
     */
    public void generateDialog(boolean clearData) {
        try {
            // print the xml declaration
            getPrintWriter().println("<?xml version=\"1.0\" encoding=\"" + getEncoding() + "\"?>");

            // generate the dialog
            dialogSection();

            // fill the flash
            fillAndRememberFlashContext();

        } catch (CheyenneEngineException e) {
            rollback();
            throw e;
        } catch (Throwable t) {
            rollback();
            throw new CheyenneEngineException(t);
        } finally {
            // Clear the dataset that are used in the dialog
            if (clearData) {
                unregisterAllDataSets();
            }
            commit();
        }
    }

    /**
     * This function should be called in the dialog section when the dialog is generated by the engine
     */
    public void generateDialog() {
        generateDialog(true);
    }

    /**
     * This function should be called in the dialog section when the dialog is generated through an xslt template
     */
    public void generateDialogThroughXSLT(String id) {
        try {
            // create the piped reader and writer
            PipedOutputStream lPipedOutputStream = new PipedOutputStream();
            // Dialog output is produced on a second thread and read here by the XSLT transform; a
            // pipe that is written and read by one thread can block forever once its buffer fills.
            PipedInputStream lPipedInputStream = new PipedInputStream(lPipedOutputStream);

            // create a thread for the dialog
            Thread lThread = new Thread() {
                public void run() {
                    // While the thread runs, this dialog's print writer points at the pipe, so
                    // print() in the dialog section feeds the transform. Resetting it to null
                    // afterwards restores the fallback to the context writer.
                    setPrintWriter(new PrintWriter(lPipedOutputStream));
                    generateDialog();
                    // Closing the writer closes the pipe's output end, which the transform needs
                    // in order to see the end of its input.
                    getPrintWriter().close();
                    setPrintWriter(null);
                }
            };
            // The thread must be running before transform() reads from the pipe; nothing else
            // writes to it.
            lThread.start();

            // run the xslt transformation - this will retrieve xml from the pipe
            Templates lTemplates = getContext().getTemplates(id);
            lTemplates.newTransformer()
                    .transform(new StreamSource(lPipedInputStream), new StreamResult(getContext().getOutputWriter()));

        } catch (IOException e) {
            throw new CheyenneEngineException(e);
        } catch (TransformerException e) {
            throw new CheyenneEngineException(e);
        }
    }

    /**
     * Executes the submit section of the dialog and redirects to the next url
     */
    public void submitDialog(boolean clearData) {
        try {
            // The old flash must be in place before submitSection runs; the new flash is filled
            // only after it, just before the redirect.
            pickupFlashContext();

            // submit tree
            submitSection();

            // logging
            String lLogFile = iContext.getConfigurationParameter("DatasetLog");
            if (lLogFile != null) {
                writeDatasetLog(lLogFile + "dataset_submit_");
            }

            // fill the flash
            fillAndRememberFlashContext();

            // redirect to the next url
            getContext().redirectTo(getNextUrl(), this);

        } catch (CheyenneEngineException e) {
            rollback();
            throw e;
        } catch (Throwable t) {
            rollback();
            throw new CheyenneEngineException(t);
        } finally {
            // Clear the dataset that are used in the dialog
            if (clearData) {
                unregisterAllDataSets();
            }
            commit();
        }
    }

    /**
     * Executes the submit section of the dialog and redirects to the next url
     */
    public void submitDialog() {
        submitDialog(true);
    }

    /**
     * Pick up the flash data
     */
    @SuppressWarnings("unchecked")
    public void pickupFlashContext() {
        // get the flash content saved on the session
        List<DataSet> lFlashDataSets =
                getContext() == null ? null : (List<DataSet>) getContext().getSession(SESSIONID_FLASH_DATASET);
        // With no context there is nothing to pick up.
        if (log4j.isDebugEnabled()) {
            log4j.debug("Retrieved FlashDataSets from session =" + lFlashDataSets);
        }

        if (lFlashDataSets != null) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Setting old-FlashDataSets (\"  + lFlashDataSets.size() + \") to " + lFlashDataSets);
            }
            // The flash lives for one round trip: it moves from the session into the request as
            // the old flash, and the session entry is cleared so the following request does not
            // see it again.
            getContext().setRequest(REQUESTID_DATASETOLD, lFlashDataSets);

            // reset the flash object on the session
            if (log4j.isDebugEnabled()) {
                log4j.debug("Removing the FlashDataSets from the session");
            }
            getContext().setSession(SESSIONID_FLASH_DATASET, null);
        }
    }

    /**
     * Fill the flash data
     */
    public List<DataSet> fillAndRememberFlashContext() {
        // remember the current cddid
        String lReferrerCddid = resolveSingleVariableAsString("cddid");
        if (log4j.isDebugEnabled()) {
            log4j.debug("Storing referrer cddid in flash: " + lReferrerCddid);
        }
        nl.evlavel.cheyenne.engine.components.Assign.quickAssign(this, "flash", "referrer_cddid",
                lReferrerCddid);

        // remember the current full class name
        String lReferrerFullname = getClass().getName();
        if (log4j.isDebugEnabled()) {
            log4j.debug("Storing referrer fullname in flash: " + lReferrerFullname);
        }
        nl.evlavel.cheyenne.engine.components.Assign.quickAssign(this, "flash", "referrer_fullname",
                lReferrerFullname);

        // remember the current class name
        String lReferrerName = getClass().getSimpleName();
        if (log4j.isDebugEnabled()) {
            log4j.debug("Storing referrer name in flash: " + lReferrerName);
        }
        nl.evlavel.cheyenne.engine.components.Assign.quickAssign(this, "flash", "referrer_name",
                lReferrerName);

        // retrieve all dataset for the flash context
        List<DataSet> lFlashDataSets = getDataSetsInFlashContext();

        // store everything
        rememberFlashContext(lFlashDataSets);

        // done
        return lFlashDataSets;
    }

    /**
     * Remember the flash data
     */
    public void rememberFlashContext(List<DataSet> flashDataSets) {
        // store
        if (log4j.isDebugEnabled()) {
            log4j.debug("Storing FlashDataSets (" + flashDataSets.size() + ") in the session =" + flashDataSets);
        }
        // Stored under the session key that pickupFlashContext reads on the next request.
        getContext().setSession(SESSIONID_FLASH_DATASET, flashDataSets);
    }

    /**
     * Constructor of If
     */
    public If newIf() {
        If lTag = new If(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newIf=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of Loop
     */
    public Loop newLoop() {
        Loop lTag = new Loop(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newLoop=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of Sql
     */
    public Sql newSql() {
        Sql lTag = new Sql(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newSql=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of Textfile
     */
    public Textfile newTextfile() {
        Textfile lTag = new Textfile(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newTextfile=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of Redirect
     */
    public Redirect newRedirect() {
        Redirect lTag = new Redirect(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newRedirect=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of Assign
     */
    public nl.evlavel.cheyenne.engine.components.Assign newAssign() {
        nl.evlavel.cheyenne.engine.components.Assign lTag =
                new nl.evlavel.cheyenne.engine.components.Assign(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newAssign=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of DatasetAction
     */
    public DatasetAction newDatasetAction() {
        DatasetAction lTag = new DatasetAction(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("newDatasetAction=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of XML
     */
    public XML newXML() {
        XML lTag = new XML(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("new XML=" + lTag);
        }
        return lTag;
    }

    /**
     * Constructor of SOAP
     */
    public SOAP newSOAP() {
        SOAP lTag = new SOAP(this);
        if (log4j.isDebugEnabled()) {
            log4j.debug("new SOAP=" + lTag);
        }
        return lTag;
    }

    /**
     * Register a new dataset
     */
    public void registerDataSet(DataSet dataSet) {
        // tell the dataset which dialog it belongs to
        dataSet.setDialog(this);

        // Scope "session", "application" or "flash" selects that shared store; any other value,
        // including null, keeps the dataset on this dialog. The dataset is inserted at index 0, so
        // resolveInDataSet scans the newest one first and it shadows older ones holding the same
        // variable.
        List<DataSet> lDataSets = null;
        Map<String, DataSet> lDataSetById = null;
        String lContextId = "";

        // get the scope
        if ("session".equals(dataSet.getScope())) {
            lDataSets = getDataSetsInSessionContext();
            lDataSetById = getDataSetsByIdInSessionContext();
            lContextId = "Session";
        } else if ("application".equals(dataSet.getScope())) {
            lDataSets = getDataSetsInApplicationContext();
            lDataSetById = getDataSetsByIdInApplicationContext();
            lContextId = "Application";
        } else if ("flash".equals(dataSet.getScope())) {
            lDataSets = getDataSetsInFlashContext();
            lDataSetById = getDataSetsByIdInFlashContext();
            lContextId = "Flash";
        } else {
            lDataSets = iDataSets;
            lDataSetById = iDataSetById;
            lContextId = "Dialog";
        }
        // store the dataset at the beginning of the list
        lDataSets.add(0, dataSet);

        if (log4j.isDebugEnabled()) {
            log4j.debug("Registered DataSet " + dataSet + " in " + lContextId + ", there are now " + lDataSets.size()
                    + " datasets registered in this context");
        }

        // remember the dataset based on its name
        if (dataSet.getId() != null) {
            // A dataset with an id replaces any earlier one with that id in the lookup map; one
            // without an id can only be reached by scanning.
            lDataSetById.put(dataSet.getId(), dataSet);
        }
    }

    // list of instantiated datasets
    private final List<DataSet> iDataSets = new ArrayList<DataSet>();

    /**
     * Unregister a dataset
     */
    public void unregisterDataSet(DataSet dataSet) {
        List<DataSet> lDataSets = null;
        Map<String, DataSet> lDataSetById = null;
        String lContextId = "";

        // get the scope
        if ("session".equals(dataSet.getScope())) {
            lDataSets = getDataSetsInSessionContext();
            lDataSetById = getDataSetsByIdInSessionContext();
            lContextId = "Session";
        } else if ("application".equals(dataSet.getScope())) {
            lDataSets = getDataSetsInApplicationContext();
            lDataSetById = getDataSetsByIdInApplicationContext();
            lContextId = "Application";
        } else if ("flash".equals(dataSet.getScope())) {
            lDataSets = getDataSetsInFlashContext();
            lDataSetById = getDataSetsByIdInFlashContext();
            lContextId = "Flash";
        } else {
            lDataSets = iDataSets;
            lDataSetById = iDataSetById;
            lContextId = "Dialog";
        }

        // remove the dataset from the list
        lDataSets.remove(dataSet);
        if (log4j.isDebugEnabled()) {
            log4j.debug("Unregistered DataSet " + dataSet + " in " + lContextId + ", there are now " + lDataSets.size()
                    + " datasets registered in this context");
        }

        // remove by name
        if (dataSet.getId() != null) {
            lDataSetById.remove(dataSet.getId());
        }
    }

    /**
     * Find a dataset based on its name
     */
    public DataSet findDataSetById(String id) {
        // find the dataset in the local context
        if (iDataSetById.containsKey(id)) {
            // Lookup order: dialog, session, application, then xp:/xv: variables, then request
            // parameters; flash datasets are not looked up by id. id must be non-null because of
            // the startsWith check below. Datasets built on the fly further down are not
            // registered.
            if (log4j.isDebugEnabled()) {
                log4j.debug("DataSet " + id + " found in dialog");
            }
            return iDataSetById.get(id);
        }
        // find the dataset in the session context
        if (getDataSetsByIdInSessionContext().containsKey(id)) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("DataSet " + id + " found in session");
            }
            return getDataSetsByIdInSessionContext().get(id);
        }
        // find the dataset in the application context
        if (getDataSetsByIdInApplicationContext().containsKey(id)) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("DataSet " + id + " found in application");
            }
            return getDataSetsByIdInApplicationContext().get(id);
        }
        // For xp:/xv: ids the variable's value decides the wrapper: a String becomes a one-value
        // SQLDataSet, a List is taken as a list of dom4j elements, and any other type falls
        // through to the parameter lookup.
        if (id.startsWith("xp:") || id.startsWith("xv:")) {
            Object lValue = resolveSingleVariable(id);
            if (lValue instanceof String) {
                SQLDataSet lDataSet = new SQLDataSet(id, new String[]{(String) lValue});
                return lDataSet;

            } else if (lValue instanceof List) {
                @SuppressWarnings("unchecked")
                XMLQueryResultDataSet lDataSet = new XMLQueryResultDataSet(id, (List<Element>) lValue);
                return lDataSet;
            }
        }
        String[] lValues = getContext().getParameter(id);
        if (lValues != null) {
            // create a dataset on the fly
            if (log4j.isDebugEnabled()) {
                log4j.debug("DataSet " + id + " found in parameters, created a temporarily dataset");
            }
            SQLDataSet lDataSet = new SQLDataSet(id, lValues);
            return lDataSet;
        }

        // not found
        if (log4j.isDebugEnabled()) {
            log4j.debug("DataSet " + id + " not found");
        }

        // done
        return null;
    }

    private final Map<String, DataSet> iDataSetById = new HashMap<String, DataSet>();

    /**
     * Unregister all datasets
     */
    public void unregisterAllDataSets() {
        // clear everything
        iDataSets.clear();
        iDataSetById.clear();
        if (log4j.isDebugEnabled()) {
            log4j.debug("Unregistered all DataSets");
        }
    }

    /**
     * Resolve a variable name in the current dataset
     */
    public Object resolveInDataSet(String name) {
        if (log4j.isDebugEnabled()) {
            log4j.debug("resolve '" + name + "' in dataset");
        }

        // in the current context (loop hierarchy), scan from the inside out until the first loop that has
        // no dataset defined
        if (log4j.isDebugEnabled()) {
            log4j.debug("Scanning loops (size=" + iLoops.size() + ") to resolve the variable: " + name);
        }
        // Loops are scanned innermost first (index 0), over a copy of the loop list. The scan
        // stops at the first loop without a dataset, so loops outside it are not consulted even if
        // their datasets hold the name. A loop whose dataset has the name returns the value at
        // that loop's current idx.
        int lCnt = -1;
        for (Loop lLoop : new ArrayList<Loop>(getLoops())) {
            lCnt++;
            // variable in associated dataset ?
            DataSet lDataSet = lLoop.getDataSet();
            if (lDataSet != null) {
                if (lDataSet.contains(name)) {
                    int lIdx = lLoop.getIdx();
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Loop " + lCnt + ": found variable '" + name
                                + "' in the dataset of a loop " + lLoop + ", using the loop's idx " + lIdx);
                    }
                    return lDataSet.get(lIdx, name);
                } else {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Loop " + lCnt + ": associated dataSet does not have an entry '" + name + "'");
                    }
                }
            } else {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Loop " + lCnt
                            + ": does not have a dataset assigned, aborting resolve-in-loops " + lLoop);
                }
                break;
            }
        }

        // search all datasets defined in the dialog
        Object lValue = null;

        // instantiated datasets
        lValue = resolveInDataSet(name, iDataSets);
        // After the loops: dialog datasets, current flash, previous request's flash, session,
        // application; the first non-null value wins.
        if (lValue != null) {
            return lValue;
        }

        // flash dataset
        lValue = resolveInDataSet(name, new ArrayList<DataSet>(getDataSetsInFlashContext()));
        if (lValue != null) {
            return lValue;
        }

        // old flash dataset
        lValue = resolveInDataSet(name, new ArrayList<DataSet>(getDataSetsInPreviousFlashContext()));
        if (lValue != null) {
            return lValue;
        }

        // session dataset
        lValue = resolveInDataSet(name, new ArrayList<DataSet>(getDataSetsInSessionContext()));
        if (lValue != null) {
            return lValue;
        }

        // application dataset
        lValue = resolveInDataSet(name, new ArrayList<DataSet>(getDataSetsInApplicationContext()));
        if (lValue != null) {
            return lValue;
        }

        // done
        return null;
    }

    /**
     * Resolve a variable name in a set of datasets
     */
    private Object resolveInDataSet(String name, List<DataSet> dataSets) {
        // scan all datasets and return the first hit
        if (log4j.isDebugEnabled()) {
            log4j.debug("Scanning dataset (size=" + dataSets.size() + ") to resolve the variable: " + name);
        }
        for (DataSet lDataSet : dataSets) {
            Object lValue = lDataSet.resolve(name);
            if (lValue != null) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("resolved in dataset '" + name + "' => " + lValue);
                }

                return lValue;
            }
        }
        if (log4j.isDebugEnabled()) {
            log4j.debug("Not found in dataset: " + name);
        }

        // done
        return null;
    }

    /**
     * Register a new sql dataset
     */
    public void registerDataSet(SQLDataSet dataSet) {
        // in legacy mode and when there is only one row, use this as assign
        if (getLegacyMode() && dataSet.getRowCount() == 1) {
            // In legacy mode a one-row result becomes one assign per column and is not registered
            // as a dataset, so findDataSetById will not find it.
            if (log4j.isDebugEnabled()) {
                log4j.debug("DataSet " + dataSet
                        + " has only one row, in legacy mode this means that it is interpreted as assigns");
            }
            for (String lId : dataSet.getColumnNames()) {
                setAssign(lId, dataSet.get(0, lId));
            }
        }
        // default mode
        else {
            // The cast selects the generic overload; without it this call would resolve to this
            // same method and recurse.
            registerDataSet((DataSet) dataSet);
        }
    }

    /**
     * Register a new Xml dataset
     */
    public void registerDataSet(XMLDataSet dataSet) {
        // invoke the generic method
        registerDataSet((DataSet) dataSet);

        // add the dataset to the xml tree
        if (iDocument == null) {
            // The combined document is created on the first XML registration. Its root CHY holds
            // one child per XML dataset, named by the dataset id, so the id must be non-null.
            // Generic registration has already put the dataset in the lists and the id map.
            iDocument = DocumentHelper.createDocument();
            iDocument.addElement("CHY");
        }

        // get the root
        Element lRootElement = iDocument.getRootElement();

        // is there a dataset with the same name ? then remove it
        for (Element lElement : lRootElement.elements()) {
            // Registering an id again replaces its element instead of adding a second one. Only
            // the first match is removed, and the loop stops right after changing the list it
            // iterates.
            if (dataSet.getId().equals(lElement.getName())) {
                lRootElement.remove(lElement);
                break;
            }
        }

        // add this dataset to the tree
        Element lDataSetElement = lRootElement.addElement(dataSet.getId());
        lDataSetElement.add(dataSet.getDocument().getRootElement());

        if (log4j.isDebugEnabled()) {
            log4j.debug(iDocument.asXML());
        }
    }

    /**
     * Unregister an Xml dataset
     */
    public void unregisterDataSet(XMLDataSet dataSet) {
        // invoke the generic method
        unregisterDataSet((DataSet) dataSet);

        // remove the dataset from the xml tree
        if (iDocument != null) {
            // get the root
            Element lRootElement = iDocument.getRootElement();

            // is there a dataset with the same id ?
            for (Element lElement : lRootElement.elements()) {
                if (dataSet.getId().equals(lElement.getName())) {
                    lRootElement.remove(lElement);
                    break;
                }
            }
        }

        if (log4j.isDebugEnabled() && iDocument != null) {
            log4j.debug(iDocument.asXML());
        }
    }

    private Document iDocument;

    /** Set a new assign; is put at the beginning of the assign list */
    public void setAssign(String id, Object value) {
        // id must be non-null; it is stored uppercased so resolveInAssign can match it in any
        // case.
        if (log4j.isDebugEnabled()) {
            log4j.debug("Adding assign " + id.toUpperCase() + " = " + value);
        }

        // add the assign at the beginning of the list of assigns
        iAssigns.add(0, new Assign(id.toUpperCase(), value));
    }

    private final List<Assign> iAssigns = new ArrayList<Assign>();

    /** Resolve a variable name in the current assigns */
    public Object resolveInAssign(String name) {
        // make the name uppercase
        String lName = name.toUpperCase();

        // scan from the top
        if (log4j.isDebugEnabled()) {
            log4j.debug("Scanning assigns (size=" + iAssigns.size() + ") to resolve '" + name + "'");
        }
        // iAssigns is newest first and every id is stored uppercase, so lookup ignores case and
        // the latest setAssign for a name wins.
        for (Assign lAssign : iAssigns) {
            if (lAssign.getId().equals(lName)) {
                // we found an assign; if the loop that we are in currently is not bound, then it becomes
                // bound to this one
                if (getCurrentLoop() != null && !getCurrentLoop().isBound()) {
                    // Side effect: finding an assign while the current loop is unbound binds that
                    // loop to assigns.
                    if (log4j.isDebugEnabled()) {
                        log4j.debug(
                                "Found an assign and the current loop has none: binding to assign " + getCurrentLoop());
                    }
                    getCurrentLoop().setBoundToAssign(true);
                }

                // done
                return lAssign.getValue();
            }
        }
        if (log4j.isDebugEnabled()) {
            log4j.debug("Not found in assign: " + name);
        }

        // done
        return null;
    }

    /**
     * Resolve the variables in the input string
     */
    public String resolve(String input, Dialog.ESCAPING escaping) {
        // get the result
        String lResult = resolveWithoutEscapingTheResult(input);

        // restore the % signs and strip characters that are not allowed in XML
        lResult = lResult.replace("_PCT_", "%").replaceAll(regex, "");

        // remember the value before escaping the result
        String lResultBefore = lResult;

        // escaping
        if (escaping == ESCAPING.XML || escaping == null && getEscaping() == ESCAPING.XML) {
            // escape the special characters so that they can be used in an xml document directly
            lResult =
                    lResult.replace("&", "&amp;").replace("\"", "&quot;").replace("\'", "&#39;").replace("<", "&lt;")
                            .replace(">", "&gt;");
        } else if (escaping == ESCAPING.URL || escaping == null && getEscaping() == ESCAPING.URL) {
            // escape the result for proper transmission across internet
            lResult = StringUtil.escapeURL(lResult);
        }
        // done
        if (log4j.isDebugEnabled()) {
            // By now the text has been substituted, _PCT_ has been turned back into % (also where
            // the input itself contained _PCT_), characters matched by regex have been deleted,
            // and escaping has been applied. In XML mode & is replaced first so the entities added
            // after it are not escaped twice: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
            log4j.debug("resolve '" + input + "'   ->   '" + lResultBefore + "'   ->   '" + lResult + "'");
        }

        // done
        return lResult;
    }

    /**
     * Resolve the variables in the input string
     */
    public String resolve(String input) {

        // A null escaping mode falls back to getEscaping(); an explicit mode overrides it, and
        // NONE leaves the text unescaped.
        return resolve(input, null);
    }

    /**
     * Resolve a column name
     */
    public String resolveColumnName(String input) throws CheyenneEngineException {
        // Wraps the input in % signs so it is treated as one variable name: "name" resolves like
        // "%name%".
        return resolve("%" + input + "%");
    }

    /**
     * Resolve the variables in the input string. The input may contain variables that are delimited by % signs.
     */
    public String resolveWithoutEscapingTheResult(String input) {
        // Replaces every %name% with the variable's value, then runs again on the result, so %
        // signs left around a substituted value can form a new reference. With x = "y", "%%x%%"
        // becomes "%y%" and then the value of y. A % inside a value is turned into _PCT_ so it
        // never acts as a delimiter; resolve() turns it back into %. Every match removes two %
        // signs and adds none, so the recursion ends once no pair is left.
        Matcher lMatcher = cPattern.matcher(input);
        String lValue = null;
        boolean lMatchesFound = false;
        StringBuffer lResult = new StringBuffer();
        while (lMatcher.find()) {
            lMatchesFound = true;
            // variable is between delimiters (%%)
            String lVar = lMatcher.group(1);
            // resolveSingleVariable never returns null (it falls back to ""), so lValue is
            // non-null here. Backslashes and $ are escaped below because appendReplacement reads
            // them as escape and group-reference characters.
            lValue = resolveSingleVariableAsString(lVar);

            // replace % by a rare token, so it is not resolved again
            lValue = lValue.replace("%", "_PCT_");

            // append the result
            lMatcher.appendReplacement(lResult, lValue.replace("\\", "\\\\").replace("$", "\\$"));
        }
        lMatcher.appendTail(lResult);
        String lResultString = lResult.toString();

        // continue to resolve the result, but only when matches were found
        if (lMatchesFound) {
            lResultString = resolveWithoutEscapingTheResult(lResultString);
        }

        // done
        return lResultString;
    }

    /**
     * Group 1 is the whole name including an optional "prefix:" part, e.g. "xp:foo" in "%xp:foo%".
     * [^%]+ needs at least one character, so "%%" is never a reference and stays as literal text.
     */
    static Pattern cPattern = Pattern.compile("%((\\w+:)?[^%]+)%");

    /**
     * Resolve a variable name in the assign list, the dataset, the parameter set or the configuration.
     */
    public Object resolveSingleVariable(String variableName) {
        if (log4j.isDebugEnabled()) {
            log4j.debug("resolve '" + variableName + "'");
        }

        // search in all assign, dataset and parameter fields
        Object lValue = null;

        // is it in an assign ?
        if (lValue == null) {
            // Lookup order: assigns, datasets, request parameters, configuration. A null from one
            // source moves on to the next; if all are null the result is "", so this method never
            // returns null.
            lValue = resolveInAssign(variableName);
            if (log4j.isDebugEnabled()) {
                log4j.debug("resolve in assign '" + variableName + "': " + (lValue == null ? "<null>" : lValue));
            }
        }

        // is in a dataset ?
        if (lValue == null) {
            lValue = resolveInDataSet(variableName);
            if (log4j.isDebugEnabled()) {
                log4j.debug("resolve in dataset '" + variableName + "': " + (lValue == null ? "<null>" : lValue));
            }
        }

        // is in a parameter ?
        if (lValue == null) {
            String[] lValues = getContext().getParameter(variableName);
            if (lValues != null && lValues.length > 0) {
                // Several values of one parameter are joined with commas: ["a", "b"] gives "a,b".
                // An empty array counts as absent.
                String lString = "";
                for (int i = 0; i < lValues.length; i++) {
                    if (i > 0) {
                        lString += ",";
                    }
                    lString += lValues[i];
                }
                lValue = lString;
            }
            if (log4j.isDebugEnabled()) {
                log4j.debug("resolve in parameter '" + variableName + "': " + (lValue == null ? "<null>" : lValue));
            }
        }

        // is it a configuration parameter
        if (lValue == null) {
            lValue = getContext().getConfigurationParameter(variableName);
            if (log4j.isDebugEnabled()) {
                log4j.debug("resolve in configuration '" + variableName + "': "
                        + (lValue == null ? "<null>" : lValue));
            }
        }

        // assign empty string ?
        if (lValue == null) {
            lValue = "";
            if (log4j.isDebugEnabled()) {
                log4j.debug("assigning empty string to '" + variableName + "'");
            }
        }

        // done
        return lValue;
    }

    /**
     * Resolve a variable name in the assign list, the dataset or the parameter set. The returned value will be converted
     * to a string.
     */
    public String resolveSingleVariableAsString(String variableName) {
        return convertToString(resolveSingleVariable(variableName));
    }

    /**
     * Resolves a variable in the parent dialog; by default returns null
     *
     * @param variableName the name of the variable
     * @return value of the variable
     */
    public String resolveInParent(String variableName) {
        return null;
    }

    /**
     * Converts the object to a string
     */
    protected String convertToString(Object o) {
        // null stays null. An Element gives its XML; a non-empty List whose first item is an
        // Element gives the XML of all items concatenated. Everything else, including an empty
        // list, uses toString().
        if (o == null) {
            return null;
        }

        // for XML elements, use the asXML() function instead of 'toString()'
        if (o instanceof Element) {
            return ((Element) o).asXML();
        }
        // for a list of XML elements, use the asXML() function
        else if (o instanceof List && ((List<?>) o).size() > 0) {
            @SuppressWarnings("unchecked")
            List<Element> lList = (List<Element>) o;
            if (lList.get(0) instanceof Element) {
                StringBuilder lStringBuilder = new StringBuilder();
                for (Element lElement : lList) {
                    lStringBuilder.append(lElement.asXML());
                }
                return lStringBuilder.toString();
            }
        }

        // for other objects: return the toString()
        return o.toString();
    }

    /**
     * Called when a loop is entered; the loop becomes the current loop.
     */
    public void enteringLoop(Loop loop) {
        // add the iteration
        iLoops.add(0, loop);
        // Loops form a stack with the innermost at index 0; leavingLoop must be called in reverse
        // order of enteringLoop.
        if (log4j.isDebugEnabled()) {
            log4j.debug("Entered loop: " + loop);
        }
    }

    // list of current loop tags
    private final List<Loop> iLoops = new ArrayList<Loop>();

    /**
     * Session, application and request use the same key text for their dataset lists; the stores
     * are separate, so the keys do not clash.
     */
    private static final String SESSIONID_DATASET = "chy.dataSet";
    private static final String SESSIONID_FLASH_DATASET = "chy.flash.dataSet";
    private static final String SESSIONID_DATASETYID = "chy.dataSetById";

    private static final String APPLICATIONID_DATASET = "chy.dataSet";
    private static final String APPLICATIONID_DATASETBYID = "chy.dataSetById";

    private static final String REQUESTID_DATASET = "chy.dataSet";
    private static final String REQUESTID_DATASETBYID = "chy.dataSetById";
    private static final String REQUESTID_DATASETOLD = "chy.dataSet.old";

    /**
     * Called when a loop is left; the loop must be the current loop.
     */
    public void leavingLoop(Loop loop) {
        // check the iteration
        if (iLoops.size() <= 0) {
            throw new CheyenneEngineException("There is no loop");
        }
        // Leaving is strictly last-in first-out; leaving an outer loop while an inner one is open
        // throws.
        if (iLoops.get(0) != loop) {
            throw new CheyenneEngineException("The loop that is being left is not the current loop");
        }

        // remove the loop
        iLoops.remove(0);
        if (log4j.isDebugEnabled()) {
            log4j.debug("Left loop: " + loop);
        }
    }

    /**
     * Retrieves the current loop. When no loop can be found, this function returns null.
     */
    public Loop getCurrentLoop() {
        return getLoop(0);
    }

    /**
     * Retrieves a current loop. Level 0 stands for the current loop, level 1 for the loop above, etc. When there are
     * no loops, this function returns null.
     */
    public Loop getLoop(int level) {
        // When there are no loops, then do nothing
        if (iLoops.size() == 0) {
            // level counts outward from the innermost loop. With no loops any level yields null;
            // otherwise level must be below the number of open loops, or ArrayList.get throws
            // IndexOutOfBoundsException.
            return null;
        }

        // return the loop
        return iLoops.get(level);
    }

    /**
     * Retrieves all current loops
     */
    public List<Loop> getLoops() {
        // Read-only live view of the stack; callers that may enter or leave loops while iterating
        // should copy it, as resolveInDataSet does.
        return Collections.unmodifiableList(iLoops);
    }

    /**
     * Print methods
     */
    protected void print(String x) {
        getPrintWriter().print(x);
    }

    /*
     * Private methods
     */

    @SuppressWarnings("unchecked")
    private List<DataSet> getDataSetsInSessionContext() {
        // get or create a dataset
        List<DataSet> lDataSet = (List<DataSet>) getContext().getSession(SESSIONID_DATASET);
        // Created on first use and stored, so every later call in the same session gets the same
        // list.
        if (lDataSet == null) {
            lDataSet = new ArrayList<DataSet>();
            getContext().setSession(SESSIONID_DATASET, lDataSet);
        }

        // done
        return lDataSet;
    }

    @SuppressWarnings("unchecked")
    private Map<String, DataSet> getDataSetsByIdInSessionContext() {
        Map<String, DataSet> lDataSet =
                (Map<String, DataSet>) getContext().getSession(SESSIONID_DATASETYID);
        if (lDataSet == null) {
            lDataSet = new HashMap<String, DataSet>();
            getContext().setSession(SESSIONID_DATASETYID, lDataSet);
        }

        // done
        return lDataSet;
    }

    @SuppressWarnings("unchecked")
    private List<DataSet> getDataSetsInApplicationContext() {
        // get or create a dataset
        List<DataSet> lDataSet = (List<DataSet>) getContext().getApplication(APPLICATIONID_DATASET);
        if (lDataSet == null) {
            lDataSet = new ArrayList<DataSet>();
            getContext().setApplication(APPLICATIONID_DATASET, lDataSet);
        }

        // done
        return lDataSet;
    }

    @SuppressWarnings("unchecked")
    private Map<String, DataSet> getDataSetsByIdInApplicationContext() {
        Map<String, DataSet> lDataSet =
                (Map<String, DataSet>) getContext().getApplication(APPLICATIONID_DATASETBYID);
        if (lDataSet == null) {
            lDataSet = new HashMap<String, DataSet>();
            getContext().setApplication(APPLICATIONID_DATASETBYID, lDataSet);
        }

        // done
        return lDataSet;
    }

    @SuppressWarnings("unchecked")
    private List<DataSet> getDataSetsInFlashContext() {
        // get or create a dataset
        List<DataSet> lDataSet = (List<DataSet>) getContext().getRequest(REQUESTID_DATASET);
        // Flash lists live in request scope; the session only carries them from one request to the
        // next.
        if (lDataSet == null) {
            lDataSet = new ArrayList<DataSet>();
            getContext().setRequest(REQUESTID_DATASET, lDataSet);
        }

        // done
        return lDataSet;
    }

    @SuppressWarnings("unchecked")
    private Map<String, DataSet> getDataSetsByIdInFlashContext() {
        Map<String, DataSet> lDataSet = (Map<String, DataSet>) getContext().getRequest(REQUESTID_DATASETBYID);
        if (lDataSet == null) {
            lDataSet = new HashMap<String, DataSet>();
            getContext().setRequest(REQUESTID_DATASETBYID, lDataSet);
        }

        // done
        return lDataSet;
    }

    @SuppressWarnings("unchecked")
    private List<DataSet> getDataSetsInPreviousFlashContext() {
        // get or create a dataset
        List<DataSet> lDataSet = (List<DataSet>) getContext().getRequest(REQUESTID_DATASETOLD);
        if (lDataSet == null) {
            lDataSet = new ArrayList<DataSet>();
            getContext().setRequest(REQUESTID_DATASETOLD, lDataSet);
        }

        // done
        return lDataSet;
    }

    /**
     * Helper function, used in GSE's to retrieve the index of the current language in a list of languages that is
     * supported by the dialog.
     */
    public int getLanguageIdx(String[] languages) {
        if (languages == null || languages.length == 0) {
            // Returns -1 only when there are no languages. Otherwise it returns the index of
            // clanguage, else of clanguageDefault, else 0. With languages {"nl", "en"}: clanguage
            // "en" gives 1; clanguage "de" with clanguageDefault "en" gives 1; no match at all
            // gives 0.
            return -1;
        }

        // check clanguage variable
        String lLanguage = resolveSingleVariableAsString("clanguage");
        if (lLanguage != null && lLanguage.length() != 0) {
            for (int i = 0; i < languages.length; i++) {
                if (lLanguage.equals(languages[i])) {
                    return i;
                }
            }
        }

        // check clanguageDefault variable
        String lLanguageDefault = resolveSingleVariableAsString("clanguageDefault");
        if (lLanguageDefault != null && lLanguageDefault.length() != 0) {
            for (int i = 0; i < languages.length; i++) {
                if (lLanguageDefault.equals(languages[i])) {
                    return i;
                }
            }
        } else {
            return 0;
        }

        return 0;

    }

    private void writeDatasetLog(String logFile) {
        Format lSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        try {
            File lLogDir = new File(logFile).getCanonicalFile().getParentFile();
            // File name: prefix, first cddid request parameter (the dialog's name without one),
            // "_", time stamp as yyyyMMddHHmmssSSS, ".log". E.g. prefix logs/dataset_load_ and
            // cddid 42 give logs/dataset_load_42_<timestamp>.log.
            String[] lCddid = iContext.getParameter("cddid");
            File lLogFile = new File(logFile + (lCddid == null ? getId() : lCddid[0]) + "_"
                    + lSimpleDateFormat.format(new Date()) + ".log").getCanonicalFile();
            // Both paths are canonical, so a cddid containing ../ that leads outside the prefix's
            // directory is refused with a warning and no file is written.
            if (lLogDir == null || !lLogFile.toPath().startsWith(lLogDir.toPath())) {
                log4j.warn("Dataset log file is outside the log directory: " + lLogFile);
                return;
            }
            PrintWriter lPrintWriter =
                    new PrintWriter(new BufferedWriter(
                            new FileWriter(lLogFile, false)));

            lPrintWriter.write("Context:\n");
            lPrintWriter.write(iContext.writeContextLog());
            lPrintWriter.write("\tdatasetlog = " + iContext.getConfigurationParameter("DatasetLog"));
            lPrintWriter.write("\n");
            lPrintWriter.write("Datasets:\n");
            // Only dialog-scope datasets are logged; session, application and flash ones are not.
            for (DataSet lDataSet : iDataSets) {
                String lKey = lDataSet.getId();
                lPrintWriter.write("\t" + (lKey == null ? "" : lKey) + " = {\n");
                lDataSet.writeDatasetLog(lPrintWriter);
            }

            lPrintWriter.flush();
            lPrintWriter.close();

        } catch (IOException e) {
            log4j.warn(ExceptionUtil.describe(e));
        }
    }

    /*
     * Annotations
     */

    private final Map<String, String> iAnnotations = GenericsUtil.newHashMap();

    /** Set an annotation */
    public void setAnnotation(String name, String value) {
        iAnnotations.put(name, value);
    }

    /** Get an annotation */
    public String getAnnotation(String name) {
        return iAnnotations.get(name);
    }

    /** Remove an annotation */
    public void removeAnnotation(String name) {
        iAnnotations.remove(name);
    }

    /** Has an annotation */
    public boolean hasAnnotation(String name) {
        return iAnnotations.containsKey(name);
    }

    /** Is an annotation true */
    public boolean isAnnotationTrue(String name) {
        return StringUtil.equalsTrueInSomeForm(iAnnotations.get(name));
    }

    /**
     * Returns extra parameters to be sent out with queries, etc.
     *
     * @return a map containing all out parameters; by default: <code>null</code>
     */
    public Map<String, String> outParameters() {
        return null;
    }

    /*
     * SoapClients
     */

    private static final String APPLICATIONID_SOAPCLIENTS = "chy.soapClients";

    /** Get a soap client for the url , null when no soap client exists */
    public SoapClient getSoapClient(SOAP soap) {
        // Clients are cached in application scope by WSDL URL, so all dialogs share one client per
        // URL; null when none is registered yet. Registering again for the same URL replaces the
        // client.
        return getSoapClientInApplicationContext().get(soap.getWSDLUrl());
    }

    /** Register a soap client */
    public void registerSoapClient(SOAP soap, SoapClient soapClient) {
        getSoapClientInApplicationContext().put(soap.getWSDLUrl(), soapClient);
    }

    @SuppressWarnings("unchecked")
    private Map<String, SoapClient> getSoapClientInApplicationContext() {
        // get or create the SoapClients per url store
        Map<String, SoapClient> lUrlToSoapClientMap =
                (Map<String, SoapClient>) getContext().getApplication(APPLICATIONID_SOAPCLIENTS);
        if (lUrlToSoapClientMap == null) {
            lUrlToSoapClientMap = new HashMap<String, SoapClient>();
            getContext().setApplication(APPLICATIONID_SOAPCLIENTS, lUrlToSoapClientMap);
        }

        // done
        return lUrlToSoapClientMap;
    }

    /*
     * Database type
     */

    /**
     * Get the database type of the given JDBC connection name
     */
    public int getDatabaseType(String id) {
        return getContext().getJdbcType(id);
    }

    /**
     * Get the database type of the default JDBC connection name
     */
    public int getDatabaseType() {
        // Uses the name taken from configuration in setupFromContext unless it was changed since.
        return getContext().getJdbcType(this.getDefaultJdbcConnectionName());
    }

}

/*
 * Turns HTTP requests into calls on dialog objects, which are loaded by class name from the cddid
 * parameter. A GET builds a Context whose writer feeds a pipe. It loads the dialog and generates
 * the dialog's XML on a pooled worker thread. Meanwhile the request thread copies that XML
 * straight to the response, or streams it through the XSLT template chosen by cmode. The request
 * parameters go to the template as a signed cntxt string. A POST or PUT must send that string
 * back: it is verified with the session's RSA key pair and merged with the request parameters, and
 * uploads or XML and JSON bodies are added before the dialog is submitted. Shared state is the
 * per-session key pair, a per-session init flag, a one-time lazy initialization guarded by this
 * servlet's lock, and a servlet-context counter that numbers logged errors.
 */
package nl.evlavel.cheyenne.engine.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.StorageProvider;
import nl.veltetra.cheyenne.ChyStorageProvider.StorageProviderException;
import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.XMLDataSet;
import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.ArrayUtil;
import nl.zenvaro.util.Base64;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.GenericsUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.IteratorToEnumerationAdapter;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.ObjectUtil;
import nl.zenvaro.util.StringUtil;
import nl.zenvaro.util.io.TeeOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/**
 * The Cheyenne Servlet.
 *
 * @version $Revision: 1.69.2.15 $
 */
public class CheyenneServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String SOURCECODE_VERSION = "$Revision: 1.69.2.15 $";

    /**
     * One logger shared by every instance; most messages are built only when debug is enabled, so
     * the costly request and parameter dumps run only then.
     */
    private static Logger log4j = Log4jUtil.createLogger();
    private DiskFileItemFactory iFileItemFactory = null;
    /**
     * Container temp directory from init; every per-request upload factory in doPost spools large
     * parts into this directory.
     */
    private File iRepository = null;
    /**
     * Created in init; it stores uploaded files and supplies the maximum request size and
     * in-memory threshold for each storage location.
     */
    private StorageProvider storageProvider;
    /**
     * Storage location used when a multipart request has no StorageLocation parameter or an empty
     * one.
     */
    private String defaultStorageLocation;
    private ServletContext servCtxt;

    /**
     * Value of the responseEncoding init parameter; null leaves the container's default encoding
     * in place. When it is set, doPost also decodes incoming requests as UTF-8.
     */
    private String servletEncoding = null;

    /**
     * Runs once before any request. The exception counter must be in the servlet context before
     * the first error, because handleThrowable reads it and otherwise fails inside its own catch
     * and returns an empty id. Any StorageProvider failure is logged and rethrown as
     * ServletException, so the container does not put the servlet into service.
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        servletEncoding = servletConfig.getInitParameter("responseEncoding");
        InitServlet.setNDC(servletConfig.getServletContext());
        if (log4j.isInfoEnabled()) {
            log4j.info("initializing " + getClass().getName());
        }
        servletConfig.getServletContext().setAttribute(EXCEPTION_COUNTER, new AtomicLong());
        servCtxt = servletConfig.getServletContext();

        this.rctxt = new DialogRuntimeContext(this.servCtxt);

        iFileItemFactory = new DiskFileItemFactory();

        // Configure a repository (to ensure a secure temp location is used)
        iRepository = (File) servCtxt.getAttribute("javax.servlet.context.tempdir");
        // The container's temp dir attribute is cast and used directly; if it is absent this
        // throws and init fails before the storage provider is created.
        iRepository.mkdirs();
        iFileItemFactory.setRepository(iRepository);

        try {
            storageProvider = new StorageProvider();
        } catch (StorageProviderException e) {
            log4j.error(e.getMessage(), e);
            throw new ServletException(e.getMessage(), e);
        }
        // Read after the provider exists; a null here means multipart requests without
        // StorageLocation pass null to the provider's size and store calls.
        defaultStorageLocation = ConfigurationProperties.get().get2(this, "StorageProvider.defaultStorageLocation");
    }

    /**
     * Same text as EXCEPTION below, but it lives in the servlet context while EXCEPTION is a
     * request attribute, so the two do not overwrite each other.
     */
    public static final String EXCEPTION_COUNTER = CheyenneServlet.class.getName() + ".Exception";

    /**
     * Releases the runtime context and stops the worker pool with shutdownNow, which interrupts
     * any dialog generation still writing to a pipe.
     */
    public void destroy() {
        rctxt.destroy();
        rctxt = null;
        iExecutorService.shutdownNow();
        super.destroy();
    }

    /**
     * Lazy setup run on first use by doGet or doPost while they hold this servlet's lock. It loads
     * the optional SAX parser factory class name, where null means doGet parses with the JVM
     * default, and starts the access logger.
     */
    public void initialize() {
        if (log4j.isDebugEnabled()) {
            log4j.debug("Initializing CheyenneServlet...");
        }

        // The flag is set before the remaining steps, so if reading configuration or
        // AccessLogger.init throws, the flag stays true and initialize is not tried again.
        iInitialized = true;

        iSAXParserFactoryClassname = ConfigurationProperties.get().get2(this, "javax.xml.parsers.SAXParserFactory");
        if (log4j.isDebugEnabled()) {
            log4j.debug("iSAXParserFactoryClassname=" + iSAXParserFactoryClassname);
        }

        AccessLogger.init();

    }

    volatile boolean iInitialized = false;
    /**
     * Volatile because it is written under the lock in initialize but read by doGet outside that
     * lock.
     */
    private volatile String iSAXParserFactoryClassname = null;

    /**
     * Each GET hands its dialog generation to this pool; a cached pool adds threads as concurrent
     * GETs need them and reuses idle ones, and destroy shuts it down.
     */
    private final ExecutorService iExecutorService = Executors.newCachedThreadPool();

    /**
     * PUT is handled exactly like POST, including multipart upload, cntxt verification and dialog
     * submission.
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doPost(request, response);
    }

    /**
     * Order matters: the body is rewrapped first, because a multipart body can be read only once.
     * A forced GET goes to doGet. A request without parameters stops early. Lazy init and session
     * init run before the key pair they depend on. The signed cntxt is verified, then the dialog
     * is loaded, gets a Context without an output writer, receives any XML or JSON body as a
     * dataset and is submitted. The early returns skip AccessLogger.logEnd, and errors in the main
     * path are logged by handleThrowable before logEnd runs.
     */
    public void doPost(HttpServletRequest orgRequest, HttpServletResponse response) throws IOException, ServletException {
        if (servletEncoding != null) {
            response.setCharacterEncoding(servletEncoding);
            // Must run before any parameter is read, or the container may already have decoded the
            // parameters with its default charset.
            orgRequest.setCharacterEncoding("UTF-8");
        }
        HttpServletRequest lRequest = orgRequest;
        Context lContext = null;
        Dialog lDialog = null;
        String lRequestID = "";
        try {

            if (!ServletFileUpload.isMultipartContent(orgRequest)) {
                lRequest = orgRequest;
            } else {
                // This is an uploading request
                Map<String, List<String>> lParameters = getParametersFromRequest(orgRequest);

                String storageLocation = orgRequest.getParameter("StorageLocation");
                // Missing and empty are treated alike; the chosen location sets the size limits
                // below as well as where files are stored.
                if (storageLocation == null || storageLocation.isEmpty()) {
                    storageLocation = defaultStorageLocation;
                }

                // Create a new file upload handler
                // One factory a request, so the memory threshold of its storage location holds.
                DiskFileItemFactory lFileItemFactory = new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, iRepository);
                ServletFileUpload upload = new ServletFileUpload(lFileItemFactory);
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Request encoding=" + orgRequest.getCharacterEncoding());
                }
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Request headerencoding=" + upload.getHeaderEncoding());
                }

                // Set overall request size constraint
                upload.setSizeMax(storageProvider.getMaxFileSize(storageLocation));
                // The provider's in-memory size is narrowed to int because the factory threshold
                // is an int; parts above it spool to iRepository.
                lFileItemFactory.setSizeThreshold((int) storageProvider.getMaxMemSize(storageLocation));

                // Parse the request
                List /* FileItem */items = upload.parseRequest(orgRequest);

                if (log4j.isDebugEnabled()) {
                    log4j.debug("Request parsed=" + items);
                }

                Iterator<FileItem> iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem item = iter.next();
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("File item=" + item);
                    }

                    if (item.isFormField()) {
                        // Handle param
                        handleParameter(lParameters, item);
                    } else {
                        // Handle file
                        String fileName = item.getName();
                        String contentType = item.getContentType();
                        // A file input left empty arrives with no file name; it is skipped and
                        // adds no parameters at all.
                        if (fileName != null && !fileName.isEmpty()) {
                            FileContainer file = storageProvider.store(storageLocation, item.getInputStream(), fileName, contentType);

                            // Each stored file adds four parameters. Example: field doc, file
                            // a.pdf, storage id S and file id 7 give doc = S^^a.pdf, doc_filename
                            // = a.pdf, doc_storageid = S and doc_fileid = 7.
                            addValueToParameters(lParameters, item.getFieldName(), file.getStorageId() + "^^" + fileName);
                            addValueToParameters(lParameters, item.getFieldName() + "_filename", fileName);
                            addValueToParameters(lParameters, item.getFieldName() + "_storageid", file.getStorageId());
                            addValueToParameters(lParameters, item.getFieldName() + "_fileid", file.getFileId() + "");
                        }
                    }
                }

                //now create new request wrapper with new qualities
                Map<String, String[]> lParameterArrays = createArrayVersionOfParameters(lParameters);
                lRequest = createAnonymousRequestWrapper(orgRequest, lParameters, lParameterArrays);
            }
            //First check for a forced GET
            if (log4j.isDebugEnabled()) {
                log4j.debug("forceGet = " + (lRequest.getAttribute(Context.FORCE_GET) != null));
            }
            // A request marked with the FORCE_GET attribute is handed to doGet with the possibly
            // wrapped request; doGet does its own access logging, so doPost returns without
            // logStart or logEnd.
            if (lRequest.getAttribute(Context.FORCE_GET) != null) {
                doGet(lRequest, response);
                return;
            }

            // Proceed with normal request
            InitServlet.setNDC(lRequest);
            if (log4j.isDebugEnabled()) {
                log4j.debug("==========================");
            }
            if (log4j.isDebugEnabled()) {
                log4j.debug("processing request: " + lRequest.getMethod() + " " + lRequest.getRequestURL() + " / " + CollectionUtil.toString(lRequest.getParameterMap()));
            }

            //if empty parameters we presume this is a ie9 problem for not handling the POST anymore.
            if (lRequest.getParameterMap().isEmpty()) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("post request without parameters. possible ie9 bug!!!");
                }
                // The response carries only the HDR_REPOST_REQUEST header set to true, with no
                // body. The method returns before initialization, session setup and access
                // logging.
                response.addHeader(CheyenneServlet.HDR_REPOST_REQUEST, "true");

                return;
            }

            // The check sits inside the lock, so each POST that gets this far briefly takes the
            // servlet's lock, and only the first one runs initialize.
            synchronized (this) {
                if (!iInitialized) {
                    initialize();
                }
            }

            // Runs before prepareKeyPair, so a session-init dialog sees the request before any key
            // pair exists in a new session.
            initSession(lRequest, response);

            // The key pair lives in the session, so a cntxt string signed under an earlier session
            // does not verify here and the request goes to the error path.
            KeyPair lKeyPair = prepareKeyPair(lRequest);
            //load the context
            Map<String, String[]> lCntxt = null;

            // A missing cntxt is a hard failure handled by the outer catch; it is checked before
            // the signature work below.
            if (lRequest.getParameter("cntxt") == null) {
                throw new ServletException("Missing required anti-CSRF token 'cntxt' in POST request");
            }
            // Decoding or signature failures are handled here instead of in the outer catch, and
            // the method returns without calling logEnd.
            try {
                String lCntxtString = lRequest.getParameter("cntxt");
                lCntxt = StringToContext(lCntxtString, lKeyPair);
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Deserialized CNTXT: " + lCntxt);
                }
            } catch (Throwable e) {
                String errorId = handleThrowable(e, lRequest, response);
                AccessLogger.logError(lRequest, errorId, null, lDialog, lRequestID);
                return;
            }

            //resolve the cddid
            String lCddid = lRequest.getParameter("cddid");
            if (lCddid == null) {
                lCddid = (lCntxt.get("cddid") == null ? null : lCntxt.get("cddid")[0]);
            }

            if (lCddid == null) {
                throw new ServletException("CDDID parameter is undefined in request or cntxt");
            }

            //load the dialog
            lDialog = loadDialogClass(lCddid);
            if (lDialog == null) {
                throw new ServletException("No dialog loaded (null)");
            }

            // Request parameters overwrite signed entries with the same name, so the context only
            // supplies defaults. Example: cntxt a=[1] and request a=[2] leave a=[2].
            lCntxt.putAll(lRequest.getParameterMap());

            // Check if target is present. If is so set target in cntxt otherwise retrieve from cntxt.
            String lTarget = lRequest.getParameter("DD_DIAG_TARGET");
            if (lTarget == null) {
                lTarget = (lCntxt.get("DD_DIAG_TARGET") == null ? null : lCntxt.get("DD_DIAG_TARGET")[0]);
            }
            if (lTarget != null) {
                // The target is copied into the key target whether it came from the request or
                // from the signed context.
                lCntxt.put("target", new String[] { lTarget });
            }

            //now create context..
            lContext = new Context(lRequest, response, ConfigurationProperties.get(), lCntxt, null);
            lDialog.setContext(lContext);
            lDialog.setDefaultJdbcConnectionName(ConfigurationProperties.get().get2(this, "defaultJdbcConnectionName"));
            lRequestID = AccessLogger.logStart(lRequest, "-", lDialog, lContext);
            // For a multipart request the wrapper reports TEXT/PLAIN, and startsWith is
            // case-sensitive, so neither body branch runs and the consumed body is not read again.
            if (lRequest.getContentType().startsWith("text/xml")) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Loading XML POST data.");
                }
                SAXReader saxReader = new SAXReader();
                // DOCTYPE declarations are rejected and external entities are not resolved, so a
                // posted document cannot make the parser load other content.
                saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document lPostDocument = saxReader.read(lRequest.getInputStream());
                // Registered under xmlPostData, the same name the JSON branch uses, so a dialog
                // reads both body types the same way.
                XMLDataSet lDataSet = new XMLDataSet("xmlPostData", lPostDocument);
                lDialog.registerDataSet(lDataSet);
            }

            if (lRequest.getContentType().startsWith("application/json")) {
                // InputStreamReader without a charset decodes the body with the platform default
                // charset, not the request's declared encoding.
                BufferedReader br = new BufferedReader(new InputStreamReader(lRequest.getInputStream()));
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                // Only an object or an array is converted; for any other result xml stays empty,
                // parsing the empty bytes below throws, and the request goes to the error path.
                JSON json = JSONSerializer.toJSON(sb.toString());
                String xml = "";
                if (json instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) json;
                    // Walks the whole tree and marks every nested array so the serializer expands
                    // its elements, before writing the XML.
                    setArrayExpandableElements(jsonObj);

                    XMLSerializer xmlSerializer = new XMLSerializer();

                    xmlSerializer.setTypeHintsCompatibility(false);
                    xmlSerializer.setSkipNamespaces(true);
                    xmlSerializer.setTypeHintsEnabled(false);
                    xmlSerializer.setForceTopLevelObject(true);
                    // Type hints and namespaces are switched off, so the XML holds only element
                    // names and text under a json root.
                    xmlSerializer.setRootName("json");
                    xml = xmlSerializer.write(jsonObj);
                } else if (json instanceof JSONArray) {
                    JSONArray jsonArr = (JSONArray) json;
                    setArrayExpandableElements(jsonArr);

                    XMLSerializer xmlSerializer = new XMLSerializer();
                    xmlSerializer.setTypeHintsCompatibility(false);
                    xmlSerializer.setSkipNamespaces(true);
                    xmlSerializer.setTypeHintsEnabled(false);
                    xmlSerializer.setForceTopLevelObject(true);
                    xmlSerializer.setRootName("json");
                    // A top-level array has no key to name it, so the array and its items get the
                    // fixed names records and record under the json root.
                    xmlSerializer.setArrayName("records");
                    xmlSerializer.setElementName("record");
                    xml = xmlSerializer.write(jsonArr);

                }
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Loading JSON TO XML POST data:\n" + xml);
                }
                // getBytes uses the platform default charset, and the parser reads the bytes with
                // the encoding in the serializer's declaration, if any.
                Document lPostDocument = new SAXReader().read(new ByteArrayInputStream(xml.getBytes()));
                XMLDataSet lDataSet = new XMLDataSet("xmlPostData", lPostDocument);
                lDialog.registerDataSet(lDataSet);
            }

            if (log4j.isDebugEnabled()) {
                log4j.debug("submitDialog... target:" + lTarget);
            }
            // Runs only after the context, target and any body dataset are in place; its
            // exceptions reach the catch below.
            lDialog.submitDialog();
        } catch (Throwable t) {
            String errorID = handleThrowable(t, lRequest, response);
            AccessLogger.logError(lRequest, errorID, lContext, lDialog, lRequestID);
        }

        // Reached after success and after a caught error, but not after the forced-GET,
        // empty-parameter or cntxt-failure returns above.
        AccessLogger.logEnd(lRequest, "-", lContext, lDialog, lRequestID);
    }

    /**
     * The recursion tries each value first as an array and then as an object; getJSONArray and
     * getJSONObject throw on other types, so scalar values fall through both catches and are left
     * alone.
     */
    private void setArrayExpandableElements(JSONObject obj) {
        Iterator<String> i = obj.keys();
        while (i.hasNext()) {
            String key = i.next();
            try {
                JSONArray arr = obj.getJSONArray(key);
                arr.setExpandElements(true);
                setArrayExpandableElements(arr);
            }
            catch (Exception e) {
                try {
                    setArrayExpandableElements(obj.getJSONObject(key));
                }
                catch (Exception e1) {
                    // nothing
                }
            }
        }
    }

    /**
     * Same walk as the object version, but by index; nested arrays are marked and descended into,
     * objects are descended into, and scalars are skipped.
     */
    private void setArrayExpandableElements(JSONArray arr) {
        for (int i = 0; i < arr.size(); i++) {
            try {
                JSONArray nestedArr = arr.getJSONArray(i);
                nestedArr.setExpandElements(true);
                setArrayExpandableElements(nestedArr);
            }
            catch (Exception e) {
                try {
                    setArrayExpandableElements(arr.getJSONObject(i));
                }
                catch (Exception e1) {
                    // nothing
                }
            }
        }
    }

    /**
     * The dialog writes its XML into a pipe on a worker thread while this thread reads the other
     * end. A pipe holds only a small buffer, so the writer blocks until the reader drains it;
     * generating on this same thread would stall once the buffer filled. Steps before the hand-off
     * (loading, generateDialogInit) run here, so their failures reach the outer catch directly.
     * The writer is closed in finally in every case.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (servletEncoding != null) response.setCharacterEncoding(servletEncoding);
        // Taken before the try so the finally block can close it; handleThrowable writes through
        // this same response writer on errors.
        PrintWriter lWriter = response.getWriter();
        Context lContext = null;
        Dialog lDialog = null;
        String lRequestID = "";
        try {
            InitServlet.setNDC(request);
            if (log4j.isDebugEnabled()) {
                log4j.debug("==========================");
            }
            if (log4j.isDebugEnabled()) {
                log4j.debug("processing request: " + request.getMethod() + " " + request.getRequestURL() + " / " + CollectionUtil.toString(request.getParameterMap()));
            }

            synchronized (this) {
                if (!iInitialized) {
                    initialize();
                }
            }

            initSession(request, response);

            HeaderUtil.setHeaders(response);

            //resolve the cddid
            String lCddid = request.getParameter("cddid");
            if (lCddid == null) {
                throw new ServletException("CDDID parameter is undefined in request or cntxt");
            }

            //load the dialog
            lDialog = loadDialogClass(lCddid);
            if (lDialog == null) {
                throw new ServletException("No dialog loaded (null)");
            }

            // The dialog encoding also picks the charset of the pipe writer built below, so it
            // must be set before the Context is created.
            if (servletEncoding != null) lDialog.setEncoding(servletEncoding);

            boolean lLegacyMode = lDialog.getLegacyMode();

            // Strips the first three characters of a matching name. Example: setCTX_user=5 stores
            // session attribute CTX_user as 5, and clrCTX_user removes CTX_user.
            if (lLegacyMode) {
                // are there session attribute handling instruction passed on as parameter?
                Enumeration lParameterNamesEnum = request.getParameterNames();
                while (lParameterNamesEnum.hasMoreElements()) {
                    String lParameterName = (String) lParameterNamesEnum.nextElement();
                    if (lParameterName.startsWith("setCTX_")) {
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("setting in session: " + lParameterName.substring(3) + "=" + request.getParameter(lParameterName));
                        }
                        request.getSession().setAttribute(lParameterName.substring(3), request.getParameter(lParameterName));
                    }
                    if (lParameterName.startsWith("clrCTX_")) {
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("removing session: " + lParameterName.substring(3));
                        }
                        request.getSession().removeAttribute(lParameterName.substring(3));
                    }
                }
            }

            // now create output piped stream so we can send it through XSLT later but
            // produce the response in an asynchronous manner
            PipedInputStream lPipedInputStream = new PipedInputStream();
            final PipedOutputStream lPipedOutputStream = new PipedOutputStream(lPipedInputStream);
            OutputStream lOutputStream = null;
            ByteArrayOutputStream lTeeByteArrayOutputStream = null;
            // if debug enabled we also send output using a tee to a ByteArrayOutputStream that we will later send to the log file
            if (!log4j.isDebugEnabled()) {
                lOutputStream = lPipedOutputStream;
            } else {
                lTeeByteArrayOutputStream = new ByteArrayOutputStream();
                lOutputStream = new TeeOutputStream(lPipedOutputStream, lTeeByteArrayOutputStream);
            }
            final ByteArrayOutputStream lTeeByteArrayOutputStreamFinal = lTeeByteArrayOutputStream;

            // The dialog writes through this PrintWriter, which encodes with the dialog's encoding
            // into the pipe or the tee.
            lContext = new Context(request, response, ConfigurationProperties.get(), request.getParameterMap(), new PrintWriter(new OutputStreamWriter(lOutputStream, lDialog.getEncoding())));
            lDialog.setContext(lContext);
            lRequestID = AccessLogger.logStart(request, "-", lDialog, lContext);
            if (log4j.isDebugEnabled()) {
                log4j.debug("loadDialog...");
            }
            // Loading and generateDialogInit happen on this thread before submit, so the worker
            // only runs generateDialog.
            lDialog.loadDialog(false);

            final Dialog lDialogFinal = lDialog;
            final Context lContextFinal = lContext;
            // Gathers failures from the worker and from the XSLT transform; the XSLT branch
            // rethrows the first entry after the pipe is closed.
            final List<Throwable> lDialogExceptions = new ArrayList<Throwable>();
            if (log4j.isDebugEnabled()) {
                log4j.debug("generateDialog...");
            }

            lDialog.generateDialogInit();

            iExecutorService.submit(new Runnable() {
                public void run() {
                    try {
                        lDialogFinal.setContext(lContextFinal);
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("Generating the dialog in a separate thread, the HTTP thread will wait for this one to finish.");
                        }
                        lDialogFinal.generateDialog(false);
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("Dialog generated ok");
                        }
                    } catch (final Throwable e) {
                        // The error is recorded before the pipe is closed, so when the reader then
                        // fails, the generation error sits ahead of the transform error in the
                        // list.
                        lDialogExceptions.add(e);
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("Problem generating the dialog, we're closing the whole pipe so the HTTP thread will not block.\n" + ExceptionUtil.describe(e));
                        }
                        // someone should know that this dialog was faulty and shutdown the pipe...
                        IOUtil.close(lPipedInputStream);
                        IOUtil.close(lPipedOutputStream);
                        return;
                    } finally {
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("Close (and flush) stream so it can be handed over to the XSLT engine.");
                        }
                        // Closing the writer flushes its buffer and closes the pipe's write end,
                        // which gives the reader end of stream; without it the copy or transform
                        // would keep waiting.
                        IOUtil.close(lContextFinal.getOutputWriter());
                    }
                    // log the debug output
                    if (lTeeByteArrayOutputStreamFinal != null) {
                        try {
                            byte[] lContent = lTeeByteArrayOutputStreamFinal.toByteArray();
                            if (lContent == null || lContent.length == 0) {
                                if (log4j.isDebugEnabled()) {
                                    log4j.debug("Dialog generated no output!");
                                }
                            } else {
                                SAXReader lReader = new SAXReader();
                                ByteArrayInputStream lByteArrayInputStream = new ByteArrayInputStream(lContent);
                                Document lDocument = lReader.read(lByteArrayInputStream);
                                lByteArrayInputStream.close();
                                StringWriter lStringWriter = new StringWriter();
                                OutputFormat lOutputFormat = OutputFormat.createPrettyPrint();
                                lOutputFormat.setEncoding("UTF-8");
                                lOutputFormat.setNewLineAfterDeclaration(false);
                                lOutputFormat.setNewlines(true);
                                XMLWriter lXMLWriter = new XMLWriter(lStringWriter, lOutputFormat);
                                lXMLWriter.write(lDocument);
                                log4j.debug(lStringWriter.toString());
                            }
                        } catch (Throwable e) {
                            if (log4j.isDebugEnabled()) {
                                log4j.debug(ExceptionUtil.describe(e));
                            }
                            IOUtil.close(lPipedInputStream);
                            if (e instanceof RuntimeException) {
                                throw (RuntimeException) e;
                            }
                            throw new RuntimeException(e);
                        }
                    }
                }
            });

            //this statement handles session redirects...
            String[] parts = request.getRequestURI().split("/");
            String lRedirectKey = "DialogRedirect" + parts[parts.length - 1] + "?" + request.getQueryString();
            String redirectedUrl = (String) request.getSession().getAttribute(lRedirectKey);

            // A stored redirect is sent once as an absolute URL with an explicit port, then
            // removed from the session so the next identical request is not redirected.
            if (redirectedUrl != null && !redirectedUrl.equals("")) {
                response.addHeader("CheyenneRedirected", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/" + redirectedUrl);
                request.getSession().removeAttribute(lRedirectKey);

            }

            //set filename in response (if defined in annotation), so the browser downloads the output.
            String lFilename = lDialog.getAnnotation(ANNOTATION_DOWNLOADAS);
            if (log4j.isDebugEnabled()) {
                log4j.debug("annotation " + ANNOTATION_DOWNLOADAS + "=" + lFilename );
            }
            if (lFilename != null) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Setting Content-Disposition to " + lFilename);
                }
                // Both output branches below call setContentType again, so this type is replaced
                // there and only the Content-Disposition header stays.
                response.setContentType("application/x-download");
                response.setHeader("Content-Disposition", "attachment; filename=" + lFilename);
            } else {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("annotation " + ANNOTATION_ALLOWCACHE +"=" + lDialog.getAnnotation(ANNOTATION_ALLOWCACHE) );
                }
                if (!lDialog.isAnnotationTrue(ANNOTATION_ALLOWCACHE) && !HeaderUtil.isCacheHeaderSet()) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Setting NoCache headers");
                    }
                    ServletUtil.setNoCache(response);
                }
            }

            if (log4j.isDebugEnabled()) {
                log4j.debug("Resolving cmode");
            }
            // cmode comes from the dialog first and from the DD_STYLE_DEFAULT configuration
            // second; an empty string counts as not set at each step, and no value means raw XML
            // output.
            String lXsltId = lDialog.resolveSingleVariableAsString("cmode");
            if (lXsltId != null && lXsltId.length() == 0) {
                lXsltId = null;
            }
            if (lXsltId == null) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("CMODE not found in resolve, using DD default 'DD_STYLE_DEFAULT' from configuration.");
                }
                lXsltId = lContext.getConfigurationParameter("DD_STYLE_DEFAULT");
                if (lXsltId != null && lXsltId.length() == 0) {
                    lXsltId = null;
                }
            }
            if (log4j.isDebugEnabled()) {
                log4j.debug("lXsltId (aka CMODE) =" + lXsltId);
            }

            // Kept so the template lookup can fall back to the id without its prefix.
            String lUnprefixedXsltId = lXsltId;
            if (lXsltId != null) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Resolving cmodeprefix");
                }
                String lXsltIdPrefix = lDialog.resolveSingleVariableAsString("cmodeprefix");
                if (lXsltIdPrefix != null) {
                    // Both parts are trimmed before joining. Example: prefix " pre " and cmode
                    // list give pre/list. Without a prefix the id is trimmed only later, before
                    // lookup.
                    lXsltId = lXsltIdPrefix.trim() + "/" + lXsltId.trim();
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("cmodePrefix found, new lXsltId (aka CMODE) =" + lXsltId);
                    }
                }
            }

            if (lXsltId == null) {
                // no XSLT templates specified, so we just return the output of the dialog...
                if (log4j.isDebugEnabled()) {
                    log4j.debug("CMODE not set, outputting XML");
                }
                // Raw output is copied as it arrives from the pipe, with the dialog's content type
                // or text/xml when it has none.
                response.setContentType(lDialog.getContentType() != null ? lDialog.getContentType() : "text/xml");
                IOUtil.copy(lPipedInputStream, lWriter);
            } else {
                // we're continueing with XSLT templates and we're almost there...
                // now convert cntxt to parameter string.
                Map<String, String[]> lCntxt = new HashMap<String, String[]>();
                Enumeration lParameterNamesEnum = request.getParameterNames();
                while (lParameterNamesEnum.hasMoreElements()) {
                    String lParameterName = (String) lParameterNamesEnum.nextElement();
                    String[] lParameterValue = request.getParameterValues(lParameterName);
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Adding to CNTXT: " + lParameterName + " = " + ArrayUtil.toString(lParameterValue));
                    }
                    lCntxt.put(lParameterName, lParameterValue);
                }

                if (log4j.isDebugEnabled()) {
                    log4j.debug("Serializing CNTXT: " + lCntxt);
                }
                ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
                // The same per-session pair that doPost uses: the private key signs here and the
                // public key verifies the string when it comes back.
                KeyPair lKeyPair = prepareKeyPair(request);
                PublicKey lPublicKey = lKeyPair.getPublic();

                Cipher lCipher = Cipher.getInstance("RSA");
                lCipher.init(Cipher.ENCRYPT_MODE, lPublicKey);
                new CipherOutputStream(lByteArrayOutputStream, lCipher);
                ObjectOutputStream lObjectOutputStream = new ObjectOutputStream(lByteArrayOutputStream);
                lObjectOutputStream.writeObject(lCntxt);
                String lCntxtString = null;
                try {
                    // Serialization and signing happen before any template lookup, so a failure
                    // here never reaches the XSLT engine.
                    lCntxtString = ContextToString(lCntxt, lKeyPair);
                } catch (Throwable e) {
                    // the reader is closed, so the dialog's thread stops writing to the pipe
                    IOUtil.close(lPipedInputStream);
                    String errorId = handleThrowable(e, request, response);
                    AccessLogger.logError(request, errorId, lContextFinal, lDialog, lRequestID);
                    return;
                }

                lXsltId = lXsltId.trim();
                if (log4j.isDebugEnabled()) {
                    log4j.debug("XsltId=" + lXsltId + ", finding the templates");
                }
                // Tries the prefixed id first and then the plain one. Example: pre/list not found
                // falls back to list; without a prefix both ids are equal and the second lookup is
                // skipped.
                Templates lTemplates = lContext.getTemplates(lXsltId);
                if (lTemplates == null && !ObjectUtil.equals(lXsltId, lUnprefixedXsltId)) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("XsltId=" + lXsltId + ", not found, trying unprefixed XsltId=" + lUnprefixedXsltId);
                    }
                    lTemplates = lContext.getTemplates(lUnprefixedXsltId);
                }
                if (lTemplates == null) {
                    // The read end is closed before throwing so the worker's next write fails
                    // instead of blocking on a full pipe.
                    IOUtil.close(lPipedInputStream);
                    throw new CheyenneEngineException("No templates found for " + lXsltId + (lUnprefixedXsltId == null ? "" : (" and " + lUnprefixedXsltId)));
                }
                Transformer lTransformer = lTemplates.newTransformer();
                // The stylesheet's output method supplies the content type when no media-type is
                // declared. Example: method html gives text/html.
                String lContentType = lTransformer.getOutputProperty(OutputKeys.METHOD);

                lTransformer.setParameter("DD_CONFIG_FILE", lDialog.resolve("%DD_CONFIG_FILE%"));
                lTransformer.setParameter("DD_XSLT_PARAM", lDialog.resolve("%DD_XSLT_PARAM%"));
                lTransformer.setParameter("DD_DIAG_MODE", lDialog.getDiagMode());
                // The stylesheet receives the signed context string so the page it renders can
                // post it back as the cntxt parameter.
                lTransformer.setParameter("cntxt", lCntxtString);

                if (log4j.isDebugEnabled()) {
                    log4j.debug("content type: " + lContentType);
                }
                if (lTransformer.getOutputProperty("media-type") != null && !lTransformer.getOutputProperty("media-type").equals("")) {
                    response.setContentType(lTransformer.getOutputProperty("media-type"));
                } else {
                    response.setContentType("text/" + lContentType);
                }
                Source lSource = null;
                // Without a configured factory class the JVM's default parser reads the pipe;
                // otherwise a namespace-aware factory of that class is created for each request.
                if (iSAXParserFactoryClassname == null) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Using JVM's XML parser");
                    }
                    lSource = new StreamSource(lPipedInputStream);
                } else {
                    try {
                        SAXParserFactory lSAXParserFactory = (SAXParserFactory) Class.forName(iSAXParserFactoryClassname).newInstance();
                        lSAXParserFactory.setNamespaceAware(true);
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("SAXParserFactory=" + lSAXParserFactory.getClass().getName());
                        }

                        lSource = new SAXSource(lSAXParserFactory.newSAXParser().getXMLReader(), new InputSource(lPipedInputStream));
                    } catch (IllegalAccessException e) {
                        throw new ServletException(e);
                    } catch (InstantiationException e) {
                        throw new ServletException(e);
                    } catch (ClassNotFoundException e) {
                        throw new ServletException(e);
                    }
                }
                try {
                    // The transform reads the pipe until the worker closes the writer; its failure
                    // is recorded instead of thrown so the pipe is closed first.
                    lTransformer.transform(lSource, new StreamResult(lWriter));
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("XSLT transform completed.");
                    }
                } catch (final Throwable t) {
                    lDialogExceptions.add(t);
                }
                // a transform that stopped early leaves the dialog's thread no reader otherwise
                IOUtil.close(lPipedInputStream);
                // The first recorded failure is rethrown; a RuntimeException keeps its type, while
                // anything else is wrapped in ServletException for the outer catch.
                if (lDialogExceptions.size() > 0) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Exception received from dialog generation, rethrowing that");
                    }
                    if (lDialogExceptions.get(0) instanceof RuntimeException) {
                        throw (RuntimeException) lDialogExceptions.get(0);
                    }
                    throw new ServletException(lDialogExceptions.get(0));
                }
            }

            // Reached only when no exception was thrown; datasets registered during generation are
            // removed from the dialog here.
            AccessLogger.logEnd(request, "-", lContext, lDialog, lRequestID);
            if (lDialog != null) {
                lDialog.unregisterAllDataSets();
            }

        } catch (Throwable t) {
            // Any failure, including the dialog's own rethrown error, is logged with a numbered id
            // and answered according to the exceptionHandling setting.
            String errorId = handleThrowable(t, request, response);
            AccessLogger.logError(request, errorId, lContext, lDialog, lRequestID);
        } finally {
            IOUtil.close(lWriter);
        }
    }

    /**
     * Request attributes filled in before forwarding to a configured error page, so that page can
     * show the throwable, its id and the full message.
     */
    public static final String EXCEPTION = CheyenneServlet.class.getName() + ".Exception";
    public static final String EXCEPTION_ID = CheyenneServlet.class.getName() + ".ExceptionId";
    public static final String EXCEPTION_MESSAGE = CheyenneServlet.class.getName() + ".ExceptionMessage";

    /**
     * Dialog annotation names read in doGet; allowCache suppresses the no-cache headers and
     * downloadAs supplies the download file name.
     */
    public static final String ANNOTATION_ALLOWCACHE = "allowCache";
    public static final String ANNOTATION_DOWNLOADAS = "downloadAs";
    /**
     * Header doPost adds, set to true, when a POST arrives without parameters.
     */
    public static final String HDR_REPOST_REQUEST = "HDR_REPOST_REQUEST";

    /**
     * Builds an id from CalendarUtil.filePrefixLong() and the next counter value. Example: counter
     * 41 gives [<prefix>_42]. It logs the id, message, request and stack. The exceptionHandling
     * setting then picks one of three responses: a true-like value gives a 500 with a fixed
     * plain-text message ending in the id; another non-empty value forwards to that path; an empty
     * one gives a 500 with the full message. If this handling throws, both exceptions are logged
     * and an empty id is returned.
     */
    private String handleThrowable(Throwable throwable, HttpServletRequest request, HttpServletResponse response) {
        try {
            // getSession creates a session if the request has none, so the counter is reached
            // through the servlet context even for a first request.
            AtomicLong lExceptionCounter = (AtomicLong) request.getSession().getServletContext().getAttribute(EXCEPTION_COUNTER);
            String lId = "[" + CalendarUtil.filePrefixLong() + "_" + lExceptionCounter.addAndGet(1) + "]";
            String lMessage = lId + "\n\n" + throwable.getMessage() + "\n\n" + ServletUtil.describeFull(request) + "\n\n" + ExceptionUtil.describe(throwable);
            log4j.error(lMessage);
            String lExceptionHandling = ConfigurationProperties.get().get2(this, "exceptionHandling");
            if (StringUtil.equalsTrueInSomeForm(lExceptionHandling)) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("ExceptionHandling is true, so we just print a simple text");
                }
                response.setStatus(500);
                response.setContentType("text/plain");
                // Plain text with the id only, so the stack trace and request dump stay in the
                // log.
                response.getWriter().write("Er is een fout opgetreden, meldt het volgende nummer aan de helpdesk " + lId);
                return lId;
            } else if (!StringUtil.isEmpty(lExceptionHandling)) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("ExceptionHandling is " + lExceptionHandling + ", so we will forward the request there");
                }
                request.setAttribute(EXCEPTION, throwable);
                request.setAttribute(EXCEPTION_ID, lId);
                request.setAttribute(EXCEPTION_MESSAGE, lMessage);
                // The wrapper reports GET so the error target handles the forward as a GET, even
                // when the failing request was a POST or PUT.
                request.getRequestDispatcher(lExceptionHandling).forward(new ErrorRequest(request), response);
                return lId;
            } else {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("ExceptionHandling is not set, so we will dump the exception");
                }
                // This mode logs the message a second time before writing the same text, stack
                // trace included, to the response.
                log4j.error(lMessage);
                response.setStatus(500);
                response.setContentType("text/plain");
                response.getWriter().write(lMessage);
                return lId;
            }
        } catch (Throwable t) {
            log4j.error(ExceptionUtil.describe(t) + "\n\n\nWHEN HANDLING:\n\n" + ExceptionUtil.describe(throwable));
            return "";
        }
    }

    /**
     * Load a dialog object. First the cddid is prefixed with the configured dialog package
     * (or the default application package); if that class is not found the bare cddid is tried.
     */
    private Dialog loadDialogClass(String cddid) throws InstantiationException, IllegalAccessException, ClassNotFoundException, ServletException {
        // Class name example: DialogPackage a.b and cddid Foo give a.b.Foo. With no package and
        // application name app the name is nl.evlavel.chyapp.app.Foo, and without either it is
        // nl.evlavel.chyapp.Foo. Only ClassNotFoundException triggers the retry with the bare
        // cddid; a found class that is not a Dialog fails at once.
        Dialog lDialog = null;

        //lets find the package

        String lPackage = ConfigurationProperties.get().get2(this, "DialogPackage");
        String lClassname = null;
        try {
            if (lPackage != null && lPackage.length() > 0) {
                lClassname = lPackage + "." + cddid;
            } else {
                String lApplicationName = ConfigurationProperties.get().getApplicationName();
                lClassname = "nl.evlavel.chyapp." + (lApplicationName != null && lApplicationName.length() > 0 ? (lApplicationName + ".") : "") + cddid;
            }
            if (log4j.isDebugEnabled()) {
                log4j.debug("Trying to load class: " + lClassname);
            }

            // With no dialog class loader set, classes come from the loader that loaded this
            // servlet.
            if (iDialogClassLoader != null) {
                lDialog = instantiateDialog(iDialogClassLoader, lClassname);
            } else {
                lDialog = instantiateDialog(this.getClass().getClassLoader(), lClassname);
            }
        } catch (ClassNotFoundException e) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Trying to load class: " + cddid);
            }
            if (iDialogClassLoader != null) {
                lDialog = instantiateDialog(iDialogClassLoader, cddid);
            } else {
                lDialog = instantiateDialog(this.getClass().getClassLoader(), cddid);
            }
        }
        return lDialog;
    }

    /**
     * The subtype check comes before newInstance, so a non-dialog class is never instantiated; the
     * class needs an accessible no-argument constructor, and each call creates a fresh dialog.
     */
    private Dialog instantiateDialog(ClassLoader pClassLoader, String pClassname) throws InstantiationException, IllegalAccessException, ClassNotFoundException, ServletException {
        Class<?> lClass = pClassLoader.loadClass(pClassname);
        if (!Dialog.class.isAssignableFrom(lClass)) {
            throw new ServletException("Class " + pClassname + " is not a dialog");
        }
        return (Dialog) lClass.newInstance();
    }

    /**
     * Finds or creates one wrapper per cddid in the runtime context. The second lookup inside the
     * lock ensures two threads asking for the same new cddid add only one wrapper.
     */
    private Dialog getDialogClass(String cddid) throws ClassNotFoundException, ServletException {
        DialogWrapper wrapper = rctxt.getWrapper(cddid);

        if (wrapper == null) {
            synchronized (this) {
                wrapper = rctxt.getWrapper(cddid);
                if (wrapper == null) {
                    wrapper = new DialogWrapper(cddid, this.getServletContext(), rctxt);
                    rctxt.addWrapper(cddid, wrapper);
                }
            }
        }

        return wrapper.getDialog();
    }

    /**
     * Built from determineURLs; URLClassLoader(URL[]) uses the system class loader as its parent.
     */
    class DialogClassLoader extends URLClassLoader {

        public DialogClassLoader() {
            super(determineURLs(CheyenneServlet.this));
        }

    }

    /**
     * Used only when forwarding to the configured error page; every other request method passes
     * through unchanged.
     */
    class ErrorRequest extends HttpServletRequestWrapper {

        public ErrorRequest(HttpServletRequest pRequest) {
            super(pRequest);
        }

        public String getMethod() {
            return "GET";
        }
    }

    /**
     * Collects the URL of WEB-INF/classes and of each .jar in WEB-INF/lib, in that order, skipping
     * URLs already in the list; a URL that cannot be formed is logged at debug and left out.
     */
    private static URL[] determineURLs(CheyenneServlet cheyenneServlet) {
        List<URL> lURLs = GenericsUtil.newArrayList();

        URL lURL = null;
        try {
            File lClassesDir = new File(cheyenneServlet.getServletContext().getRealPath("/WEB-INF/classes"));
            if (log4j.isDebugEnabled()) {
                log4j.debug("Checking for classloader " + lClassesDir.getAbsolutePath());
            }
            if (lClassesDir.exists()) {
                lURL = lClassesDir.toURI().toURL();
                if (!lURLs.contains(lURL)) {
                    lURLs.add(lURL);
                }
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Adding to classloader " + lURL);
                }
            }
        } catch (MalformedURLException e) {
            if (log4j.isDebugEnabled()) {
                log4j.debug(lURL + "\n" + ExceptionUtil.describe(e));
            }
        }

        File lLibDir = new File(cheyenneServlet.getServletContext().getRealPath("/WEB-INF/lib"));
        if (log4j.isDebugEnabled()) {
            log4j.debug("Checking for classloader " + lLibDir.getAbsolutePath());
        }
        if (lLibDir.exists()) {
            File[] lFiles = lLibDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            for (File lJarFile : lFiles) {
                try {
                    lURL = lJarFile.toURI().toURL();
                    if (!lURLs.contains(lURL)) {
                        lURLs.add(lURL);
                    }
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Adding to classloader " + lURL);
                    }
                } catch (MalformedURLException e) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug(lURL + "\n" + ExceptionUtil.describe(e));
                    }
                }
            }
        }

        String lClassPath = System.getProperty("java.class.path");
        String[] lClassPathItems = StringUtil.tokenizeDelimitedToArray(lClassPath, File.pathSeparator);
        for (int i = 0; i < 0; i++) {
            try {
                File lFile = new File(lClassPathItems[i]);
                if (lFile.exists()) {
                    lURL = lFile.toURI().toURL();
                    if (!lURLs.contains(lURL)) {
                        lURLs.add(lURL);
                    }
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Adding to classloader " + lURL);
                    }
                    continue;
                }
            } catch (MalformedURLException e) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug(lURL + "\n" + ExceptionUtil.describe(e));
                }
            }
            try {
                lURL = new URL(lClassPathItems[i]);
                if (!lURLs.contains(lURL)) {
                    lURLs.add(lURL);
                }
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Adding to classloader " + lURL);
                }
            } catch (MalformedURLException e) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug(lURL + "\n" + ExceptionUtil.describe(e));
                }
            }
        }

        return lURLs.toArray(new URL[] {});
    }

    /**
     * When null, loadDialogClass uses this servlet's own class loader.
     */
    volatile DialogClassLoader iDialogClassLoader = null;
    /**
     * Created in init and set to null in destroy; it holds the dialog wrappers used by
     * getDialogClass.
     */
    private DialogRuntimeContext rctxt;

    /**
     * Each session gets one 1024-bit RSA key pair, created on first use and stored in the session;
     * both signing in doGet and verifying in doPost read it from here.
     */
    private KeyPair prepareKeyPair(HttpServletRequest request) throws ServletException {

        try {
            KeyPair lKeyPair = (KeyPair) request.getSession().getAttribute(ATTRIBUTE_KEYPAIR);
            if (lKeyPair == null) {
                KeyPairGenerator lKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
                lKeyPairGenerator.initialize(1024);
                lKeyPair = lKeyPairGenerator.generateKeyPair();
                request.getSession().setAttribute(ATTRIBUTE_KEYPAIR, lKeyPair);
            }
            return lKeyPair;
        } catch (NoSuchAlgorithmException e) {
            throw new ServletException(e);
        }
    }

    private static final String ATTRIBUTE_KEYPAIR =
            CheyenneServlet.class.getName() + "..keyPair";

    /**
     * Any non-null flag value, including working, counts as initialized, so later requests skip
     * the init dialog. A missing SessionInitDialog setting or a dialog that cannot be loaded
     * leaves the flag at working, and it is not retried. Only a completed loadDialog sets done,
     * and exceptions thrown by loadDialog propagate to the caller.
     */
    private void initSession(HttpServletRequest request, HttpServletResponse response) {
        HttpSession lSession = request.getSession();
        if (lSession.getAttribute(ATTRIBUTE_SESSION_INITIALIZED) != null) {
            // session already initialized
            return;
        }
        // Only the first write of the flag is inside the session lock; the earlier check and the
        // later writes are not.
        synchronized (lSession) {
            lSession.setAttribute(ATTRIBUTE_SESSION_INITIALIZED, "working");
        }
        String lSessionInitDialog = ConfigurationProperties.get().get2(this, "SessionInitDialog");
        if (lSessionInitDialog == null) {
            // nothing to initialize
            return;
        }
        if (log4j.isDebugEnabled()) {
            log4j.debug("Initializing Session using dialog: " + lSessionInitDialog);
        }
        Dialog lDialog;
        try {
            lDialog = loadDialogClass(lSessionInitDialog);
        } catch (Throwable e) {
            log4j.warn("Session Initialization Dialog " + lSessionInitDialog + " not found", e);
            return;
        }
        // The init dialog gets the current request's parameters and no output writer, so it writes
        // nothing to the response.
        Context lContext = new Context(request, response, ConfigurationProperties.get(), request.getParameterMap(), null);
        lDialog.setContext(lContext);
        if (log4j.isDebugEnabled()) {
            log4j.debug("loadDialog of " + lSessionInitDialog);
        }
        lDialog.loadDialog();
        lSession.setAttribute(ATTRIBUTE_SESSION_INITIALIZED, "done");
    }

    private final String ATTRIBUTE_SESSION_INITIALIZED = "cheyenne.session.init";

    /**
     * Serves the merged query and multipart parameters in place of the container's view of them.
     * The body methods report a zero-length TEXT/PLAIN body, and read always returns 0, so nothing
     * later re-reads the consumed multipart stream.
     */
    private HttpServletRequestWrapper createAnonymousRequestWrapper(final HttpServletRequest lRequest, final Map<String, List<String>> lParameters, final Map<String, String[]> lParameterArrays) {
        return new HttpServletRequestWrapper(lRequest) {

            public String getParameter(String name) {
                List<String> lValues = lParameters.get(name);
                // Returns the first value in the list; query values come before multipart values
                // of the same name.
                return lValues == null ? null : lValues.get(0);
            }

            public Map<String, String[]> getParameterMap() {
                return Collections.unmodifiableMap(lParameterArrays);
            }

            public Enumeration<String> getParameterNames() {
                // Names come from a TreeMap, so they are listed in sorted order.
                return new IteratorToEnumerationAdapter(lParameters.keySet().iterator());
            }

            public String[] getParameterValues(String name) {
                return lParameterArrays.get(name);
            }

            public String getContentType() {
                return "TEXT/PLAIN";
            }

            public int getContentLength() {
                return 0;
            }

            public ServletInputStream getInputStream() {
                return new ServletInputStream() {
                    public int read() throws IOException {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * The TreeMap keeps names sorted; each list becomes an array once so the wrapper can return it
     * directly.
     */
    private Map<String, String[]> createArrayVersionOfParameters(Map<String, List<String>> lParameters) {
        Map<String, String[]> lParameterArrays = new TreeMap<String, String[]>();
        for (String lName : lParameters.keySet()) {
            lParameterArrays.put(lName, lParameters.get(lName).toArray(new String[] {}));
        }
        return lParameterArrays;
    }

    /**
     * Null values are dropped; the first value creates the list, and a repeated name appends to
     * it.
     */
    private void addValueToParameters(Map<String, List<String>> lParameters, String lName,
                                      String lValue) {
        if (lValue != null) {
            if (!lParameters.containsKey(lName)) {
                lParameters.put(lName, new ArrayList<String>());
            }
            lParameters.get(lName).add(lValue);
        }
    }

    /**
     * getString decodes a part that declares no charset as ISO-8859-1; re-encoding to the same
     * bytes and decoding as UTF-8 recovers the text. Example: é sent as the UTF-8 bytes C3 A9
     * reads as Ã©, and the round trip turns it back into é.
     */
    private void handleParameter(Map<String, List<String>> lParameters, FileItem pPart) throws UnsupportedEncodingException {
            if(pPart.isFormField()) {
                if (log4j.isDebugEnabled()) log4j.debug("multipart item encoding: " + pPart.getContentType());
                String lName = pPart.getFieldName();

                String lValue = pPart.getString();
                if (log4j.isDebugEnabled()) log4j.debug("forcing UTF-8 decoding for multipart parameter.");
                lValue = new String(lValue.getBytes("ISO-8859-1"), "UTF-8");

                if (log4j.isDebugEnabled()) log4j.debug("param; name=" + lName + ", value=" + lValue);
                if (!lParameters.containsKey(lName)) {
                    lParameters.put(lName, new ArrayList<String>());
                }
                lParameters.get(lName).add(lValue);
            }

        }

    /**
     * Copies the container's parameters into sorted lists; for a multipart request these are the
     * parameters the container parsed without reading the body.
     */
    private Map<String, List<String>> getParametersFromRequest(HttpServletRequest request) {
        Map<String, List<String>> lParameters = new TreeMap<String, List<String>>();
        for (Enumeration<String> lEnum = request.getParameterNames(); lEnum.hasMoreElements();) {
            String lName = lEnum.nextElement();
            String[] lValues = request.getParameterValues(lName);
            if (log4j.isDebugEnabled()) {
                log4j.debug("queryparam; name=" + lName + ", value=" + Arrays.asList(lValues));
            }
            if (!lParameters.containsKey(lName)) {
                lParameters.put(lName, new ArrayList<String>());
            }
            lParameters.get(lName).addAll(Arrays.asList(lValues));
        }
        return lParameters;
    }

    /**
     * XSS security version of deserialization, returns an untampered context or fails.
     */
    private Map<String, String[]> StringToContext(String pCntxtStr,KeyPair pKeypair) {
        // Expects base64 JSON, a colon, then a base64 signature; the base64 alphabet has no colon,
        // so the split gives the two parts. A string without a colon makes contextParts[1] throw
        // inside the try, which is rethrown as a RuntimeException.
        String[] contextParts = pCntxtStr.split("\\:");

        byte[] lSignatureBytes = null;
        try {
            lSignatureBytes = Base64.decode(contextParts[1]);

            Signature privateSignature = Signature.getInstance("SHA256withRSA");
            privateSignature.initVerify(pKeypair.getPublic());
            // The signature covers the base64 text itself, the same UTF-8 bytes ContextToString
            // signed, so the check runs before anything is decoded.
            privateSignature.update(contextParts[0].getBytes("UTF-8"));

            if (!privateSignature.verify(lSignatureBytes)) {
                throw new InvalidParameterException("Context is tampered");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Map<String, String[]> retVal = new HashMap<String, String[]>();
        byte[] contextBytes = Base64.decode(contextParts[0]);
        // Decoded with the platform default charset; every value must be a JSON array, or
        // getJSONArray throws, and JSON that is not an object gives an empty map.
        String contextString = new String(contextBytes);
        JSON json = JSONSerializer.toJSON(contextString);
        if (json instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) json;
            Iterator keys = jsonObj.keys();
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                JSONArray values = jsonObj.getJSONArray(key);
                String[] stringArray = new String[values.size()];
                for (int i=0;i<values.size();i++)
                {
                    stringArray[i]=values.getString(i);
                }
                retVal.put(key, stringArray);
            }
        }
        return retVal;
    }

    /**
     * XSS delivery version of serialization of context variable.
     */
    private String ContextToString(Map<String, String[]> pCntxt,KeyPair pKeypair) {
        JSONObject contextStruct = new JSONObject();
        //loop over all entries
        for(String key : pCntxt.keySet()) {
            String[] values = pCntxt.get(key);
            JSONArray valueArray = new JSONArray();
            for( String value : values) {
                valueArray.add(value);
            }
            contextStruct.put(key, valueArray);
        }


        try {
            String contextBase = Base64.encodeString(contextStruct.toString());

            Signature privateSignature = Signature.getInstance("SHA256withRSA");
            privateSignature.initSign(pKeypair.getPrivate());
            privateSignature.update(contextBase.getBytes("UTF-8"));
            byte[] lSignatureBytes = privateSignature.sign();
            String sign = new String(Base64.encode(lSignatureBytes));
            // The base64 JSON and the signature are joined with a colon, the separator
            // StringToContext splits on.
            return contextBase + ":" + sign;
        } catch (Exception e) {
            throw new RuntimeException("Signing context error", e);
        }
    }
}

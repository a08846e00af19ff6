package nl.evlavel.cheyenne.engine.servlet;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Class for the logging of the access to applications.
 */
public class AccessLogger {
    private static Logger                                log4j                  = Log4jUtil.createLogger();
    private static Logger                                log4jAccess            = Logger.getLogger("chyAccessLog");
    /**
     * Holds one map per entry of the "chyAccessLog.logParameters" group, each with "UrlParam" and
     * "Default" keys. It stays empty until init runs, and then only the fixed columns are written.
     */
    private static List iLogParameters         = new ArrayList();
    private static boolean                               iInitialized           = false;
    /**
     * Fixed columns occupy indexes 0 to 10, and configured columns start at this index. Adding a
     * fixed column means raising this value.
     */
    private static int                                   iFixedParams           = 11;

    private AccessLogger() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Init this accesslog
     */
    public static void init() {
        // Only when not initialized
        if (!iInitialized) {
            // Configuration is read only once; later calls do not pick up changes.
            iInitialized = true;
            // Get Configurationproperties
            iLogParameters.addAll(ConfigurationProperties.get().getGroupedCollection("chyAccessLog.logParameters").values());
        }
    }

    /**
     * Returns a new UID that callers pass to logEnd or logError, so START and END/ERROR lines can
     * be paired. Note the argument order: Dialog comes before Context here, but after it in logEnd
     * and logError.
     */
    public static String logStart(HttpServletRequest pRequest, String pResponse, Dialog pDialog, Context pContext) {
        UID lId = new UID();
        String lRequestID = lId.toString();
        log(pRequest, pResponse, pContext, pDialog, "START", lRequestID);
        return lRequestID;
    }

    public static void logEnd(HttpServletRequest pRequest, String pResponse, Context pContext, Dialog pDialog, String pRequestID) {
        log(pRequest, pResponse, pContext, pDialog, "END", pRequestID);
    }

    public static void logError(HttpServletRequest pRequest, String pResponse, Context pContext, Dialog pDialog, String pRequestID) {
        log(pRequest, pResponse, pContext, pDialog, "ERROR", pRequestID);
    }

    /**
     * Writes one tab separated line to the access log
     */
    public static void log(HttpServletRequest pRequest, String pResponse, Context pContext, Dialog pDialog, String pMarker, String pRequestID) {
        // Passing false means this lookup never creates a session. The branch without a context
        // below calls getSession(), which does create one.
        HttpSession lSess = pRequest.getSession(false);
        // Create Array of parameters
        String[] lLogParameters = new String[iLogParameters.size() + iFixedParams];
        // Request id
        lLogParameters[0] = pRequestID;
        // Start/End
        lLogParameters[1] = pMarker;
        // Remoteaddr
        lLogParameters[2] = pRequest.getRemoteAddr();
        // Get some parameters from context or session
        if (pContext != null) {
            // SessionID
            lLogParameters[3] = pContext.getConfigurationParameter("SESSIONID");
            // From context userName
            lLogParameters[4] = pContext.getConfigurationParameter("cusername");
        } else {
            // SessionID
            lLogParameters[3] = pRequest.getSession().getId();
            // get UserName from principal
            lLogParameters[4] = pRequest.getUserPrincipal() != null ? pRequest.getUserPrincipal().getName() : null;
        }
        // The role column stays null when there is no dialog.
        if (pDialog != null) {
            // Current role
            lLogParameters[5] = pDialog.getRole();
        }
        // Method GET or POST
        lLogParameters[6] = pRequest.getMethod();
        // Full request url + query string
        lLogParameters[7] = pRequest.getRequestURI() + ((pRequest.getQueryString() != null) ? ("?" + pRequest.getQueryString()) : "");
        // Chyenne return code
        lLogParameters[8] = pResponse;
        // Referer
        if (pRequest.getHeader("referer") != null) {
            // An absent referer is written as an empty string, never as null.
            lLogParameters[9] = "" + pRequest.getHeader("referer");
        } else {
            lLogParameters[9] = "";
        }
        // Parameters list
        lLogParameters[10] = CollectionUtil.toString(pRequest.getParameterMap());
        // log all configurable parameters
        String lUrlParam = "";
        // Names in UrlParam are tried in order. Each name checks the request parameter, then the
        // session attribute, then the dialog's %name% (an empty value is ignored), before the next
        // name is tried. With "lang,locale", a session "lang" beats a request "locale". A missing
        // Default is logged as "null".
        String lUrlParamDefault = "";
        // Loop through the configured parameters
        for (int i = 0; i < iLogParameters.size(); i++) {
            // Get the parameter to grab
            lUrlParam = (String) ((Map) iLogParameters.get(i)).get("UrlParam");
            // Get default parameter
            lUrlParamDefault = (String) ((Map) iLogParameters.get(i)).get("Default");
            // Use default value for this parameter
            lLogParameters[i + iFixedParams] = "" + lUrlParamDefault;
            // Loop through the list
            for (String lParam : lUrlParam.split(",")) {
                // Get the parameter from the request
                if (pRequest.getParameter(lParam) != null) {
                    // Log this value
                    lLogParameters[i + iFixedParams] = "" + pRequest.getParameter(lParam);
                    // Got value, exit
                    break;
                } else if (lSess != null && lSess.getAttribute(lParam) != null) {
                    // Log value from session
                    lLogParameters[i + iFixedParams] = "" + lSess.getAttribute(lParam).toString();
                    break;
                }
                // Do we have a dia context ?
                else if (pDialog != null) {
                    // Resolve from dialog
                    String lDiagValue = pDialog.resolve("%" + lParam + "%");
                    if (lDiagValue != null && !lDiagValue.isEmpty()) {
                        lLogParameters[i + iFixedParams] = "" + lDiagValue;
                        break;
                    }
                }
            }
            // Only debug in debug mode
            if (log4j.isDebugEnabled()) {
                log4j.debug("Log Parameter: " + lUrlParam + " value: " + lLogParameters[i + iFixedParams]);
            }
        }
        // Create the csv log line
        String lLogLine = StringUtil.makeCSV("\t", lLogParameters);
        // Log the result
        log4jAccess.info(lLogLine);
    }
}

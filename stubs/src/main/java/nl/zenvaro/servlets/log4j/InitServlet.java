package nl.zenvaro.servlets.log4j;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.NDC;

/**
 * Stand-in for the outside library's log4j servlet helper: puts the web application, and the
 * request's session, on log4j's nested diagnostic context of the current thread.
 */
public class InitServlet {

    public static void setNDC(ServletContext context) {
        NDC.clear();
        NDC.push(context.getContextPath());
    }

    public static void setNDC(HttpServletRequest request) {
        NDC.clear();
        NDC.push(request.getContextPath() + " " + request.getRemoteAddr()
                + (request.getRequestedSessionId() == null ? "" : " " + request.getRequestedSessionId()));
    }
}

package nl.zenvaro.servlets;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.CollectionUtil;

/**
 * Stand-in for the outside library's ServletUtil: response headers and a request as text.
 */
public class ServletUtil {

    public static void setNoCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /** Method, URL, query string, headers and parameters of the request. */
    public static String describeFull(HttpServletRequest request) {
        StringBuilder lText = new StringBuilder();
        lText.append(request.getMethod()).append(' ').append(request.getRequestURL());
        if (request.getQueryString() != null) {
            lText.append('?').append(request.getQueryString());
        }
        lText.append('\n');
        for (Enumeration<?> lNames = request.getHeaderNames(); lNames != null && lNames.hasMoreElements();) {
            String lName = (String) lNames.nextElement();
            lText.append(lName).append(": ").append(request.getHeader(lName)).append('\n');
        }
        lText.append("parameters: ").append(CollectionUtil.toString(request.getParameterMap()));
        return lText.toString();
    }
}

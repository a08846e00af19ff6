package nl.zenvaro.util.pool;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the outside library's pool factory: one JdbcConnectionPool per pool id for the
 * whole web application, kept in the servlet context.
 */
public class JdbcConnectionPoolFactoryServletUtils {

    public static Object getConnectionPool(HttpSession session, String id) {
        ServletContext lContext = session.getServletContext();
        String lKey = JdbcConnectionPool.class.getName() + "." + id;
        synchronized (lContext) {
            Object lPool = lContext.getAttribute(lKey);
            if (lPool == null) {
                lPool = new JdbcConnectionPool(id);
                lContext.setAttribute(lKey, lPool);
            }
            return lPool;
        }
    }
}

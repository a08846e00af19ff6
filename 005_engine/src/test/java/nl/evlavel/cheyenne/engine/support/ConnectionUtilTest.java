/*
 * Builds a Context as a dynamic proxy that answers only three methods. Borrowing gives an H2
 * in-memory database in PostgreSQL mode, getJdbcType gives 2, and returning closes the connection.
 * Any other method throws, so the test also fails if getCharsetName needs more of the Context than
 * these.
 */
package nl.evlavel.cheyenne.engine.support;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;

import nl.evlavel.cheyenne.engine.Context;

import org.junit.Test;

/**
 * The charset of a PostgreSQL connection, asked of H2 in its PostgreSQL mode.
 */
public class ConnectionUtilTest {

    @Test
    public void postgresqlServerEncodingGivesItsJavaCharset() {
        Context lContext = (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "borrowJdbcConnection":
                            // A new connection each time to the named in-memory database "pg"; it
                            // lives as long as a connection to it is open.
                            return DriverManager.getConnection("jdbc:h2:mem:pg;MODE=PostgreSQL");
                        case "getJdbcType":
                            return 2;
                        case "returnJdbcConnection":
                            ((Connection) args[0]).close();
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        // For connection name "pg", the server encoding must come back as "UTF8".
        assertEquals("UTF8", ConnectionUtil.getCharsetName(lContext, "pg"));
    }
}

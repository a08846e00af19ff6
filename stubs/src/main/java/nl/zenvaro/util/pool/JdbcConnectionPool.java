package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Stand-in for the outside library's JDBC connection pool: keeps the returned connections of one
 * database for reuse. The database is given in the configuration file by pool id:
 * jdbc.&lt;id&gt;.driver, jdbc.&lt;id&gt;.url, jdbc.&lt;id&gt;.user and jdbc.&lt;id&gt;.password.
 */
public class JdbcConnectionPool {

    private final String iId;
    private final Deque<Connection> iIdle = new ArrayDeque<Connection>();

    public JdbcConnectionPool(String id) {
        iId = id;
        String lDriver = setting("driver");
        if (lDriver != null) {
            try {
                Class.forName(lDriver);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("JDBC driver of pool " + id + " not found: " + lDriver, e);
            }
        }
    }

    private String setting(String name) {
        return ConfigurationProperties.get().get("jdbc." + iId + "." + name);
    }

    public synchronized Connection borrowConnection() {
        try {
            while (!iIdle.isEmpty()) {
                Connection lConnection = iIdle.pop();
                if (!lConnection.isClosed()) {
                    return lConnection;
                }
            }
            String lUrl = setting("url");
            if (lUrl == null) {
                throw new IllegalStateException("No jdbc." + iId + ".url in the configuration");
            }
            return DriverManager.getConnection(lUrl, setting("user"), setting("password"));
        } catch (SQLException e) {
            throw new IllegalStateException("No connection for pool " + iId, e);
        }
    }

    public synchronized void returnConnection(Connection connection) {
        iIdle.push(connection);
    }
}

package nl.veltetra.xam.api;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

/**
 * Stand-in for the outside XAM library's XAMAddressTable: one page of the answers of an address.
 */
public class XAMAddressTable {

    private final Context iContext = new Context(new LinkedHashMap<Integer, Question>());

    public XAMAddressTable(Connection connection, int pageSize, int currentPage, String address) {
    }

    public Context getContext() {
        return iContext;
    }

    public ResultSet getResultSet() {
        throw new UnsupportedOperationException("XAM address tables");
    }

    public void close() {
    }
}

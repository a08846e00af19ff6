package nl.veltetra.xam.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside XAM library's XAMAddressTable: one page of the answers of an address.
 * In this stand-in an address names a set of questions, and its answers form a table with one
 * row per row id and one column per question. It reads two tables through the given connection:
 * xam_question(address, question_id, question_name, display_order) and
 * xam_answer(address, row_id, question_id, answer_value). The page holds the column row_id and
 * a column c&lt;display_order&gt;_val per question, pages numbered from 1.
 */
public class XAMAddressTable {

    private final Context iContext;
    private final PreparedStatement iStatement;
    private final ResultSet iResultSet;

    public XAMAddressTable(Connection connection, int pageSize, int currentPage, String address) throws SQLException {
        Map<Integer, Question> lQuestions = new LinkedHashMap<Integer, Question>();
        try (PreparedStatement lStatement = connection.prepareStatement(
                "select question_id, question_name, display_order from xam_question where address = ? order by display_order")) {
            lStatement.setString(1, address);
            try (ResultSet lResultSet = lStatement.executeQuery()) {
                while (lResultSet.next()) {
                    lQuestions.put(lResultSet.getInt(1), new Question(lResultSet.getString(2), lResultSet.getInt(3)));
                }
            }
        }
        if (lQuestions.isEmpty()) {
            throw new IllegalArgumentException("No questions for the address " + address);
        }
        iContext = new Context(lQuestions);

        StringBuilder lSql = new StringBuilder("select a.row_id");
        for (Question lQuestion : lQuestions.values()) {
            lSql.append(", max(case when q.display_order = ? then a.answer_value end) as c")
                    .append(lQuestion.getDisplayOrder()).append("_val");
        }
        lSql.append(" from xam_answer a join xam_question q on q.address = a.address and q.question_id = a.question_id")
                .append(" where a.address = ? group by a.row_id order by a.row_id limit ? offset ?");
        iStatement = connection.prepareStatement(lSql.toString());
        int lIndex = 1;
        for (Question lQuestion : lQuestions.values()) {
            iStatement.setInt(lIndex++, lQuestion.getDisplayOrder());
        }
        iStatement.setString(lIndex++, address);
        iStatement.setInt(lIndex++, pageSize);
        iStatement.setInt(lIndex, (currentPage - 1) * pageSize);
        iResultSet = iStatement.executeQuery();
    }

    public Context getContext() {
        return iContext;
    }

    public ResultSet getResultSet() {
        return iResultSet;
    }

    public void close() {
        try {
            iStatement.close();
        } catch (SQLException e) {
            // the statement is given up either way
        }
    }
}

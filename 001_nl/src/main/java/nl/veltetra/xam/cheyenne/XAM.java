/*
 * Runtime object that a compiled page builds for each xam element: the setters fill in id, action,
 * address and paging, start() does nothing, and finish() does the work. For the read action,
 * finish opens an XAMAddressTable on a JDBC connection. It then turns the table's question context
 * into a header data set and its result set into a data set, and registers both with the dialog.
 * The connection is the one given to setConnection, or else one borrowed from the dialog and
 * handed back afterwards.
 */
package nl.veltetra.xam.cheyenne;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.veltetra.xam.api.Context;
import nl.veltetra.xam.api.Question;
import nl.veltetra.xam.api.XAMAddressTable;
import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The XAMNodes in the Cheyenne pages are translated to method calls on this
 * class in the compiled servlets.
 * 
 */
public class XAM {
	private static Logger	log4j				= Log4jUtil.createLogger();

	private Dialog			iDialog				= null;
	private String			iId					= null;
	private String			iAction				= null;
	private String			iAddress			= null;
	private int				iPageSize			= 25;
	private int				iCurrentPage		= 0;
	private Connection		iConnection			= null;

	/**
	 * Forces XAM to use this connection instead of borrowing one from the
	 * dialog.
	 */
	public void setConnection(Connection pValue) {
		iConnection = pValue;
	}

	
	public String getId() {
		return iId;
	}

	public void setId(String pId) {
		iId = pId;
	}

	public String getAction() {
		return iAction;
	}

	public void setAction(String pAction) {
		iAction = pAction;
	}

	public String getAddress() {
		return iAddress;
	}

	public void setAddress(String pAddress) {
		iAddress = pAddress;
	}

	public int getPageSize() {
		return iPageSize;
	}

	public void setPageSize(int pPageSize) {
		iPageSize = pPageSize;
	}

	public void setPageSize(String pPageSize) {
		// Integer.parseInt throws NumberFormatException for text that is not a whole number.
		iPageSize = Integer.parseInt(pPageSize);
	}

	public int getCurrentPage() {
		return iCurrentPage;
	}

	public void setCurrentPage(int pCurrentPage) {
		iCurrentPage = pCurrentPage;
	}

	public void setCurrentPage(String pCurrentPage) {
		iCurrentPage = Integer.parseInt(pCurrentPage);
	}

	public Dialog getDialog() {
		return iDialog;
	}
	
	public void setDialog(Dialog pDialog) {
		iDialog = pDialog;
	}

	public void setJdbcConnectionName(String value) {
		iJdbcConnectionName = value;
	}

	public String getJdbcConnectionName() {
		// A name set through setJdbcConnectionName wins. Otherwise the dialog's default is used,
		// so a dialog is required in that case.
		String lJdbcConnectionName = (iJdbcConnectionName != null) ? iJdbcConnectionName
				: getDialog().getDefaultJdbcConnectionName();
		if (log4j.isDebugEnabled())
			log4j.debug("Using JdbcConnectionName=" + lJdbcConnectionName);
		return lJdbcConnectionName;
	}

	private String	iJdbcConnectionName	= null;

	public XAM(Dialog pDialog) {
		iDialog = pDialog;
	}

	public XAM() {
	}

	/**
	 * Prints the given address to standard output.
	 */
	public void append(String pXAMAddress) {
		System.out.println(pXAMAddress);
	}

	public void start() {
	}

	public void finish() {

		log4j.info("XAM.finish called");

		Connection lConnection = null;
		XAMAddressTable lTable = null;

		// getAction() must be non-null here. Any other action, including write, does nothing past
		// the first log line.
		if (getAction().equals("read")) {

			if (log4j.isDebugEnabled()) {
				log4j.debug("xam address: " + getAddress());
				log4j.debug("page size: " + getPageSize());
				log4j.debug("current page: " + getCurrentPage());
			}

			Map<String, List<Object>> lHeaders = new HashMap<String, List<Object>>();
			try {
				lConnection = getConnection();

				lTable = new XAMAddressTable(lConnection, getPageSize(),
						getCurrentPage(), getAddress());

				// generate headers from questions

				lHeaders.put("question_id", new ArrayList<Object>());
				lHeaders.put("question_name", new ArrayList<Object>());
				lHeaders.put("question_displayorder", new ArrayList<Object>());
				lHeaders.put("field", new ArrayList<Object>());

				Context lContext = lTable.getContext();
				// Each question adds one entry at the same position in all four lists, so the
				// lists stay parallel. A question with display order 3 gets the field name c3_val.
				for (Map.Entry<Integer, Question> lQuestionEntry : lContext
						.getQuestions().entrySet()) {
					Question lQuestion = lQuestionEntry.getValue();

					lHeaders.get("question_id").add(lQuestionEntry.getKey());
					lHeaders.get("question_name").add(
							lQuestion.getQuestionName());
					lHeaders.get("question_displayorder").add(
							lQuestion.getDisplayOrder());
					lHeaders.get("field").add(
							"c" + lQuestion.getDisplayOrder() + "_val");
				}

				SQLDataSet lHeaderSet = new SQLDataSet(lHeaders);
				SQLDataSet lDataSet = new SQLDataSet(lTable.getResultSet());

				// With id orders, the two sets are registered as orders_header and orders.
				lHeaderSet.setId(getId() + "_header");
				lDataSet.setId(getId());

				log4j.info("Headerset:" + lHeaders);
				log4j.info("Dataset:" + lDataSet);

				// Without a dialog, the data sets are built but not registered anywhere.
				if (iDialog != null) {
					iDialog.registerDataSet(lHeaderSet);
					iDialog.registerDataSet(lDataSet);
				}
			} catch (Exception e) {
				// Any Exception, checked or unchecked, is rethrown wrapped in
				// CheyenneEngineException with the original as its cause.
				throw new CheyenneEngineException("Error in xam opperation", e);
			} finally {
				// Runs on success and on failure: the table is closed first, then the connection
				// is handed back.
				if (lTable != null) {
					lTable.close();
				}
				returnConnection(lConnection);
			}
			log4j.info("logj4 XAM.finish returns");

		}
	}

	private Connection getConnection() {
		// When no connection was forced, each finish call borrows a fresh one under
		// getJdbcConnectionName.
		if (iConnection == null)
			return getDialog().borrowJdbcConnection(getJdbcConnectionName());
		else
			return iConnection;
	}

	private void returnConnection(Connection pConnection) {
		// a connection set through setConnection is not released here
		if (iConnection == null)
			getDialog().returnConnection(getJdbcConnectionName(), pConnection);
	}

}

package nl.evlavel.cheyenne.engine.support;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <p>
 * Handy connection utils
 * </p>
 */
public class ConnectionUtil {
	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.1.2.1 $"; //$NON-NLS-1$
	private static Logger log4j = Log4jUtil.createLogger();

	// Map oracle and postgresql character encodings to Java versions
	private static Map<String, String> iOraMap = new HashMap<String, String>();
	private static Map<String, String> iPgMap   = new HashMap<String, String>();
	private static Map<String, String> iCachedCharsets   = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Keys are the charset names the database reports; values are the Java charset names returned
	 * to callers.
	 */
	static {
		iOraMap.put("WE8ISO8859P1", "ISO-8859-1");
		iOraMap.put("WE8ISO8859P15", "ISO-8859-15");
		iOraMap.put("AL32UTF8", "UTF8");

		iPgMap.put("LATIN1", "ISO-8859-1");
		iPgMap.put("LATIN9", "ISO-8859-15");
		iPgMap.put("UTF8", "UTF8");
	}
	
	//Get database character set
	public static String getCharsetName(Context context, String id) {

		int lDbType            = 0;
		String lDbCharset      = null;
		String lCharset        = "ISO-8859-1";  //set fall-back value for character set encoding from java.nio.charset
		CallableStatement lCallableStatement = null;
		Connection  conn = null;
		
		// Results are cached per connection id, including the ISO-8859-1 fallback. An id whose
		// lookup failed once keeps the fallback and is not queried again.
		if(iCachedCharsets.containsKey(id))
			return iCachedCharsets.get(id);
		
		// Borrowed for every database type. Types other than 1 and 2 skip both lookups and keep
		// the fallback, but still return the connection below.
		conn = context.borrowJdbcConnection(id);
		
		lDbType = context.getJdbcType(id);
		
		// 1 = oracle
		if (lDbType == 1) {
			try {

				if (log4j.isDebugEnabled())
					log4j.debug("Looking up character set for oracle connection: "+id);

				// Expects one row holding the charset name. Any exception, including a missing
				// row, is logged and leaves the fallback in place.
				lCallableStatement = conn.prepareCall("select value from nls_database_parameters where parameter='NLS_CHARACTERSET'");
				lCallableStatement.execute();
				ResultSet rs       = lCallableStatement.getResultSet();
				rs.next();
				lDbCharset = rs.getString(1);

				// For example, AL32UTF8 becomes UTF8. A name not in the map keeps ISO-8859-1.
				if(iOraMap.containsKey(lDbCharset))
					lCharset = iOraMap.get(lDbCharset);
				
			} catch (Exception e) {
				log4j.warn("Database characterset lookup failed",e);
			}
		}
				
		// 2 = postgresql
		if (lDbType == 2) {
			try {

				if (log4j.isDebugEnabled())
					log4j.debug("Looking up character set for postgresql connection: "+id);

				lCallableStatement = conn.prepareCall("show server_encoding");
				lCallableStatement.execute();
				ResultSet rs       = lCallableStatement.getResultSet();
				rs.next();
				lDbCharset = rs.getString(1);

				if(iPgMap.containsKey(lDbCharset))
					lCharset = iPgMap.get(lDbCharset);
				
			} catch (Exception e) {
				log4j.warn("Database characterset lookup failed",e);
			}
		}
		
		if (log4j.isDebugEnabled())
			log4j.debug("Character set for connection "+id+"="+lCharset);
		
		// Reached on both the success path and the caught-exception path, because the catch blocks
		// do not rethrow. Closing the statement also closes its result set.
		JdbcUtil.close(lCallableStatement);
		context.returnJdbcConnection(conn);

		iCachedCharsets.put(id, lCharset);

		return lCharset;
	}

}

package nl.evlavel.cheyenne.compiler.utils;

public class XMLEncoder {

	public static String encode(String string) {

		String lEncString = string;
		
		// Ampersands must be encoded first, or the entities added below would be encoded again.
		lEncString = lEncString.replace("&","&amp;");
		lEncString = lEncString.replace(">","&gt;");
		lEncString = lEncString.replace("<","&lt;");
		lEncString = lEncString.replace("'","&apos;");
		lEncString = lEncString.replace("\"","&quot;");
		
		// quotes that were escaped with a backslash are restored to their escaped form
		lEncString = lEncString.replace("\\&quot;","\\\"");

 	    return lEncString;
	}
}

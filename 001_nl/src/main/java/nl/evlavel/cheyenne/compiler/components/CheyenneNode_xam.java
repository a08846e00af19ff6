/*
 * Turns an xam element into generated Java. ProcessXML copies the action, id, current-page and
 * page-size attributes into this node. WriteStart opens a block that builds an XAM in a uniquely
 * named variable, calls its setters and then start(). WriteEnd calls finish() and closes the
 * block. Mixed content in between goes to that variable's append method.
 */
package nl.evlavel.cheyenne.compiler.components;

/**
 * Compiler node for the <code>xam</code> node. This node generates Java code.
 * 
 */
public class CheyenneNode_xam extends CompilerNode {

	private String	iAction	= null;

	/**
	 * Sets the xam action. Must be one of: <code>read</code>, or
	 * <code>write</code>.
	 */
	public void setAction(String value) {
		// The value is lowercased first, so READ or Write is stored as read or write; a null value
		// fails here with NullPointerException.
		value = value.toLowerCase();
		if (!ACTION_READ.equals(value) && !ACTION_WRITE.equals(value))
			throw new IllegalArgumentException("Action is one of: "
					+ ACTION_READ + ", " + ACTION_WRITE);
		iAction = value;
	}

	public String getAction() {
		return iAction;
	}

	public boolean isWrite() {
		return ACTION_WRITE.equals(iAction);
	}

	public boolean isRead() {
		return ACTION_READ.equals(iAction);
	}

	final public String	ACTION_READ		= "read";
	final public String	ACTION_WRITE	= "write";

	private String		iId				= null;
	
	public void setId(String value) {
		iId = value;
	}
	
	public String getId() {
		return iId;
	}

	private String	iPageSize		= "25";

	public String getPageSize() {
		return iPageSize;
	}

	public void setPageSize(String pPageSize) {
		this.iPageSize = pPageSize;
	}

	private String	iCurrentPage	= "1";

	public String getCurrentPage() {
		return iCurrentPage;
	}

	public void setCurrentPage(String pCurrentPage) {
		this.iCurrentPage = pCurrentPage;
	}

	public void initSub() {
		super.initSub();
		iImports.add(iFileName, "nl.veltetra.xam.cheyenne.XAM");
	}

	public void ProcessXML() {
		super.ProcessXML();

		if (iXMLNode.attributeValue("action") != null)
			setAction(iXMLNode.attributeValue("action").toString());

		if (iXMLNode.attributeValue("id") != null)
			setId(iXMLNode.attributeValue("id").toString());

		if (iXMLNode.attributeValue("current-page") != null)
			setCurrentPage(iXMLNode.attributeValue("current-page").toString());

		if (iXMLNode.attributeValue("page-size") != null)
			setPageSize(iXMLNode.attributeValue("page-size").toString());

	}

	public void _Settings() {
		iCanContainMixedContent = true;
		// The node counter gives each xam element its own variable name, such as lXAM3, so nested
		// or repeated blocks do not clash.
		iXAMName = "lXAM" + getCompiler().getNextUniqueNodeCount();
		iRTFunction = iXAMName + ".append";
		iNamespacePrefix = "xam";
		iChildNodePrefix = "XAMNode_";
	}

	public String	iXAMName	= null;

	public void WriteStart() {
		super.WriteStart();
		write("{");
		write("XAM " + iXAMName + "= new XAM(this);");

		if (getAction() != null)
			write(iXAMName + ".setAction(\"" + getAction() + "\");");

		if (getId() != null)
			write(iXAMName + ".setId(\"" + getId() + "\");");
		
		// Page size and current page are written without quotes, so the attribute text becomes a
		// Java int literal. The defaults 25 and 1 are used when the attribute is absent.
		if (getPageSize() != null)
			write(iXAMName + ".setPageSize(" + getPageSize() + ");");

		if (getCurrentPage() != null)
			write(iXAMName + ".setCurrentPage(" + getCurrentPage() + ");");

		write(iXAMName + ".start();");
	}

	public void WriteEnd() {
		// finish() has to come before the closing brace because the variable exists only inside
		// the block opened in WriteStart.
		write(iXAMName + ".finish();");
		write("}");
		super.WriteEnd();
	}

	protected String getResolveEscape() {
		return "NONE";
	}
}

/*
 * Writes a call that sets the enclosing xam block's address to this element's trimmed text.
 */
package nl.evlavel.cheyenne.compiler.components;

/**
 * Compiler node for the <code>address</code> node. This node generates Java code.
 * 
 */
public class XAMNode_address extends CompilerNode {

	public void WriteStart() {
		super.WriteStart();
		CheyenneNode_xam lParent = (CheyenneNode_xam) iParentNode;
		// Reuses the parent's variable name in place of the one from _Settings; the parent must be
		// a CheyenneNode_xam.
		iXAMName = lParent.iXAMName;
		write(iXAMName + ".setAddress(\"" + iXMLNode.getTextTrim() + "\");");
	}


	private String	iXAMName	= null;

	public void _Settings() {
		iCanContainMixedContent = false;
		iXAMName = "lXAM" + getCompiler().getNextUniqueNodeCount();
		iRTFunction = iXAMName + ".append";
	}

	protected String getResolveEscape() {
		return "NONE";
	}
}

/*
 * Writes one setData call on the variable of the nearest CheyenneNode_type_textfile ancestor,
 * passing the node's text through escapeString; the upward walk stops only at such an ancestor.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_textstatement extends CompilerNode
{
	
	@Override
	public void WriteStart() 
	{
		super.WriteStart();

		// fetch the parent node
		CompilerNode lNode = iParentNode; 
		while (!(lNode instanceof CheyenneNode_type_textfile)) lNode = lNode.iParentNode;
		CheyenneNode_type_textfile lParent = (CheyenneNode_type_textfile) lNode;
		
		write(lParent.iTextfileName +".setData(\"" + escapeString(iData) +"\");");
	
	}

	@Override
	public void _Settings() 
	{
		iCanContainMixedContent = false;
	}

	protected String getResolveEscape()
	{
		return "NONE";
	}

}

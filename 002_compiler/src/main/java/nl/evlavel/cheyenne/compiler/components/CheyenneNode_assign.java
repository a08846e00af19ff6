package nl.evlavel.cheyenne.compiler.components;

/**
 * Emits a braced block holding a uniquely named Assign. Content is passed to it through append,
 * and finish is called before the block closes.
 */
public class CheyenneNode_assign extends CompilerNode
{
	private String iAssignName;

	public String getSeparator()
	{
		return iSeparator;
	}

	private String iSeparator = ";";

	public void ProcessXML()
	{
		super.ProcessXML();
		if ( iXMLNode.attributeValue("separator") != null )
		{
			iSeparator = iXMLNode.attributeValue("separator").toString();
		}
	}
	
	public void WriteEnd()
	{
		write(iAssignName + ".finish();");
		write("}");
		super.WriteEnd();
  }
  public void WriteStart()
  {
  	super.WriteStart();
 		write("{");
  	write("Assign " + iAssignName + " = newAssign();");
  	write(iAssignName + ".start();");
  	write(iAssignName + ".assign(\"" + iXMLNode.getTextTrim() + "\");");
  }
  public void _Settings()
  {
  	iCanContainMixedContent=false;
  	// The node counter keeps the local name unique when assigns repeat or nest in one generated
  	// method.
  	iAssignName = "lAssign" + getCompiler().getNextUniqueNodeCount();
  	iRTFunction = iAssignName + ".append";
  }

}

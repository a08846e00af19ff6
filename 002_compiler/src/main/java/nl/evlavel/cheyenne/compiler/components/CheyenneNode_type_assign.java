/*
 * Generates a braced block that creates an Assign, applies the optional context as its scope and
 * the optional default, and starts it. It then emits one assign(name, value) call for each
 * name=value piece of the element's text, split by the separator regex. WriteEnd writes finish()
 * and the closing brace.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_type_assign extends CompilerNode
{
	
	private String iAssignName;

	private String iTarget;

	private String iDefault;

	private String iContext;

	public String getSeparator()
	{
		return iSeparator;
	}
	/**
	 * This is a regex. A separator directly followed by another one does not split there.
	 */
	private String iSeparator = ";(?!;)";
	
	public void ProcessXML()
	{
		super.ProcessXML();
	
		if (iXMLNode.attributeValue("target") != null)
		{
			iTarget = "\"," + iXMLNode.attributeValue("target").toString() + ",\"";
		}
		
		if (iXMLNode.attributeValue("separator") != null)
		{
			iSeparator = iXMLNode.attributeValue("separator").toString();
		}
		
		if (iXMLNode.attributeValue("default") != null) 
		{
			iDefault = iXMLNode.attributeValue("default").toString();
		}
		
		if (iXMLNode.attributeValue("context") != null) 
		{
			iContext = iXMLNode.attributeValue("context").toString();
		}
		
		// A one-character separator gets the same form; for example, "," becomes ",(?!,)". Regex
		// metacharacters are not quoted.
		if (iSeparator.length() == 1) iSeparator = iSeparator + "(?!" + iSeparator + ")";
		
	}
	
	@Override
	public void WriteEnd()
	{
		write(iAssignName + ".finish();");
		write("}");
		super.WriteEnd();
	}

	@Override
	public void WriteStart(){
		super.WriteStart();
		write("{");
		write("Assign " + iAssignName + " = newAssign();");

		if (iContext != null) {
			write( iAssignName +".setScope(\"" + iContext + "\");");
		}
		
		if (iDefault != null ) {
			write( iAssignName +".setDefault(\"" + iDefault + "\");");
		}
		write(iAssignName + ".start();");
		
		// The appended ;\n ends the last pair; the piece left after it has no = and is dropped.
		String lAssign = iXMLNode.getTextTrim() +";\n";
		
		// With the default separator, a=x;;b=2 splits only at the second semicolon, giving a=x;
		// and b=2.
		String[] lAssigns = lAssign.split(iSeparator);
		
		for (String assignText : lAssigns )
		{
			assignText = assignText.trim();
			// Limit 2 splits at the first = only, so a=b=c yields name a and value b=c; pieces
			// without = are skipped.
			String[] assignVal = assignText.split("=", 2);
			
			if (assignVal.length == 2) //found an assign..
			{
		        write(
		                iAssignName +".assign(\"" + assignVal[0] + "\",\"" + assignVal[1] + "\");");
			}
		}
	}

	@Override
	public void _Settings() {
		iCanContainMixedContent = false;
		iAssignName = "lAssign" + getCompiler().getNextUniqueNodeCount();
		iRTFunction = iAssignName + ".append";
	}
	
	@Override
	protected String getResolveEscape()
	{
		return "NONE";
	}
}

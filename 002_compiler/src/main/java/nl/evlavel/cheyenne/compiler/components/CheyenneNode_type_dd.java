/*
 * Generates a braced block that creates a Redirect, appends the element's trimmed text, finishes
 * it and returns, so no later generated statement in that method runs.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_type_dd extends CompilerNode
{

	private String iRedirName;

	public void ProcessXML()
	{
		super.ProcessXML();		
		// Takes the raw element text, replacing whatever iData held after super.ProcessXML.
		iData = iXMLNode.getText();				
	}

	@Override
	public void WriteEnd() 
	{
		write("}");
		super.WriteEnd();
	}

	@Override
	public void WriteStart()
	{
		super.WriteStart();
		write("{");iTabs++;
		write("Redirect "+ iRedirName + " = newRedirect();");			
		write(iRedirName + ".start();");
		write(iRedirName + ".append(\"" + iData.trim() + "\");");
		write(iRedirName + ".finish();");
		write("return;");
	}


	@Override
	protected String getResolveEscape()
	{
		return "URL";
	}
	@Override
	public void _Settings() {
		iCanContainMixedContent = false;
		iRedirName = "lRedirect" + getCompiler().getNextUniqueNodeCount();
	}

}

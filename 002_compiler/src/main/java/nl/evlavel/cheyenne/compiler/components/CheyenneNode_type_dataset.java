/*
 * Generates a braced block that creates and starts a DatasetAction, then sets action, source and
 * target from the matching attributes. WriteEnd writes finish() and the closing brace.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_type_dataset extends CompilerNode
{
	String iSource = null;
	String iTarget = null;
	String iAction = null;
    String iDSName = null;
	
	public void ProcessXML()
	{
		if (iXMLNode.attributeValue("source") != null)
		{
			iSource = iXMLNode.attributeValue("source").toString();
		}

		if (iXMLNode.attributeValue("target") != null)
		{
			iTarget = iXMLNode.attributeValue("target").toString();
		}
		
		if (iXMLNode.attributeValue("action") != null)
		{
			iAction=iXMLNode.attributeValue("action").toString();
		}
	}
	
	@Override
	public void WriteEnd()
	{
		super.WriteEnd();
		write( iDSName + ".finish();");
		write("}");
	}

	@Override
	public void WriteStart(){
		super.WriteStart();
		write("{");
		write("DatasetAction " + iDSName + " = newDatasetAction();");
		// Here start() is written before the setters, whereas the SOAP and SQL nodes write their
		// setters first.
		write(iDSName + ".start();");
		// An absent attribute is not written, so the component keeps its default.
		if (iAction != null) write(iDSName + ".setAction(\"" + iAction + "\");");
		if (iSource != null) write(iDSName + ".setSource(\"" + iSource + "\");");
		if (iTarget != null) write(iDSName + ".setTarget(\"" + iTarget + "\");");
	}
	
	@Override
	public void _Settings() {
		iCanContainMixedContent = false;
		// A counter-based name keeps a nested block's variable from clashing with an enclosing one
		// still in scope, which Java rejects.
		iDSName = "lDatasetAction" + getCompiler().getNextUniqueNodeCount();
	}


}

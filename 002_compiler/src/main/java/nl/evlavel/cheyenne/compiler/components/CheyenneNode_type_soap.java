/*
 * Generates a braced block that creates a SOAP object and applies the operation attribute as its
 * action, plus the id and the WSDL URL when present, before starting it. WriteEnd writes finish()
 * and the closing brace.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_type_soap extends CompilerNode
{
	protected String  iWSDLUri;
	protected String  iOperation;
	protected String  iId;
    
	/**
	 * Built from getNextUniqueNodeCount() in _Settings, so that nested blocks, where Java forbids
	 * redeclaring a local still in scope, get distinct names.
	 */
	protected String iSOAPName;
	
	public void ProcessXML()
	{
		super.ProcessXML();

		if (iXMLNode.attributeValue("wsdl") != null)
		{
			iWSDLUri = iXMLNode.attributeValue("wsdl").toString();
		}
		
		if (iXMLNode.attributeValue("id") != null)
		{
			iId = iXMLNode.attributeValue("id").toString();
		}

		if (iXMLNode.attributeValue("operation") != null) 
		{
			iOperation = iXMLNode.attributeValue("operation").toString();
		}
		
	}
	
	@Override
	public void WriteStart() 
	{
		super.WriteStart();
		write("{");
        write("SOAP " + iSOAPName + " = newSOAP();");
        if (iOperation != null) {
        	write(iSOAPName +".setAction(\"" + iOperation + "\");");
        }
        
		if (iId != null)
        {
        	write(iSOAPName +".setId(\"" + iId + "\");");
        }
		
        if (iWSDLUri != null)
        {
	        write(iSOAPName +".setWSDLUrl(\"" + iWSDLUri + "\");");
        }
        write(iSOAPName + ".start();");
		
	}

	@Override
	public void WriteEnd() 
	{
		write(iSOAPName + ".finish();");
		write("}");
		super.WriteEnd();
	}

	@Override
	public void _Settings() 
	{
		iCanContainMixedContent = true;
		iLiteralClass = "literal";
		iSOAPName = "lSOAP" + getCompiler().getNextUniqueNodeCount();
		// Unlike the SQL node, iRTFunction here names the append method itself rather than the
		// object.
		iRTFunction =  iSOAPName + ".append";
	}

	@Override
	protected String getResolveEscape()
	{
		return "NONE";
	}

}

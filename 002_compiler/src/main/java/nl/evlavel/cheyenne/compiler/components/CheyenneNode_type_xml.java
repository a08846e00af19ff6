/*
 * Generates code for an xml block. ProcessXML copies the uri, id, action and escaping attributes
 * into fields. WriteStart opens a brace, declares an XML object under a unique name and calls
 * setters for the attributes that were given before start(). WriteEnd emits finish() and closes
 * the brace. _Settings points the runtime append function at that object and names xmlblock as the
 * literal class.
 */
package nl.evlavel.cheyenne.compiler.components;

/**
 * <b>Usage:</b><br>
 * 
 * <code>
 *  &lt;xml action="READ|WRITE" uri="proxy URI" id="Identifier"&gt;<br>
 *  &lt;/xml&gt;
 * </code>
 */
public class CheyenneNode_type_xml extends CompilerNode
{
    protected String iUri;
    protected String iId;
    protected String iAction;
    /**
     * Stays null unless an escaping attribute is present; only getResolveEscape reads it.
     */
    private String iEscaping = null;

    public CheyenneNode_type_xml()
    {

    }

    public String getEscaping()
    {
        return iEscaping;
    }

    public void setEscaping(String pEscaping)
    {
        iEscaping = pEscaping;
    }

    /**
     * Set in _Settings from the compiler's counter, e.g. lXML12; WriteStart and WriteEnd both use
     * it.
     */
    protected String iXMLName;

    public void ProcessXML()
    {
        super.ProcessXML();

        if (iXMLNode.attributeValue("uri") != null)
        {
            iUri = iXMLNode.attributeValue("uri").toString();
        }
        if (iXMLNode.attributeValue("id") != null)
        {
            iId = iXMLNode.attributeValue("id").toString();
        }
        if (iXMLNode.attributeValue("action") != null)
        {
            iAction = iXMLNode.attributeValue("action").toString();
        }
        if (iXMLNode.attributeValue("escaping") != null)
        {
            this.setEscaping(iXMLNode.attributeValue("escaping").toString());
        }
    }

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        write("XML " + iXMLName + " = newXML();");
        if (iAction != null)
        {
            write(iXMLName + ".setAction(\"" + iAction + "\");");
        }
        if (iId != null)
        {
            write(iXMLName + ".setId(\"" + iId + "\");");
        }
        if (iUri != null)
        {
            write(iXMLName + ".setUri(\"" + iUri + "\");");
        }
        write(iXMLName + ".start();");
    }

    public void WriteEnd()
    {
        write(iXMLName + ".finish();");
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = true;
        iLiteralClass = "xmlblock";
        iXMLName = "lXML" + getCompiler().getNextUniqueNodeCount();
        // With a name of lXML12 this becomes lXML12.append, naming the generated object's append
        // method as this node's runtime function.
        iRTFunction = iXMLName + ".append";
    }

    @Override
    protected String getResolveEscape()
    {
        log4j.info("Escaping asked: " + iEscaping);
        // The match ignores case, so "None" and "NONE" also give NONE; any other value, or no
        // attribute, returns null.
        if (iEscaping != null && iEscaping.equalsIgnoreCase("none"))
        {
            log4j.info("Return NONE");
            return "NONE";
        }
        else
        {
            return null;
        }
    }

}

/*
 * Generates code for an xml element. ProcessXML passes the action, id, uri and escaping attributes
 * through setters, and setAction checks the action. WriteStart opens a brace, declares an XML
 * object under a unique counter-based name, emits setters for the values that were given and calls
 * start(). WriteEnd emits finish() and closes the brace. _Settings makes that object's append
 * method the runtime function, and escaping="none" in any case makes getResolveEscape return NONE.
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
public class CheyenneNode_xml extends CompilerNode
{
    private String iUri = null;

    public void setUri(String value)
    {
        iUri = value;
    }

    public String getUri()
    {
        return iUri;
    }

    private String iAction = null;

    public void setAction(String value)
    {
        // Lowercasing makes the check case-insensitive, e.g. "WRITE" is stored as "write"; any
        // other value throws IllegalArgumentException, which ProcessXML does not catch.
        value = value.toLowerCase();
        if ("read".equals(value) || "write".equals(value))
            iAction = value;
        else
            throw new IllegalArgumentException("Action is one of: read, write");
    }

    public String getAction()
    {
        return iAction;
    }

    /**
     * Returns false while no action is set; isRead works the same way.
     */
    public boolean isWrite()
    {
        return "write".equals(iAction);
    }

    public boolean isRead()
    {
        return "read".equals(iAction);
    }

    /**
     * These match the two strings that setAction accepts.
     */
    public final String ACTION_READ = "read";
    public final String ACTION_WRITE = "write";

    private String iId = null;

    public void setId(String value)
    {
        iId = value;
    }

    public String getId()
    {
        return iId;
    }

    private String iEscaping = null;

    public String getEscaping()
    {
        return iEscaping;
    }

    public void setEscaping(String pEscaping)
    {
        iEscaping = pEscaping;
    }

    private String iXMLName;

    public void ProcessXML()
    {
        super.ProcessXML();

        if (iXMLNode.attributeValue("action") != null)
        {
            setAction(iXMLNode.attributeValue("action").toString());
        }
        if (iXMLNode.attributeValue("id") != null)
        {
            setId(iXMLNode.attributeValue("id").toString());
        }
        if (iXMLNode.attributeValue("uri") != null)
        {
            setUri(iXMLNode.attributeValue("uri").toString());
        }
        if (iXMLNode.attributeValue("escaping") != null)
        {
            setEscaping(iXMLNode.attributeValue("escaping").toString());
        }
    }

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        write("XML " + iXMLName + " = newXML();");
        if (getAction() != null)
        {
            // The emitted action is always the lowercased form that setAction stored.
            write(iXMLName + ".setAction(\"" + getAction() + "\");");
        }
        if (getId() != null)
        {
            write(iXMLName + ".setId(\"" + getId() + "\");");
        }
        if (getUri() != null)
        {
            write(iXMLName + ".setUri(\"" + getUri() + "\");");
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
        // With a counter value of 3 the name becomes lXML3 and the runtime function becomes
        // lXML3.append.
        iXMLName = "lXML" + getCompiler().getNextUniqueNodeCount();
        iRTFunction = iXMLName + ".append";
    }

    @Override
    protected String getResolveEscape()
    {
        // Any value other than none (ignoring case), or a missing attribute, gives null.
        if (iEscaping != null && iEscaping.equalsIgnoreCase("none"))
        {
            return "NONE";
        }
        else
        {
            return null;
        }
    }

}

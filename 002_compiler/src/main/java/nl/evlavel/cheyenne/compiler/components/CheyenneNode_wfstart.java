/*
 * Generates a braced WFStart block. ProcessXML requires the as attribute and throws
 * MissingArgumentException without it; name, version, scope and url are optional. WriteStart sets
 * name, version and url when given, always sets as, sets scope if present, then calls start().
 * _Settings allows text content and makes lWFStart.append the runtime function for this node.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_wfstart extends CompilerNode
{

    public void ProcessXML()
    {
        super.ProcessXML();
        if (iXMLNode.attributeValue("name") != null)
        {
            iName = iXMLNode.attributeValue("name").toString();
        }
        if (iXMLNode.attributeValue("as") == null)
        {
            throw new MissingArgumentException(this, "as missing on wfstart");
        }
        iAs = iXMLNode.attributeValue("as").toString();
        if (iXMLNode.attributeValue("version") != null)
        {
            iVersion = iXMLNode.attributeValue("version").toString();
        }
        if (iXMLNode.attributeValue("scope") != null)
        {
            iScope = iXMLNode.attributeValue("scope").toString();
        }
        if (iXMLNode.attributeValue("url") != null)
        {
            iUrl = iXMLNode.attributeValue("url").toString();
        }
    }

    private String iName = null;
    private String iAs = null;
    private String iVersion = null;
    private String iScope = null;
    private String iUrl = null;

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        write("WFStart lWFStart = new WFStart(this);");
        if (iName != null)
        {
            write("lWFStart.setName(\"" + iName + "\");");
        }
        if (iVersion != null)
        {
            write("lWFStart.setVersion(\"" + iVersion + "\");");
        }
        if (iUrl != null)
        {
            write("lWFStart.setUrl(\"" + iUrl + "\");");
        }
        // Written unconditionally because ProcessXML has already rejected a node without as.
        write("lWFStart.setAs(\"" + iAs + "\");");
        if (iScope != null)
        {
            write("lWFStart.setScope(\"" + iScope + "\");");
        }
        write("lWFStart.start();");
    }

    public void WriteEnd()
    {
        write("lWFStart.finish();");
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = true;
        // Points at the fixed local name declared in WriteStart, so the runtime function resolves
        // only inside that braced block.
        iRTFunction = "lWFStart.append";
    }

}

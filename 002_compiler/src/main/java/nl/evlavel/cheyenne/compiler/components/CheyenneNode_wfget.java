/*
 * Generates code for a WFGet step. ProcessXML requires the wf and var attributes and throws a
 * MissingArgumentException naming the one that is missing; it also reads the optional local, id,
 * as and scope. WriteStart emits a braced block that builds WFGet with this, sets wf and var, sets
 * only the optional values that were given, then calls start(). WriteEnd emits finish() and the
 * closing brace.
 */
package nl.evlavel.cheyenne.compiler.components;

import nl.zenvaro.util.StringUtil;

public class CheyenneNode_wfget extends CompilerNode
{

    private String iWf;
    private String iVar;

    public void ProcessXML()
    {
        super.ProcessXML();
        if (iXMLNode.attributeValue("wf") == null)
        {
            throw new MissingArgumentException(this, "wf missing on WFGet");
        }
        iWf = iXMLNode.attributeValue("wf").toString();
        if (iXMLNode.attributeValue("var") == null)
        {
            throw new MissingArgumentException(this, "var missing on WFGet");
        }
        iVar = iXMLNode.attributeValue("var").toString();
        if (iXMLNode.attributeValue("local") != null)
        {
            // Stored boxed, so null means the attribute was absent and no setLocal call is
            // emitted.
            iLocal = new Boolean(StringUtil.equalsTrueInSomeForm(iXMLNode.attributeValue("local")));
        }
        if (iXMLNode.attributeValue("id") != null)
        {
            iId = iXMLNode.attributeValue("id").toString();
        }
        if (iXMLNode.attributeValue("as") != null)
        {
            iAs = iXMLNode.attributeValue("as").toString();
        }
        if (iXMLNode.attributeValue("scope") != null)
        {
            iScope = iXMLNode.attributeValue("scope").toString();
        }
    }

    /**
     * Field initializers run at construction, before ProcessXML, so declaring these fields after
     * the method does not change their defaults.
     */
    private Boolean iLocal = null;
    private String iId;
    private String iAs;
    private String iScope = null;

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        // The braces scope the fixed name lWFGet, so sibling wfget blocks can each declare it.
        write("WFGet lWFGet = new WFGet(this);");
        write("lWFGet.setWf(\"" + iWf + "\");");
        write("lWFGet.setVar(\"" + iVar + "\");");
        if (iLocal != null)
        {
            // The Boolean is written as a bare true or false literal, not as a string.
            write("lWFGet.setLocal(" + iLocal + ");");
        }
        if (iId != null)
        {
            write("lWFGet.setId(\"" + iId + "\");");
        }
        if (iAs != null)
        {
            write("lWFGet.setAs(\"" + iAs + "\");");
        }
        if (iScope != null)
        {
            write("lWFGet.setScope(\"" + iScope + "\");");
        }
        write("lWFGet.start();");
    }

    public void WriteEnd()
    {
        write("lWFGet.finish();");
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = false;
    }

}

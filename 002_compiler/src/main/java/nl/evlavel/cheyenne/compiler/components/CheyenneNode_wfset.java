/*
 * Generates a braced WFSet block. ProcessXML requires the wf, var and value attributes and throws
 * MissingArgumentException for the first one that is missing; local and type are optional.
 * WriteStart sets every value on the object before start(), and WriteEnd emits finish() and the
 * closing brace.
 */
package nl.evlavel.cheyenne.compiler.components;

import nl.zenvaro.util.StringUtil;

public class CheyenneNode_wfset extends CompilerNode
{

    private String iWf;
    private String iVar;
    private String iValue;

    public void ProcessXML()
    {
        super.ProcessXML();
        if (iXMLNode.attributeValue("wf") == null)
        {
            throw new MissingArgumentException(this, "wf missing on WFSet");
        }
        iWf = iXMLNode.attributeValue("wf").toString();
        if (iXMLNode.attributeValue("var") == null)
        {
            throw new MissingArgumentException(this, "var missing on WFSet");
        }
        iVar = iXMLNode.attributeValue("var").toString();
        if (iXMLNode.attributeValue("value") == null)
        {
            throw new MissingArgumentException(this, "value missing on WFSet");
        }
        iValue = iXMLNode.attributeValue("value").toString();
        if (iXMLNode.attributeValue("local") != null)
        {
            // The result of StringUtil.equalsTrueInSomeForm is autoboxed into iLocal, so it never
            // becomes null.
            iLocal = StringUtil.equalsTrueInSomeForm(iXMLNode.attributeValue("local"));
        }
        if (iXMLNode.attributeValue("type") != null)
        {
            iType = iXMLNode.attributeValue("type");
        }

    }

    /**
     * With these defaults, and type replaced only by a non-null attribute, both fields are
     * non-null, so setLocal and setType are emitted every time.
     */
    private Boolean iLocal = false;
    private String iType = "String";

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        write("WFSet lWFSet = new WFSet(this);");
        write("lWFSet.setWf(\"" + iWf + "\");");
        write("lWFSet.setVar(\"" + iVar + "\");");
        if (iLocal != null)
        {
            write("lWFSet.setLocal(" + iLocal + ");");
        }
        // Only the value goes through the inherited escapeString before it is placed in a Java
        // string literal; wf and var are inserted as written.
        write("lWFSet.setValue(\"" + escapeString(iValue) + "\");");
        if (iType != null)
        {
            write("lWFSet.setType(\"" + iType + "\");");
        }
        write("lWFSet.start();");
    }

    public void WriteEnd()
    {
        write("lWFSet.finish();");
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = false;
    }

}

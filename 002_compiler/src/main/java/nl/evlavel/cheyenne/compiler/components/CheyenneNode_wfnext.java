/*
 * Generates a braced block that creates WFNext with this and sets its wf from the required wf
 * attribute; a missing attribute makes ProcessXML throw MissingArgumentException.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_wfnext extends CompilerNode
{

    private String iWf;

    public void ProcessXML()
    {
        super.ProcessXML();
        if (iXMLNode.attributeValue("wf") == null)
        {
            throw new MissingArgumentException(this, "wf missing on WFNext");
        }
        iWf = iXMLNode.attributeValue("wf").toString();
    }

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        write("WFNext lWFNext = new WFNext(this);");
        write("lWFNext.setWf(\"" + iWf + "\");");
        // start() and, in WriteEnd, finish() bracket any output emitted between the two.
        write("lWFNext.start();");
    }

    public void WriteEnd()
    {
        write("lWFNext.finish();");
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = false;
    }

}

/*
 * Generates a braced block that creates WFRemove with this and sets its wf from the required wf
 * attribute; a missing attribute makes ProcessXML throw MissingArgumentException.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_wfremove extends CompilerNode
{

    private String iWf;

    public void ProcessXML()
    {
        super.ProcessXML();
        if (iXMLNode.attributeValue("wf") == null)
        {
            throw new MissingArgumentException(this, "wf missing on WFRemove");
        }
        iWf = iXMLNode.attributeValue("wf").toString();
    }

    public void WriteStart()
    {
        super.WriteStart();
        write("{");
        write("WFRemove lWFRemove = new WFRemove(this);");
        write("lWFRemove.setWf(\"" + iWf + "\");");
        // start() and, in WriteEnd, finish() bracket any output emitted between the two.
        write("lWFRemove.start();");
    }

    public void WriteEnd()
    {
        write("lWFRemove.finish();");
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = false;
    }

}

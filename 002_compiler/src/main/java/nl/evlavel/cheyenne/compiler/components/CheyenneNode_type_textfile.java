/*
 * Emits code that creates a Textfile object under a unique variable name, sets id, filename and
 * action from the attributes that are present, then calls start(); WriteEnd emits finish().
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_type_textfile extends CompilerNode
{

    public String iTextfileName;

    public CheyenneNode_type_textfile()
    {

    }

    public void WriteStart()
    {
        super.WriteStart();
        // No enclosing brace is emitted, so the variable stays in scope of the surrounding
        // generated block until that block ends.
        write("Textfile " + iTextfileName + " = newTextfile();");
        if (iXMLNode.attributeValue("id") != null)
        {
            {
                write("" + iTextfileName + ".setId(\"" + iXMLNode.attributeValue("id").toString() + "\");");
            }

        }
        if (iXMLNode.attributeValue("filename") != null)
        {
            {
                write("" + iTextfileName + ".setFilename(\"" + iXMLNode.attributeValue("filename").toString() + "\");");
            }
        }
        if (iXMLNode.attributeValue("action") != null)
        {
            {
                write("" + iTextfileName + ".setAction(\"" + iXMLNode.attributeValue("action").toString() + "\");");
            }
        }

        write(iTextfileName + ".start();");
    }

    public void WriteEnd()
    {
        write(iTextfileName + ".finish();");
        super.WriteEnd();
    }

    public void _Settings()
    {
        iCanContainMixedContent = true;
        // The name comes from the compiler's running counter, e.g. a count of 7 gives lTextfile7.
        iTextfileName = "lTextfile" + getCompiler().getNextUniqueNodeCount();
        iLiteralClass = "textstatement";
    }

    protected String getResolveEscape()
    {
        return "NONE";
    }
}

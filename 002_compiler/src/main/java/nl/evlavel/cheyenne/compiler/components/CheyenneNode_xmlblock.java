/*
 * A literal node that defers processing and output to CheyenneNode_literal, adds mixed-content
 * support, and takes its escape mode from its parent node.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_xmlblock extends CheyenneNode_literal
{
    public void ProcessXML()
    {
        super.ProcessXML();
    }

    public void WriteStart()
    {
        super.WriteStart();
    }

    public void _Settings()
    {
        super._Settings();
        iCanContainMixedContent = true;
    }

    // escaping is decided by the enclosing node
    @Override
    protected String getResolveEscape()
    {
        return iParentNode.getResolveEscape();
    }

}

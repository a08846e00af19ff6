/*
 * Wraps a block's generated Java between begin and end comment lines, and allows mixed content
 * output through print.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_block extends CompilerNode
{
    public void WriteEnd()
    {
        write("////End block");
    }
    public void WriteStart()
    {
        write("////Begin block");
    }
    public void _Settings()
    {
        iCanContainMixedContent = true;
        iRTFunction = "print";
    }
}

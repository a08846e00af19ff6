/*
 * Registers a SOAP operation under the file name once the XML is processed.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_soap extends CompilerNode
{
    public void ProcessXML()
    {
        super.ProcessXML();
        cWrite.createOperation(iFileName);
    }
}

/*
 * Emits an else branch whose braces enclose the generated code of its mixed-content children, and
 * ProcessXML reads no attributes.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_else extends CompilerNode
{

  public void ProcessXML()
  {
  }

  public void WriteStart()
  {
    write("else {",true,false);
  }

  public void WriteEnd()
  {
    write("}");
  }

  public void _Settings()
  {
    iCanContainMixedContent = true;
  }

}

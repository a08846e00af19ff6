/*
 * Turns an XML if element into a Java if block. ProcessXML requires and stores the test attribute,
 * WriteStart emits it after translation through the compiler's processProgrammingCode, and
 * WriteEnd closes the brace.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_if extends CompilerNode
{
    private String iIfTest;


  public void ProcessXML()
  {
    if ( iXMLNode.attributeValue("test") == null ) throw new MissingArgumentException( this, "test missing on if");
    iIfTest = iXMLNode.attributeValue("test").toString();
  }

  public void WriteStart()
  {
    write("if (" + getCompiler().processProgrammingCode(iIfTest) + " ) {",true,false);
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

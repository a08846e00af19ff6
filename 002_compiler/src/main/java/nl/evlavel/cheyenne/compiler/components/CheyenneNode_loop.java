/*
 * Emits a scoped runtime loop: a Loop named lLoopN from the compiler's unique counter is created,
 * given the over attribute if present, and started, its body repeats while isTrue(), and finish()
 * runs after the while.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_loop extends CompilerNode
{
  private String iLoopName;
  private String iOver;


  public void ProcessXML()
  {
    super.ProcessXML();
    if (iXMLNode.attributeValue("over") != null)
    {
      iOver = iXMLNode.attributeValue("over").toString();
    }
  }

  public void WriteStart()
  {
    super.WriteStart();
    write("// start loop");
    // The extra braces keep each loop variable local to its own block.
    write("{");
    write("Loop " + iLoopName + "= newLoop();");
    if (iOver != null)
    {
      write(iLoopName + ".setOver(\"" + iOver + "\");");
    }
    write(iLoopName + ".start();");
    write("while (" + iLoopName + ".isTrue())");
    write("{");
  }

  public void WriteEnd()
  {
    // Closes the while body before calling finish, and then the enclosing scope.
    write("}");

    write(iLoopName + ".finish();");
    write("}");
    write("// end loop");
    super.WriteEnd();
  }

  public void _Settings()
  {
    iCanContainMixedContent = true;
  }

  public void initSub()
  {
    iLoopName = "lLoop" + getCompiler().getNextUniqueNodeCount();
  }

}

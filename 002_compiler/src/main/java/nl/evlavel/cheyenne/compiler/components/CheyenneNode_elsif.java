/*
 * Prefixes the inherited if header with else, producing an else if branch.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_elsif extends CheyenneNode_if
{
    private String iIfTest;


  public void WriteStart()
  {
    write("else ",true,false);
    super.WriteStart();
  }
  
}

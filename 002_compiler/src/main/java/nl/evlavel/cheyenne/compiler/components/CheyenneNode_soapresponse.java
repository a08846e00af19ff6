/*
 * Wraps output parameters in a generated outParameters() method that fills and returns a String
 * map of their values.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_soapresponse extends CompilerNode
{
  public void WriteStart()
  {
    write("public Map<String, String> outParameters(){");
    write("	Map<String, String> retVal = new HashMap<String,String>();");
  }

  public void WriteEnd()
  {
    write("	return retVal;");
    write("}");
  }

}

/*
 * Writes a switch label for a statement element: default: when there is no type attribute,
 * otherwise case N:, where N is looked up by type name in DialogUtil.getDbTypes(). WriteEnd closes
 * the case with break;.
 */
package nl.evlavel.cheyenne.compiler.components;

import nl.evlavel.cheyenne.engine.DialogUtil;

public class CheyenneNode_stmt extends CompilerNode
{
	String iType = null;
	
	public void ProcessXML()
	{
		super.ProcessXML();
		if (iXMLNode.attributeValue("type") != null) iType = iXMLNode.attributeValue("type").toString();
	}

	@Override
	public void WriteStart() 
	{
		super.WriteStart();
		
		if (iType == null)
		{
			write("//default statement");
			write("default:");
		}
		else
		{
			write("//statement type: " + iType);
			// An unknown type stops compilation with a CompileException on this XML node instead
			// of failing at lDbType.toString().
			if ( DialogUtil.getDbTypes().containsKey(iType) == false )
			{
				throw new CompileException(iXMLNode, "Type " + iType + " not found");
			}
			
			Integer lDbType = DialogUtil.getDbTypes().get(iType);
			write("case " + lDbType.toString() + ":");
		}
	}

	@Override
	public void WriteEnd()
	{
		write("break;");
		super.WriteEnd();
	}
	
	@Override
  public void _Settings()
  {
    iCanContainMixedContent = true;
    iLiteralClass = "sqlstatement";
  }

	@Override
	protected String getResolveEscape()
	{
		return "NONE";
	}

}

/*
 * Compiles an SQL element into a runtime Sql object. The text of its first literal child becomes
 * the statement, and WriteStart emits the creation of a uniquely named lSqlN, the optional
 * connection name and id, start(), the Java that SqlJavaCodeBuilder produces from the statement,
 * and finish().
 */
package nl.evlavel.cheyenne.compiler.components;

import nl.evlavel.cheyenne.compiler.antlr.SqlJavaCodeBuilder;

public class CheyenneNode_sql extends CheyenneNode_type_sql
{
	private String iSQLName;
	
	public void ProcessXML()
	{
		super.ProcessXML();
		if ( iChildNodes.size()>0 && iChildNodes.get(0) instanceof CheyenneNode_literal)
		{
			iData = iChildNodes.get(0).iData;
			iChildNodes.get(0).iData=null;//the literal's text is taken over as this node's SQL
		}
	} 
	
	public void WriteStart()
  {
  	super.WriteStart();
		// Blank SQL emits nothing beyond the inherited start.
		if ( iData.trim().length()==0 )
		{
			return;
		}
  	write("Sql " + iSQLName + " = newSql();");    	
		if ( iDbConnection != null )
		{
      	write(iSQLName + ".setJdbcConnectionName(\"" + iDbConnection + "\");");			
		}
		if ( iId != null )
		{
      	write(iSQLName + ".setId(\"" + iId + "\");");			
		}
  	// iRTFunction was set to iSQLName in _Settings, so this emits lSqlN.start().
  	write(iRTFunction + ".start();");
		write(SqlJavaCodeBuilder.parse(iSQLName, iData, iNumTabs), false,false);
  	write(iSQLName + ".finish();");
  	write("");    	
  }
  
	public void WriteEnd()
	{
  	super.WriteEnd();
  }
  
	public void _Settings()
	{
    iCanContainMixedContent = true;
 		iSQLName = "lSql" + getCompiler().getNextUniqueNodeCount();
 		iRTFunction = iSQLName;
 	}
	
	protected String getResolveEscape()
	{
		return "NONE";			
	}
}

/*
 * Turns the SQL text of a statement inside a CheyenneNode_type_sql into generated Java that builds
 * a Sql object. It copies that ancestor's connection name, id and storeAs onto the object, then
 * appends the text between start() and finish(). writeLoop turns %name{...}% blocks into generated
 * Loop while-blocks, recursively. Each remaining non-blank line goes through resolve, which swaps
 * parameter markers for ? and prints their addParameters calls before that line's append.
 */
package nl.evlavel.cheyenne.compiler.components;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheyenneNode_sqlstatement extends CompilerNode
{
	private String iSQLName;
	private static Pattern cCodeBlockPattern = Pattern.compile("'?\\%([\\w\\%]+)\\%'?|:([\\w\\_]+)(\\@\\w){0,1}|\\%([\\w\\%]+)(\\@\\w){0,1}\\#");
	private static Pattern cNoCodeBlockPattern = Pattern.compile("'?\\%([\\w\\%]+)\\%'?");
	

	@Override
	public void ProcessXML() 
	{
		super.ProcessXML();
	}
	
	@Override
	public void WriteStart() 
	{
		super.WriteStart();
		
		// Blank text produces no Sql object at all.
		if (iData.trim().length() == 0) return;
		
		// fetch the parent node
		CompilerNode lNode = iParentNode;
		while (!(lNode instanceof CheyenneNode_type_sql)) lNode = lNode.iParentNode;
		// The upward walk above stops only at a CheyenneNode_type_sql ancestor, so one must exist.
		CheyenneNode_type_sql lParent = (CheyenneNode_type_sql) lNode;
		
		write("Sql " + iSQLName + " = newSql();");
		if (lParent.iDbConnection != null) 
		{
			write(iSQLName + ".setJdbcConnectionName(\"" + lParent.iDbConnection + "\");");
		}
		if (lParent.iId != null)
		{
			write(iSQLName + ".setId(\"" + lParent.iId + "\");");
		}
		if (lParent.iStoreAs != null)
		{
			write(iSQLName + ".setStoreAs(\"" + lParent.iStoreAs + "\");");
		}
		
		write(iRTFunction + ".start();");
		
		// Backslashes and double quotes are escaped because the text ends up inside generated Java
		// string literals. This must happen before writeLoop.
		iData = iData.replace("\\", "\\\\").replaceAll("\"", "\\\\\"");
		
		writeLoop(lParent, iData);
		write(iRTFunction + ".finish();");
		write("");
	}

	
	private void writeLoop(CheyenneNode_type_sql lParent, String pData)
	{
		// matches %name{...}% loop blocks, also over several lines, each up to its own }%; a loop
		// block nested in the body is taken whole, and the body is processed recursively
		String lSqlPattern = "\\%(\\w+)\\{((?:\\%\\w+\\{.*?\\}\\%|.)*?)\\}\\%";
		write("//sql looping stuff.");
		Pattern lPatLoop = Pattern.compile(lSqlPattern, Pattern.DOTALL);
		Matcher lMatchLoop = lPatLoop.matcher(pData);
		
		int lStart = 0;
		
		// One name per call: sibling loops reuse it, each inside its own braces, while a nested
		// loop's recursive call draws a new number, since Java forbids redeclaring a local that is
		// still in scope.
		String lLoopName = "lSqlLoop" + getCompiler().getNextUniqueNodeCount();

		boolean lFoundMatch = false;
		while (lMatchLoop.find())
		{
			lFoundMatch = true;
			
			writeLines(iRTFunction, pData.substring(lStart, lMatchLoop.start()), lParent.iColumnNames);
			write("// group: "  + lMatchLoop.group().replace('\n', ' '), false);
			
			write("{");
			iNumTabs++;
			write("Loop " + lLoopName + "Loop = newLoop();");
			
			String lLoopOver = lMatchLoop.group(1).trim();
			if (lLoopOver.length() > 0)
			{
				write(lLoopName + "Loop.setOver(\"" + lLoopOver + "\");");	
			}
			write(lLoopName + "Loop.start();");
			write("while (" + lLoopName + "Loop.isTrue())");
			write("{");
			iNumTabs++;
			String lGroup = lMatchLoop.group(2);
			writeLoop(lParent, lGroup);
			iNumTabs--;
			write("}");
			write(lLoopName + "Loop.finish();");
			iNumTabs--;
			write("}");
			lStart = lMatchLoop.end();
		}
		// With no loop the whole text is written; otherwise only what follows the last loop, if
		// anything.
		if (lFoundMatch == false || lStart <  pData.length())
		{
			writeLines(iRTFunction, pData.substring(lStart), lParent.iColumnNames);
		}
	}
	
	private void writeLines(String RTFunction, String line, List<String> columnNames)
	{
		String lLines[] = line.split("\\n");
		
		for (String lLine : lLines)  // process lines individually
		{
			// remove empty lines trim the others
			if (lLine.trim().equals("") == false)
			{
				// The two-character backslash-n keeps a newline escape in the generated literal
				// after each trimmed line.
				write(RTFunction, lLine.trim() + "\\n", columnNames );
			}
		}
	}
	
	private void write(String RTFunction, String pLine, List<String> columnNames )
	{
		resolve(RTFunction, pLine, columnNames);
	}
	
	private void resolve(String RTFunction, String pLine, List<String> columnNames)
	{
		StringBuffer lOutput = new StringBuffer();
		
		// Decided from the whole statement text in iData, not from this line, so every line of a
		// statement uses the same pattern.
		boolean lIsCodeBlock = isCodeBlock();
		
		String lPrefix = "";
		// Parameter lines bypass write and go straight to iClassFile, so the indentation is built
		// here.
		for (int i = 0; i < iNumTabs; i++) lPrefix = lPrefix + "\t";
		
		Pattern lPatLoop = cNoCodeBlockPattern; 
		if (lIsCodeBlock) lPatLoop = cCodeBlockPattern;
		
		Matcher lMatchLoop = lPatLoop.matcher(pLine);
		
		while (lMatchLoop.find())
		{
			// The isCodeBlock test comes first because cNoCodeBlockPattern has no group 2, and
			// asking for that group would throw.
			if (lIsCodeBlock == true && lMatchLoop.group(2) != null) //out param..
			{
				
				String lParam = lMatchLoop.group(2);
				
				if (log4j.isDebugEnabled()) log4j.debug("Match on out parameter: " + lParam);
				
				if (lMatchLoop.group(3) == null)
				{
					iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(\"" + lParam + "\", Sql.InOutType.OUT);");
				}
				else
				{
					String lSqlOutType = lMatchLoop.group(3);
					
					if (lSqlOutType.equalsIgnoreCase("@i"))
					{
						iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(\"" + lParam + "\", Sql.InOutType.OUT, Sql.SqlOutType.INT);");
					}
					else
					if (lSqlOutType.equalsIgnoreCase("@n"))
					{
						iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(\"" + lParam + "\", Sql.InOutType.OUT, Sql.SqlOutType.NUM);");
					}
					else
					if (lSqlOutType.equalsIgnoreCase("@v"))
					{
						iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(\"" + lParam + "\", Sql.InOutType.OUT, Sql.SqlOutType.VARCHAR);");
					}
					else
					{
						iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(\"" + lParam + "\", Sql.InOutType.OUT);");
						log4j.warn("Type " + lSqlOutType + " not valid. Reverted to VARCHAR");
					}
				}
				
				// Each marker becomes ?, and the addParameters calls are printed in marker order,
				// before this line's append is written at the end.
				lMatchLoop.appendReplacement(lOutput, "?");
			}
			else
			if (lIsCodeBlock == true && lMatchLoop.group(4) != null) //out param..
			{
				String lParam = lMatchLoop.group(4);
				
				if (log4j.isDebugEnabled()) log4j.debug("Match on out parameter: " + lParam);
				
				// The suffixes @i, @n and @v give the type here too.
				String lSqlOutType = lMatchLoop.group(5) == null ? "" : lMatchLoop.group(5).toLowerCase();
				String lTypeArgument = lSqlOutType.equals("@i") ? ", Sql.SqlOutType.INT" : lSqlOutType.equals("@n") ? ", Sql.SqlOutType.NUM" : lSqlOutType.equals("@v") ? ", Sql.SqlOutType.VARCHAR" : "";
				iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(\"" + lParam + "\", Sql.InOutType.OUT" + lTypeArgument + ");");
				
				lMatchLoop.appendReplacement(lOutput, "?");
			}
			else
			if (lMatchLoop.group(1) != null) //in param..
			{
				String lParam = lMatchLoop.group(1);
				
				// For a listed column, the marker closes the generated string literal,
				// concatenates resolveColumnName with the name and reopens the literal, so the
				// value is built into the SQL text rather than bound.
				if (columnNames != null && columnNames.contains(lParam))
				{
					if (log4j.isDebugEnabled()) log4j.debug("Match on column name: " + lParam);
					
					
					lMatchLoop.appendReplacement(lOutput, "\" + resolveColumnName(\"" + lParam + "\") + \"" );
				}
				else
				{
					if (log4j.isDebugEnabled()) log4j.debug("Match on in parameter: " + lParam);
					
					// Otherwise the marker, including quotes around it as in '%x%', becomes an
					// unquoted ? bound to the value resolved at run time.
					iClassFile.println(lPrefix + "" + RTFunction + ".addParameters(resolve(\"%" + lParam + "%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);");
					lMatchLoop.appendReplacement(lOutput, "?");
				}
			}
		}
		lMatchLoop.appendTail(lOutput);
		write(RTFunction + ".append(\"" + lOutput.toString() +  "\");", true);
	}

	
	/**
	 * Leading whitespace, such as the indent of a block on its own line, is ignored.
	 */
	private boolean isCodeBlock()
	{
		String lSql = iData.trim().toLowerCase();
		if ( (lSql.startsWith("begin")) ||
			 (lSql.startsWith("declare")) ||
			 (lSql.startsWith("{")) ||
			 (lSql.startsWith("do"))
		   )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void _Settings() 
	{
		iCanContainMixedContent = true;
		iSQLName = "lSql" + getCompiler().getNextUniqueNodeCount();
		// Here iRTFunction names the object itself, not an append method as in the assign and SOAP
		// nodes, because this class writes start(), finish(), append() and addParameters() calls
		// on it.
		iRTFunction = iSQLName;
	}

	@Override
	protected String getResolveEscape()
	{
		return "NONE";
	}

}

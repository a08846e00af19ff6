package nl.evlavel.cheyenne.compiler.antlr;

import nl.zenvaro.util.StringUtil;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

/**
 * Java code builder for the SQL of a Sql component. The SQL text is appended to the Sql
 * variable, each variable in it becomes a '?' with its parameter added to the Sql:
 * %x% an IN parameter, %x# and :x an OUT parameter; %ds{ ... }% repeats its body in a loop.
 */

public class SqlJavaCodeBuilder extends JavaCodeBuilderAbstract
{
	/**
	 * The resolve expression of the variable being parsed.
	 */
	
	private StringBuilder iVariableBuilder = new StringBuilder();
	
	/**
	 * Operations during parsing, in effective order.
	 */

	@Override
	public void append( String text )
	{
		iAppendBuilder.append( StringUtil.escapeJavaLiteral( text ) );
	}

	@Override
	protected void flushAppend()
	{
		if( iAppendBuilder.length() > 0 )
		{
			appendWithIndent( getId() + ".append(\"" + iAppendBuilder.toString() + "\");" );
			iAppendBuilder = new StringBuilder(); 
		}
	}

	public void variablePre()
	{
		iVariableBuilder = new StringBuilder();
	}

	public void variablePostfixedIdPre()
	{
		iVariableBuilder.append( "resolve(\"%\" + " );
	}
	
	public void variablePostfixedIdPost( String postfixId )
	{
		iVariableBuilder.append( " + \"" + postfixId + "%\", Dialog.ESCAPING.NONE)" );
	}
	
	public void variablePrefixedIdPre( String prefixId )
	{
		iVariableBuilder.append( "resolve(\"%" + prefixId + "\" + " );
	}
	
	public void variablePrefixedIdPost()
	{
		iVariableBuilder.append( " + \"%\", Dialog.ESCAPING.NONE)" );
	}
	
	public void variable( String id )
	{
		iVariableBuilder.append( "resolve(\"%" + id + "%\", Dialog.ESCAPING.NONE)" );
	}

	public void variablePost()
	{
		// The parameters are added in the order of their '?' in the SQL text.
		appendWithIndent( getId() + ".addParameters(" + iVariableBuilder + ", Sql.InOutType.IN);" );
		iAppendBuilder.append( "?" );
	}

	public void outputvar( String id )
	{
		appendWithIndent( getId() + ".addParameters(\"" + id + "\", Sql.InOutType.OUT);" );
		iAppendBuilder.append( "?" );
	}

	/**
	 * Compile the SQL of a Sql component.
	 * 
	 * @param sqlVarName The name of the Sql variable in the generated code.
	 * @param sql The SQL text that is parsed.
	 * @param indent The indent that is applied to the code.
	 * @return Java code.
	 */
	
	public static String parse( String sqlVarName, String sql, int indent )
	{
		try
		{
			SqlLexer lLexer = new SqlLexer( new ANTLRStringStream( sql ) );
			SqlParser lParser = new SqlParser( new CommonTokenStream( lLexer ) );
			
			lParser.getJavaCodeBuilder().setId( sqlVarName );
			lParser.getJavaCodeBuilder().setIndent( indent );
			
			lParser.parse();
	
			if( lLexer.getNumberOfSyntaxErrors() > 0 )
			{
				throw new IllegalStateException( "Syntax errors by lexer: " + lLexer.getNumberOfSyntaxErrors() +  " \n" + sql );
			}
	
			if( lParser.getNumberOfSyntaxErrors() > 0 )
			{
				throw new IllegalStateException( "Syntax errors by parser: " + lParser.getNumberOfSyntaxErrors() + " \n" + sql );
			}
	
			return lParser.getJavaCode();
		}
		catch( RecognitionException e )
		{
			throw new RuntimeException( e );
		}
	}
}

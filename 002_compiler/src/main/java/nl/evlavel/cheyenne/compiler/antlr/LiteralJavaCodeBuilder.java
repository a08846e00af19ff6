package nl.evlavel.cheyenne.compiler.antlr;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

/**
 * Java code builder.
 *
 */

public class LiteralJavaCodeBuilder extends JavaCodeBuilderAbstract
{	
	/**
	 * Function name, with variables to resolve or on which to perform some other operation.
	 */
	
	private String iFunction;
	
	public String getFunction()
	{
		return iFunction;
	}

	public void setFunction( String value )
	{
		iFunction = value;
	}

	/**
	 * Operations during parsing, in effective order. The code is spread over all tree parsing functions.
	 */

	@Override
	public void append( String text )
	{
		iAppendBuilder.append( text );

		// Only a text that is exactly "\n" ends a line, so each source line becomes its own
		// function call.
		if( text.equals( "\n" ) )
		{
			flushAppend();
		}
	}

	@Override
	protected void flushAppend()
	{
		if( iAppendBuilder.length() > 0 )
		{
			appendWithIndent( iFunction + "(\"" + iAppendBuilder.toString() + "\");" );
			// A fresh buffer stops the same text being emitted twice; an empty buffer emits
			// nothing.
			iAppendBuilder = new StringBuilder(); 
		}
	}

	public void variablePre()
	{
		// Pending literal text is flushed first so calls keep source order. The opened call is
		// closed by variablePost.
		flushAppend();
		appendWithIndent( iFunction + "( " );
	}

	public void variablePostfixedIdPre()
	{
		appendWithoutIndent( "resolve( \"%\" + " );
	}
	
	public void variablePostfixedIdPost( String postfixId )
	{
		appendWithoutIndent( " + \"" + postfixId + "%\")" );
	}
	
	public void variablePrefixedIdPre( String prefixId )
	{
		appendWithoutIndent( "resolve( \"%" + prefixId + "\" + " );
	}
	
	public void variablePrefixedIdPost()
	{
		appendWithoutIndent( " + \"%\")" );
	}
	
	public void variable( String id )
	{
		appendWithoutIndent( "resolve(\"%" + id + "%\")" );
	}

	public void variablePost()
	{
		appendWithoutIndent( " );" );
	}

	/**
	 * Compile literal.
	 * 
	 * @param id The unique variable name that can be used in the generated code.
	 * @param text The text that is parsed.
	 * @param indent The indent that is applied to the code.
	 * @param function The function to which the literal is applied.
	 * @return Java code.
	 */
	
	public static String parse( String id, String text, int indent, String function )
	{
		try
		{
			ANTLRInputStream lANTLRInputStream = new ANTLRInputStream( new ByteArrayInputStream( text.getBytes()));
			LiteralLexer lLexer = new LiteralLexer( lANTLRInputStream );
			CommonTokenStream lTokens = new CommonTokenStream( lLexer );
			LiteralParser lParser = new LiteralParser( lTokens );
			
			// The builder must be set up before parse(), because the parser writes through it
			// while parsing.
			lParser.getJavaCodeBuilder().setId( id );
			lParser.getJavaCodeBuilder().setIndent( indent );
			lParser.getJavaCodeBuilder().setFunction( function );
			
			// Parse
			lParser.parse();
	
			// Check for syntax errors during parsing
			if( lLexer.getNumberOfSyntaxErrors() > 0 )
			{
				throw new IllegalStateException( "Syntax errors by lexer: " + lLexer.getNumberOfSyntaxErrors() +  " \n" +text );
			}
	
			if( lParser.getNumberOfSyntaxErrors() > 0 )
			{
				throw new IllegalStateException( "Syntax errors by parser: " + lParser.getNumberOfSyntaxErrors() + " \n" +text );
			}
	
			return lParser.getJavaCode();
		}
		catch( IOException e )
		{
			throw new RuntimeException( e );
		}
		catch( RecognitionException e )
		{
			throw new RuntimeException( e );
		}
	}
	
	
}

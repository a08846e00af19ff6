/*
 * Builds generated Java source in iStringBuilder, putting each emitted line on a new line with one
 * tab per indent level. Subclasses buffer text in iAppendBuilder and write it out in flushAppend,
 * which is called before loop code so buffered text keeps its order. startLoop and endLoop emit a
 * named loop object around a while block and push and pop its name, so nested loops close
 * innermost first. getJavaCode flushes, then rejects unbalanced loops.
 */
package nl.evlavel.cheyenne.compiler.antlr;

import nl.zenvaro.util.StringUtil;

public abstract class JavaCodeBuilderAbstract
{
	private String iId;
	public String getId()
	{
		return iId;
	}
	public void setId( String value )
	{
		iId = value;
	}
	
	/**
	 * Indention
	 */
	
	public int getIndent()
	{
		return iIndent;
	}
	
	public void setIndent( int value )
	{
		iIndent = value;
	}
	
	private int iIndent = 0;

	
	/**
	 * Result Java code.
	 * An exception is thrown when the loops are not balanced.
	 */
	
	public String getJavaCode()
	{
		flushAppend();
		
		if( iLoopBalance != 0 )
		{
			throw new IllegalStateException( "Loops are not balanced!" );
		}
		
		return iStringBuilder.toString();
	}
	
	// Output Java code
	protected StringBuilder iStringBuilder = new StringBuilder();
	
	// Append StringBuilder
	protected StringBuilder iAppendBuilder = new StringBuilder();

	
	protected abstract void flushAppend();
	
	
	/**
	 * loops
	 */
	
	private int iLoopCnt = 0;
	private int iLoopBalance = 0;
	private java.util.Deque<String> iLoopNames = new java.util.ArrayDeque<String>();
	
	public void startLoop()
	{
		startLoop( null );
	}
	
	public void startLoop( String id )
	{
		flushAppend();
		
		iLoopCnt++;
		// The name is the id plus a running counter that never decreases, e.g. id "a" on its third
		// loop gives "aLoopl3".
		iLoopNames.push( iId + "Loopl" + iLoopCnt );
		
		appendWithIndent( "Loop " + iId + "Loopl" + iLoopCnt + " = newLoop();" );
		
		if( id != null )
		{
			appendWithIndent( iId + "Loopl" + iLoopCnt + ".setOver(\"" + id + "\");" );
		}
		
		appendWithIndent( iId + "Loopl" + iLoopCnt + ".start();" );
		appendWithIndent( "while (" + iId + "Loopl" + iLoopCnt + ".isTrue())" );
		appendWithIndent( "{" );
		
		iIndent++;
		iLoopBalance++;
	}
	
	public void endLoop()
	{
		flushAppend();
		
		iIndent--;
		appendWithIndent( "}" );
		// poll returns the innermost open loop's name. With no open loop it returns null and the
		// balance goes negative, which getJavaCode rejects.
		appendWithIndent( iLoopNames.poll() + ".finish();" );
		
		iLoopBalance--;
	}
	
	/**
	 * Side effect operations
	 */

	public abstract void append( String text );
	
	protected void appendWithIndent( String text )
	{
		// The newline goes before the text, so the output starts with a line break and does not
		// end with one.
		iStringBuilder.append( "\n" + StringUtil.repeat( "\t", iIndent ) + text );
	}
	
	protected void appendWithoutIndent( String text )
	{
		iStringBuilder.append( text );
	}
	
}

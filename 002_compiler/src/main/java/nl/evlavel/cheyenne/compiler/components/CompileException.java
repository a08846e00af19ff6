/*
 * Unchecked compile error whose message is the given text, a newline and the offending node
 * serialized by asXML, optionally wrapping a cause.
 */
package nl.evlavel.cheyenne.compiler.components;

import org.dom4j.Node;

public class CompileException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public static final String SOURCECODE_VERSION = "$Revision: 1.1.2.1 $";

    public CompileException(Node pNode, String pMessage, Throwable pThrowable)
    {
        // pNode is dereferenced while the message is built, so it must be non-null.
        super(pMessage + "\n" + pNode.asXML(), pThrowable);
    }
    
    public CompileException(Node pNode, String pMessage)
    {
        super(pMessage + "\n" + pNode.asXML());
    }

}

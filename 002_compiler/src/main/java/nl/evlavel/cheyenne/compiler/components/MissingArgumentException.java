/*
 * Unchecked exception for a missing required argument; it keeps the compiler node involved beside
 * the message and optional cause.
 */
package nl.evlavel.cheyenne.compiler.components;

public class MissingArgumentException extends RuntimeException
{



public MissingArgumentException(CompilerNode compilerNode, String message, Throwable throwable)
{
    super(message, throwable);
    this.iCompilerNode = compilerNode;
}

public MissingArgumentException(CompilerNode compilerNode, String message)
{
    super(message);
    this.iCompilerNode = compilerNode;
}

CompilerNode iCompilerNode = null;



}

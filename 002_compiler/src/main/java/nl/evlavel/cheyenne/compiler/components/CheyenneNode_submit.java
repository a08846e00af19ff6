/*
 * Adds nothing, so it behaves exactly as CompilerDataNode.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_submit extends CompilerDataNode
{
}

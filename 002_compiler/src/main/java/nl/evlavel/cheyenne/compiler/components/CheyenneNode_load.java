/*
 * Handles a load element entirely through the inherited CompilerDataNode behaviour.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_load extends CompilerDataNode
{
}

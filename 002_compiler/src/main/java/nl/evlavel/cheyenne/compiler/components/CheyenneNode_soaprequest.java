/*
 * Only marks its child parameters as inputs, since they check for this parent type.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_soaprequest extends CompilerNode
{
}

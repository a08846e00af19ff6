package nl.evlavel.cheyenne.compiler.components;

/**
 * dd:assign is the same as dd:load type="assign": one assign call per name=value entry in the
 * element text, within a uniquely named Assign block.
 */
public class CheyenneNode_assign extends CheyenneNode_type_assign
{
}

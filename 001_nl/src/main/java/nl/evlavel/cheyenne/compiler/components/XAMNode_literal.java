package nl.evlavel.cheyenne.compiler.components;

/**
 * Compiler node for the text and markup inside a <code>xam</code> node: written out through the
 * XAM append method, as literals are elsewhere.
 */
public class XAMNode_literal extends CheyenneNode_literal {
}

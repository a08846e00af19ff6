/*
 * Creates a compiler node by reflection. The given name is lowercased and appended to a package
 * and class prefix, and the class is built with its no-argument constructor. The node is then
 * bound to the compiler and its settings run. A missing class or a failed instantiation is logged
 * and returns null.
 */
package nl.evlavel.cheyenne.compiler.utils;

import nl.evlavel.cheyenne.compiler.components.CompilerNode;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class CompileNodeLoader {
	
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Both fields are public and mutable, so changing either one changes where every later load
	 * call looks.
	 */
	public String iCompilerPackage = "nl.evlavel.cheyenne.compiler.components";
	public String iNodePrefix = "CheyenneNode_";

	@SuppressWarnings("rawtypes")
	public CompilerNode load(String pCompileNodeName, nl.evlavel.cheyenne.compiler.Compiler compiler) {

		CompilerNode lNewNode = null;
		// For example, the name "Assign" resolves to
		// nl.evlavel.cheyenne.compiler.components.CheyenneNode_assign. A null name throws here,
		// before the try block.
		String lCompilerNodeToLoad = this.iCompilerPackage + "." + this.iNodePrefix + pCompileNodeName.toLowerCase();

		try {
			Class c = Class.forName(lCompilerNodeToLoad);
			// A class that is not a CompilerNode fails this cast with a ClassCastException, which
			// none of the catch blocks below handle.
			lNewNode = (CompilerNode) c.newInstance();
			lNewNode.setCompiler(compiler);
			lNewNode._Settings();

			return lNewNode;
		} catch (ClassNotFoundException e) {
			log4j.error("CompilerNode " + lCompilerNodeToLoad + " not found.");
			return null;
		} catch (IllegalAccessException e) {
			log4j.error("CompilerNode " + lCompilerNodeToLoad + " did not load.");
			return null;
		} catch (InstantiationException e) {
			log4j.error("CompilerNode " + lCompilerNodeToLoad + " did not load.");
			return null;
		}
	}
}

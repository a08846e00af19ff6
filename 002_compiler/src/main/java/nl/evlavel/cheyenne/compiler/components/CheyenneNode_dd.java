/*
 * Generates the outer class of a compiled dialog, and dialogInit must run first, since it records
 * the application name, file name, legacy flag and language that WriteStart and WriteEnd later
 * read. WriteStart emits the package, the fixed imports plus any that iImports holds under this
 * file name, the class header extending Dialog, and an initialize() method that replays each
 * attribute of the XML root as an annotation. WriteEnd appends the language output, if a language
 * is set, and closes the class. _Settings limits child classes to the load, dialog and submit
 * sections.
 */
package nl.evlavel.cheyenne.compiler.components;

import java.io.PrintWriter;

import nl.evlavel.cheyenne.compiler.Imports;
import nl.evlavel.cheyenne.compiler.Language;
import nl.zenvaro.util.StringUtil;

import org.dom4j.Attribute;
import org.dom4j.Node;

public class CheyenneNode_dd extends CompilerNode
{
	private String iApplication="";
	private boolean iLegacyMode=false;
  
  public void dialogInit( CompilerNode pParent, Node pXMLNode, PrintWriter pClassFile, int pTabs, String pApplication, String pFileName, boolean pLegacyMode, Language pLang)    	
  {
 		iApplication = pApplication;
    iFileName = pFileName;
    iLegacyMode = pLegacyMode;
    iLanguage=pLang;
    // Imports is only created when none is set, so an existing instance is reused.
    if ( iImports==null )
    {
    	iImports = new Imports();
    } 		
    if ( iLanguage!=null )
    {
    	iLanguage.initDiag();
    }
  	super.init(pParent, pXMLNode, pClassFile, pTabs, iFileName);
  }	
    
	public void WriteEnd()
	{
		if ( iLanguage != null )
		{
			write(iLanguage.printCLanguages());
			write(iLanguage.printCTranslations());
		}
		write("}");
	}
	
  public void WriteStart()
	{
		write("package nl.evlavel.chyapp." + iApplication + ";");
		write("");
		write("import nl.evlavel.cheyenne.engine.Dialog;");
		write("import nl.evlavel.cheyenne.engine.CheyenneEngineException;");
		write("import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;");
		write("import nl.evlavel.cheyenne.engine.components.*;");
		write("import java.util.HashMap;");
		write("import java.util.Map;");
		write("");
		if ( iImports.get(iFileName)!=null )
		{
			for (String imp : iImports.get(iFileName))
			{
				write("import " + imp + ";");			
			}
		}
		write("");
		write("public class " + iFileName + " extends Dialog");
		write("{");
		write("	private int iLanguageIdx;");
		write("	private String iAuthRoles;");
		write("	static private org.apache.log4j.Logger log4j = nl.zenvaro.util.Log4jUtil.createLogger();");
		write("	protected void initialize()");
		write("	{");
		write("		setLegacyMode(" + (iLegacyMode?"true":"false") + ");");
    for ( Attribute lAttribute : iXMLNode.attributes() )
    {
      String lValue=lAttribute.getValue();
      if ( lValue!=null )
      {
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled as well: the value a"b\c becomes a\"b\\c in the emitted string.
        lValue=StringUtil.replace(lValue,"\\","\\\\");
      }
      if ( lValue!=null )
      {
        lValue=StringUtil.replace(lValue,"\"","\\\"");
      }
 			write("		setAnnotation(\"" + lAttribute.getName() + "\", \"" + lValue + "\");");    	
    }
		write("	}");
	}

  public void _Settings()
  {
  	iTabs = 0;
  	iChildClasses.add("load_def");
  	iChildClasses.add("diag_def");
  	iChildClasses.add("submit_def");
  	iLiteralClass="literal";
 }

}

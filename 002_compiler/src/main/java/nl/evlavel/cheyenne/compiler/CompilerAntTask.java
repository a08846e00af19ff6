/*
 * Ant task that compiles Cheyenne dialog XML into Java and then writes the service WSDL. Its
 * setters resolve srcdir, destdir, languageDef and buildDir against the project base directory.
 * execute needs srcdir and application set, or it throws BuildException. It then runs one Compiler
 * over either a single file or a whole source tree. The incremental flag is static, so all
 * instances of this class share it, and each execute hands it to its new Compiler.
 */
package nl.evlavel.cheyenne.compiler;

import java.io.File;

import nl.evlavel.cheyenne.compiler.SOAP.ChyWSDLWriter;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CompilerAntTask extends Task {
    private static Logger log4j = Log4jUtil.createLogger();

    String iSrcDir = null;
    @SuppressWarnings("unused")
    public void setSrcdir(String pSrc) {
        // The base directory is joined with the attribute as text. For example, base /proj and
        // "src" give /proj/src.
        iSrcDir = getProject().getBaseDir() + File.separator + pSrc;
        getProject().log("srcdir: " + iSrcDir);
    }

    String iDestDir = null;
    @SuppressWarnings("unused")
    public void setDestdir(String pSrc) {
        iDestDir = getProject().getBaseDir() + File.separator + pSrc;
        getProject().log("destdir: " + iDestDir);
    }

    String iApplication = null;
    @SuppressWarnings("unused")
    public void setApplication(String pSrc) {
        iApplication = pSrc;
        getProject().log("Application: " + iApplication);
    }

    boolean iLegacyMode = false; // create dialogs in legacy mode [optional]
    @SuppressWarnings("unused")
    public void setLegacymode(Boolean pSrc) {
        iLegacyMode = pSrc;
        getProject().log("legacymode: " + iLegacyMode);
    }

    boolean iVerbose = false;

    String iLanguageDef; // language file for multi language support

    private Language iLanguage;

    public void setVerbose(boolean pSrc) {
        iVerbose = pSrc;
    }

    @SuppressWarnings("unused")
    public void setLanguageDef(String pSrc) {
        iLanguageDef = getProject().getBaseDir() + File.separator + pSrc;
    }

    /**
     * Static, so setting it affects every later execute, not just this task's own.
     */
    private static boolean iIncrementCompile = false;

    public static void setIncrementCompile(boolean value) {
        iIncrementCompile = value;
    }

    public static boolean getIncrementCompile() {
        return iIncrementCompile;
    }

    /**
     * The build dir of this task; it is used to build the WSDL output path in execute.
     */
    private String iBuildDir; 

    public String getBuildDir() {
        return iBuildDir;
    }

    @SuppressWarnings("unused")
    public void setBuildDir(String pBuildDir) {
        iBuildDir = getProject().getBaseDir() + File.separator+ pBuildDir;
    }


    /**
     * The order of steps matters: check attributes, create the package directory, load the
     * language, attach the WSDL writer, compile, then write the WSDL once at the end.
     */
    public void execute() {
        if (iSrcDir == null || iSrcDir.length() <= 0) {
            throw new BuildException("No srcdir set.") ;
        }
        if (iApplication == null || iApplication.length() <= 0) {
            throw new BuildException("No application set.") ;
        }

        Compiler lCompiler = new Compiler();
        // Without destdir, Java files are generated next to the sources (a single source file:
        // in its directory).
        if (iDestDir == null) {
            iDestDir = new File(iSrcDir).isFile() ? new File(iSrcDir).getParent() : iSrcDir;
        }

        // The application becomes package directories under destdir. For example, destdir out and
        // application shop give out/nl/evlavel/chyapp/shop, and compileDir mirrors source
        // subdirectories beneath it.
        File lDestDir = lCompiler.createDestPath(new File(iDestDir), "nl.evlavel.chyapp." + iApplication);
        if(!lDestDir.exists()) {
            throw new BuildException("Destination " + lDestDir + " cannot be created.");
        }


        // A missing or unparsable language file only logs a warning. After a parse failure
        // iLanguage still holds the Language object, whereas Compiler.parseLanguage returns null
        // in that case.
        if (iLanguageDef == null) {
            getProject().log("Warning: No language file defined!!!");
        } else {
            getProject().log( "Using language file: " + iLanguageDef);    
            iLanguage = new Language(iLanguageDef);

            String lParseError = iLanguage.parseLanguage();
            if (lParseError != null) {
                getProject().log( "Warning: Language parsing failed: " + lParseError);
            }
        }

        // The service name is the application name. compileFile copies this writer into
        // CheyenneNode_dd.cWrite, so nodes compiled by this task register their operations here.
        final ChyWSDLWriter lWrite = new ChyWSDLWriter();
        lWrite.setServiceName(iApplication);

        lCompiler.setChyWSDLWriter(lWrite);

        int lCnt = 0;
        File lSrc = new File(iSrcDir);
        lCompiler.setIncrementCompile(iIncrementCompile);
        if (lSrc.isFile() ) {
            File lDestFile = lCompiler.getDestFile(lSrc, lDestDir);
            lCompiler.compileFile(iApplication, lSrc, lDestFile, iLegacyMode, iVerbose, iLanguage);

            // A single source file counts as one whatever compileFile returns.
            lCnt = lCnt + 1;
        } else if (lSrc.isDirectory()) {
            lCnt = lCnt + lCompiler.compileDir( iApplication, lSrc, lDestDir, iLegacyMode, iVerbose, iLanguage);
        }
        getProject().log("Compiled " + lCnt + " dialogs");
        if(lWrite==null) {
            getProject().log("Error in writer!!!");
        } else if (getBuildDir() == null) {
            getProject().log("Warning: No builddir defined, no WSDL written!!!");
        } else {
            getProject().log("Generting WSDL for service" + lWrite.getServiceName()); 
            // For example, builddir build and application shop write to
            // build/WEB-INF/services/shop/META-INF under the project base.
            lWrite.WriteFile(getBuildDir() + "/WEB-INF/services/" + lWrite.getServiceName() + "/META-INF");
        }
    }

}

package nl.evlavel.cheyenne.compiler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.evlavel.cheyenne.compiler.SOAP.ChyWSDLWriter;
import nl.evlavel.cheyenne.compiler.components.CheyenneNode_dd;
import nl.evlavel.cheyenne.compiler.components.CompilerNode;
import nl.evlavel.cheyenne.compiler.utils.CompileNodeLoader;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.ResourceLoader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 *  The Cheyenne compiler main class
 *
 *  Accepts a set of Dialog definition files as command line arguments, and 
 *  options for where to place output results and how to organize the generated 
 *  Java classes.
 * 
 */

public class Compiler {
    private static final long serialVersionUID = 1L;

    public static final String SOURCECODE_VERSION = "$Revision: 1.31.2.1 $";

    /**
     *  This is the program's Log4j Logger
     */
    private static Logger log4j = Log4jUtil.createLogger();

    private File iBuildDir;

    // Language settings
    public Language iLang;

    // Switch for incremental compiling on/off
    // incremental compiling is now turned off by default
    private boolean iIncrementComp = false;

    private ChyWSDLWriter iWrite;

    /**
     * turn on/off incremental compiling
     * 
     * @param pValue boolean
     */
    public void setIncrementCompile(boolean pValue) {
        iIncrementComp = pValue;
    }

    /**
     * get status of incremental compiling
     * 
     * @return boolean
     */
    public boolean getIncrementCompile() {
        return iIncrementComp;
    }



    /**
     *  Constructor
     */
    public Compiler() {
    }


    public void setChyWSDLWriter(ChyWSDLWriter pWrite) {
        iWrite = pWrite;
    }


    /**
     *  The entry point when invoked from the command-line
     * 
     * @param args The Command-line arguments
     */
    public static void main(String[] args) {
        // create a Compiler instance and let it do its stuff
        Compiler lCompiler = new Compiler();
        lCompiler.go(args);
    }

    public String getVersion() {
        // The version is read from the Maven pom.properties on the classpath. The result is null
        // when that resource is absent or the version key is not there.
        URL lPomPropertiesURL = ResourceLoader.getResource("META-INF/maven/nl.evlavel/CheyenneCompiler/pom.properties");
        Properties lPomProperties = null;
        if (log4j.isDebugEnabled()) {
            log4j.debug("getting pom.properties: " + lPomPropertiesURL);
        }
        if (lPomPropertiesURL != null) {
            try {
                lPomProperties = new Properties();
                InputStream lReleaseInputStream = lPomPropertiesURL.openStream();
                lPomProperties.load(lReleaseInputStream);
                lReleaseInputStream.close();
            } catch (IOException ioe) {
            }
        }

        if (lPomProperties == null) {
            return null;
        }
        return lPomProperties.getProperty("version");

    }

    /**
     * main entry point for Compiler
     * 
     * @param args array of command line arguments
     */
    public void go(String[] args) {

        // Without -d, output goes below the current working directory.
        String lDestPath = System.getProperty("user.dir");
        String lApplication = "";
        boolean lVerbose = false;
        boolean lLegacyMode = false;
        Language lLanguage = null;
        String lLanguageDef = null;

        @SuppressWarnings("static-access")
        Option lApplOpt = OptionBuilder.withArgName("application name").hasArg().isRequired()
                .withDescription("Specify the application name (no spaces)").create("a");

        @SuppressWarnings("static-access")
        Option lDestPathOpt = OptionBuilder.withArgName("directory").hasArg()
                .withDescription("Specify where to place generated output files").create("d");

        Option lLegacyModeOpt = new Option("legacymode", "Generate dialogs in legacy mode");

        Option lVerboseOpt = new Option("verbose", "Generate output messages about what the compiler is doing");

        Option lVersionOpt = new Option("version", "Version information");
        Option lHelpOpt = new Option("help", "Print this message");

        @SuppressWarnings("static-access")
        Option lLanguageOpt = OptionBuilder.withArgName("language_file").hasArg()
                .withDescription("Language file to use").create("language");

        Option lIncrement = new Option("i", "Turn on incremental compile");

        Options options = new Options();
        options.addOption(lApplOpt);
        options.addOption(lDestPathOpt);
        options.addOption(lLegacyModeOpt);
        options.addOption(lLanguageOpt);
        options.addOption(lVerboseOpt);
        options.addOption(lVersionOpt);
        options.addOption(lHelpOpt);
        options.addOption(lIncrement);

        // create the parser
        CommandLineParser lParser = new GnuParser();
        CommandLine lLine = null;

        try {
            // parse the command line arguments
            lLine = lParser.parse(options, args);
        } catch (ParseException exp) {
            // oops, something went wrong
            HelpFormatter formatter = new HelpFormatter();
            // A missing -a also ends up here, because the option is required. Usage is printed and
            // nothing is compiled.
            formatter.printHelp("Compiler -a <application name> [options] <source files>",
                    "\nwhere possible options include:",
                    options,
                    "\nCopyright (c) 2008 Example Software. All Rights Reserved.\n");
            return;
        }

        if (lLine.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("Compiler -a <application name> [options] <source files>",
                    "\nwhere possible options include:",
                    options,
                    "\nCopyright (c) 2008 Example Software. All Rights Reserved.\n");
            return;
        }

        // Printing the version does not stop the run; compilation continues.
        if (lLine.hasOption("version")) {
            System.err.println("Cheyenne Compiler version 0.1");
        }

        if (lLine.hasOption("verbose")) {
            lVerbose = true;
        }

        if (lLine.hasOption("d")) {
            lDestPath = lLine.getOptionValue("d");
            log4j.info("Destination path:" + lDestPath);
        }

        if (lLine.hasOption("a")) {
            lApplication = lLine.getOptionValue("a");
            log4j.info("Application name:" + lApplication);
        }

        if (lLine.hasOption("language")) {
            lLanguageDef = lLine.getOptionValue("language");
        }

        if (lLine.hasOption("legacymode")) {
            lLegacyMode = true;
        }

        if (lLine.hasOption("i")) {
            iIncrementComp = true;
        }

        // Change destination path to include the application package
        File lDestDir = new File(lDestPath);  
        // The output goes into a package directory under the destination. For example, "-d out -a
        // shop" gives out/nl/evlavel/chyapp/shop, and dots in the application name
        // become further subdirectories.
        lDestDir = createDestPath(lDestDir, "nl.evlavel.chyapp." + lApplication);

        // createDestPath swallows creation failures, so this existence check is the only place a
        // missing output directory stops the run.
        if(!lDestDir.exists()) {
            System.err.println( "Destination directory does not exist or is not a directory\n");
            return;
        }

        // dd:soap and dd:soapparameter register their operation with a WSDL writer.
        setChyWSDLWriter(new ChyWSDLWriter());

        // A missing or unparsable language file only gives a warning, and compilation continues
        // with a null language.
        lLanguage = parseLanguage(lLanguageDef);

        int lCnt = 0;

        // Arguments that are neither a file nor a directory are skipped without a message.
        // Explicit files are always compiled, whatever their extension and the incremental flag.
        // Only the directory scan filters on ".xml" and timestamps.
        for (String lSource: lLine.getArgs()) {
            setIncrementCompile(iIncrementComp);
            File lSrc = new File(lSource);
            if (lSrc.isFile() ) {
                File lDestFile = getDestFile(lSrc, lDestDir);
                compileFile(lApplication, lSrc, lDestFile, lLegacyMode, lVerbose, lLanguage);
                lCnt++;
            } else if (lSrc.isDirectory()) {
                // Files given as a directory compile into the application root package.
                // Subdirectories become subpackages.
                lCnt = lCnt + compileDir( lApplication, lSrc, lDestDir, lLegacyMode, lVerbose, lLanguage);
            }
        }
        log4j.info( "Compiled " + lCnt + " files.");
    }


    public Language parseLanguage(String pFile) {
        Language lLanguage = null;

        if (pFile == null) {
            System.err.println( "Warning: Language file is not set!!!");
            return null;
        }

        System.out.println( "Using language file: " + pFile);    
        lLanguage = new Language(pFile);

        String lParseError = lLanguage.parseLanguage();
        if (lParseError != null) {
            System.err.println( "Warning: Language parsing failed: " + lParseError);
            return null;
        }

        return lLanguage;
    }

    /**
     * Generate code for dir (including sub dirs)
     * 
     * @param pApplication Name of the application
     * @param pSrcDir Source dir to compile
     * @param pDstDir Dir where to build the code
     * @param pLegacyMode In legacy mode?
     * @param pVerbose Verbose mode on?
     * @param pLanguage User language
     * @return Count of files compiled
     */
    public int compileDir(String pApplication, File pSrcDir, File pDstDir, 
            boolean pLegacyMode, boolean pVerbose, Language pLanguage) {
        File lDestFile = null;
        int lCnt = 0;

        log4j.info("Checking: " + pSrcDir.getAbsolutePath());

        // pSrcDir must be a listable directory; File.listFiles returns null otherwise and this
        // loop would throw.
        for (File lSrcFile: pSrcDir.listFiles()) {
            if (lSrcFile.canRead() && lSrcFile.isFile() && lSrcFile.getName().endsWith(".xml")) {
                lDestFile = getDestFile(lSrcFile, pDstDir); 
                if (iIncrementComp) {
                    // Recompile only when the .java file is missing or the source is strictly
                    // newer, so equal timestamps count as up to date.
                    if (!lDestFile.exists() || (lSrcFile.lastModified() > lDestFile.lastModified()) ) {
                        compileFile(pApplication, lSrcFile, lDestFile, pLegacyMode, pVerbose, pLanguage);
                        lCnt++;
                    } else {
                        // important, but also a lot of spam so only logged at debug level
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("Already up to date: " + lSrcFile.getAbsolutePath());
                        }
                    }
                } else {
                    compileFile(pApplication, lSrcFile, lDestFile, pLegacyMode, pVerbose, pLanguage);
                    lCnt++;
                }
            } else if (lSrcFile.isDirectory()) {
                // skip CVS administration directories
                if (!lSrcFile.getName().equals("CVS") && lSrcFile.canRead()) { 
                    File lSubDestDir = new File(pDstDir.getAbsolutePath() + File.separator + lSrcFile.getName());
                    // Each subdirectory extends both the application name and the output path. For
                    // example "shop" with subdir "admin" gives "shop.admin" and dest/admin.
                    String lSubApplication = pApplication + "." + lSrcFile.getName();
                    if (!lSubDestDir.exists()) {
                        lSubDestDir.mkdir();
                    }
                    lCnt = lCnt + compileDir(lSubApplication, lSrcFile, lSubDestDir, pLegacyMode, pVerbose, pLanguage);
                }
            }
        }
        return lCnt;
    }


    /**
     * returns destination file for compilation
     * 
     * @param pCompileFile source file to compile
     * @param pDestDir destination dir
     * @return file for compilation of given file
     */
    public File getDestFile(File pCompileFile, File pDestDir) {
        // The separator is appended only when missing. For example "/out" and "Login.xml" give
        // "/out/Login.java".
        String lDestDir = pDestDir.getAbsolutePath();
        if (!lDestDir.endsWith(File.separator)) {
            lDestDir = lDestDir + File.separator;
        }
        String lClassName =  removeExtension(pCompileFile.getName());
        File lDestFile = new File(lDestDir + lClassName + ".java");
        return lDestFile;
    }


    /**
     * Create destination package path
     * 
     * @param pDestDir base destination dir
     * @param pApp dotted package name to append as sub dirs
     * @return the destination package dir
     */
    public File createDestPath(File pDestDir, String pApp) {
        // java.io.File also accepts '/' as separator on Windows. The return value of mkdirs is
        // ignored; callers check exists().
        File lDestDirNew = new File(pDestDir + "/" + pApp.replace('.', '/'));
        log4j.info("Creating: " + lDestDirNew.getAbsolutePath());
        try { 
            if (!lDestDirNew.exists()) {
                lDestDirNew.mkdirs();
            }
        } catch (SecurityException e) {
            log4j.error("Could not create destination path: " + lDestDirNew.getAbsolutePath());
            log4j.error(e);
        }
        return lDestDirNew;
    }

    /**
     * Compile one file
     * 
     * @param pApplication Name of the application
     * @param pCompileFile Source xml file to compile
     * @param pDestFile Java file generated
     * @param pLegacyMode In legacy mode?
     * @param pVerbose Verbose mode on?
     * @param pLanguage User language
     * @return true if compile succes
     */
    @SuppressWarnings("unchecked")
    public boolean compileFile(String pApplication, File pCompileFile, File pDestFile,
            boolean pLegacyMode, boolean pVerbose, Language pLanguage) {
        log4j.info( "Compiling: " + pCompileFile.getAbsolutePath());
        if (log4j.isDebugEnabled()) {
            log4j.debug( "Compiling: " + pCompileFile.getAbsolutePath() + " to " + pDestFile.getAbsolutePath());
        }
        String     lClassName =  removeExtension(pCompileFile.getName());
        CompileNodeLoader lCompileNodeLoader = new CompileNodeLoader();
        // cWrite is static, so every CheyenneNode_dd shares the writer of the compiler that
        // compiled last.
        CheyenneNode_dd.cWrite = iWrite;

        PrintWriter lClassFile = null;
        try {
            // The counter is reset for each file, so node numbers from getNextUniqueNodeCount
            // start at 1 again in every generated class.
            iNodeCountAtomicInteger.set(0);

            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // XInclude processing needs a namespace-aware parser, so both are enabled before the
            // parser is created.
            factory.setXIncludeAware(true);
            factory.setNamespaceAware(true);
            final SAXParser parser = factory.newSAXParser();
            final SAXReader reader = new SAXReader( parser.getXMLReader());
            // Whitespace-only text is dropped, adjacent text merged and comments ignored, so node
            // handlers only see significant content.
            reader.setStripWhitespaceText(true);
            reader.setMergeAdjacentText(true);
            reader.setIgnoreComments(true);

            Document document = reader.read(pCompileFile);

            Element lRootNode = document.getRootElement();


            // FileWriter needs an existing parent directory. With append false, an existing file
            // is overwritten.
            if (!pDestFile.getParentFile().exists()) {
                pDestFile.getParentFile().mkdirs();
            }

            lClassFile = new PrintWriter(new BufferedWriter(new FileWriter(pDestFile, false))); 
            // The root element name picks the node class. The cast below requires that this is a
            // CheyenneNode_dd, otherwise a ClassCastException escapes, because it is not one of
            // the caught exceptions.
            CompilerNode lDdNode = lCompileNodeLoader.load(lRootNode.getName(), this);
            if (log4j.isDebugEnabled()) {
                log4j.debug("Init start");
            }
            ((CheyenneNode_dd)lDdNode).dialogInit(null,lRootNode,lClassFile, 0,pApplication,lClassName, pLegacyMode,pLanguage);
            if (log4j.isDebugEnabled()) {
                log4j.debug("Proces start");
            }
            lDdNode.startProces();
            if (log4j.isDebugEnabled()) {
                log4j.debug("Write start");
            }
            lDdNode.startWriteContent();

            // Output is buffered, so the generated Java file is only complete after close flushes
            // it.
            lClassFile.close();

            // Callers count a file as compiled whether this returns true or false.
            return true;
        } catch (DocumentException e) {
            log4j.error(ExceptionUtil.describe(e));
            return false;
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            log4j.error(ExceptionUtil.describe(e));
            return false;
        } catch (org.xml.sax.SAXException e) {
            log4j.error(ExceptionUtil.describe(e));
            return false;
        } catch (IOException ioe) {
            log4j.error(ExceptionUtil.describe(ioe));
            return false;
        } finally {
            // also when a node fails, so the file handle is not left open
            if (lClassFile != null) {
                lClassFile.close();
            }
        }
    }


    private void createBuildEnv(File pWorkdir) {
        iBuildDir = new File(pWorkdir.getPath() +"/_build/");

        if(!iBuildDir.exists()) {
            iBuildDir.mkdir();
        }
    }

    /**
     * Returns file name without its extension (part before last .)
     * 
     * @param pOriginalName file name
     * @return File name without extension
     */
    private String removeExtension(String pOriginalName) {
        // The cut is at the last dot, so "a.b.xml" gives "a.b" and ".hidden" gives "".
        int lastDot = pOriginalName.lastIndexOf(".");
        if (lastDot != -1) {
            return pOriginalName.substring(0, lastDot);
        }
        return pOriginalName;
    }

    /**
     * return a list of files matching the given wildcard
     * 
     * @param pDir source dir
     * @param pFileSpec wildcard specification
     * @return array of matching files
     */
    @SuppressWarnings("unused")
    private File[] getFiles(String pDir, String pFileSpec) {
        final String lFileSpec =  replaceWildcards(pFileSpec);
        File fileDir = new File(pDir);
        File[] lFiles = fileDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.matches(lFileSpec);
            }
        } );

        return lFiles;
    }

    /**
     * replace wildcards in file spec for "?" and "*"
     * 
     * @param pWild spec containing wildcards
     * @return spec where wildcards are replaced by corresponding regular expressions
     */
    private String replaceWildcards(String pWild) {
        // String.matches must match the whole name. For example "*.xml" becomes ".*\.xml", and "?"
        // matches exactly one character.
        StringBuffer buffer = new StringBuffer();
        char chars[] = pWild.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '*') {
                buffer.append(".*");
            } else if(chars[i] == '?') {
                buffer.append(".");
            } else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
                buffer.append('\\').append(chars[i]); // prefix all metacharacters with backslash
            } else {
                buffer.append(chars[i]);
            }
        }
        return (buffer.toString());
    }

    /**
     * Returns the next unique node number, using a thread-safe counter.
     * 
     * @return the next unique node number
     */
    public int getNextUniqueNodeCount() {
        // The first call after a reset returns 1.
        return iNodeCountAtomicInteger.incrementAndGet();
    }

    AtomicInteger iNodeCountAtomicInteger = new AtomicInteger(0);



    // String is used as attribute value with on the left some information how to process the text.
    // left of half-colon is the processing type code
    // right of the half-colon the value. 
    // Ex: "j~:$row$.models.research.Portfolio"
    public String processProgrammingCode(String pString) {
        // The string is split at the first colon, so the type code cannot contain one but the
        // value can. For example "j~:$row$.a" gives type "j~" and code "$row$.a". Input without a
        // colon, or with an unknown type, is returned unchanged, prefix included.
        int lColonIdx = pString.indexOf(":"); 
        if (lColonIdx < 0 || lColonIdx >= pString.length() ) {
            return pString;
        }

        final String lType = pString.substring(0, lColonIdx);
        final String lCode = pString.substring(lColonIdx + 1);
        if ("j".equals(lType)) {
            return processJavaCode(lCode);
        } else if ("j~".equals(lType)) {
            return processJavaOptimizedCode(lCode);
        } else {
            return pString;
        } 

    } 
        
        
        public String processJavaCode(String pcode) {
            return pcode;
        }

        // converts single apostrophy to double quote and whitespace-delimited ## to &&
        public String processJavaOptimizedCode(String pcode) {
            // Single quotes become double quotes, and ## becomes && only with whitespace on both
            // sides. For example "a ## 'x'" gives "a && \"x\"", while "a##b" stays as it is.
            return pcode.replaceAll("\'", "\"").
                    replaceAll("(\\p{javaWhitespace})##(\\p{javaWhitespace})", "$1&&$2");
        }
}

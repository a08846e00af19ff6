/*
 * Builds a tree of code-generating nodes from a dom4j XML tree and writes the generated source
 * lines to one shared PrintWriter. init walks an element's children. Elements whose namespace
 * prefix matches are loaded through CompileNodeLoader by name. Other elements and text become
 * literal-class nodes when mixed content is allowed. Each child is initialised recursively with
 * the same writer and a deeper tab count. startProces then runs ProcessXML on each node before its
 * children, and startWriteContent emits each node's start, its children, its content and its end.
 * Written lines pass through resolve, which turns %...% placeholders into runtime resolve calls
 * and @key; markers into lookups in translations registered with the shared static Language.
 */
package nl.evlavel.cheyenne.compiler.components;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evlavel.cheyenne.compiler.Imports;
import nl.evlavel.cheyenne.compiler.Language;
import nl.evlavel.cheyenne.compiler.SOAP.ChyWSDLWriter;
import nl.evlavel.cheyenne.compiler.utils.CompileNodeLoader;
import nl.evlavel.cheyenne.compiler.utils.XMLEncoder;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;

/**
 *
 * <p/>
 * Title:Dynamic code compiler
 * <p/>
 * Description: Base class for all compiler nodes
 * <p/>
 *
 */


public abstract class CompilerNode {

    private static final long serialVersionUID = 1L;

    //Subversion
    public static final String SOURCECODE_VERSION = "$Revision: 1.35.2.2 $";

    protected static Logger log4j = Log4jUtil.createLogger();
    protected CompilerNode iParentNode;
    protected ArrayList<CompilerNode> iChildNodes = new ArrayList<CompilerNode>();
    protected ArrayList<String> iChildClasses = new ArrayList<String>();
    /**
     * Holds the trimmed text only when the node was initialised from a dom4j Text node; for
     * element nodes it stays empty.
     */
    protected String iData = "";
    protected Text iTextNode;
    protected String iRTFunction = null;
    /**
     * Name given to the loader for literal children; when null, init copies it from the parent
     * before loading children.
     */
    protected String iLiteralClass = null;
    protected String iChildNodePrefix = null;
    protected String iFileName = "";
    public static ChyWSDLWriter cWrite;
    protected PrintWriter iClassFile;
    protected int iChildNo;
    protected Boolean iIsProcesNode = false;
    protected String iNamespacePrefix = "dd";
    protected Boolean iCanContainMixedContent = false;
    /**
     * Set in init to the caller's depth plus iTabs, so with the default iTabs of 1 a root given 0
     * writes at one tab and its children at two.
     */
    protected int iNumTabs;
    protected int iTabs = 1;
    protected Element iXMLNode;
    /**
     * Static, so one Language and one Imports are shared by every node; translation markers are
     * left untouched while iLanguage is null.
     */
    protected static Language iLanguage = null;
    protected static Imports iImports = null;

    protected CompilerNode() {
    }

    public nl.evlavel.cheyenne.compiler.Compiler getCompiler() {
        return iCompiler;
    }

    public void setCompiler(nl.evlavel.cheyenne.compiler.
                            Compiler value) {
        iCompiler = value;
    }

    private nl.evlavel.cheyenne.compiler.Compiler iCompiler = null;
    protected String iTarget,iIf,iRole;

    /**
     * iChildNodePrefix, iNamespacePrefix and iCanContainMixedContent are read here, so their
     * values must be in place before init is called.
     */
    public void init(CompilerNode pParent, Node pXMLNode, PrintWriter pClassFile,
                     int pTabs,
                     String pFileName) {
        iParentNode = pParent;
        iClassFile = pClassFile;
        iNumTabs = pTabs + iTabs;
        iFileName = pFileName;
        Boolean lProcessed = false;
        CompileNodeLoader lCompileNodeLoader = new CompileNodeLoader();
        if (iChildNodePrefix != null) {
            lCompileNodeLoader.iNodePrefix = iChildNodePrefix;
        }

        // Inherited values are copied before the child loop, so each child sees them when its own
        // init runs.
        if ((iRTFunction == null) &&
                (iParentNode != null) &&
                (iParentNode.iRTFunction != null)) {
            iRTFunction = iParentNode.iRTFunction;
        }

        if ((iLiteralClass == null) &&
                (iParentNode != null) &&
                (iParentNode.iLiteralClass != null)) {
            iLiteralClass = iParentNode.iLiteralClass;
        }

        if (pXMLNode instanceof Element) {
            iXMLNode = (Element) pXMLNode;
            int size = iXMLNode.nodeCount();
            for (int i = 0; i < size; i++) {
                lProcessed = false;
                Node node = iXMLNode.node(i);
                log4j.debug("Visit: "+ node.getUniquePath());
                if (node instanceof Element) {
                    Element lENode = (Element) node;
                    // We process it if it is one of our grammar nodes
                    if (iNamespacePrefix.equals(lENode.getNamespacePrefix())) {
                        // The loader is looked up by the element's name; a null result leaves
                        // lProcessed false, so the element falls through to the literal branch
                        // below.
                        CompilerNode cNode = lCompileNodeLoader.load(node.
                                getName(),
                                getCompiler());

                        if (cNode != null) {
                            cNode.init(this, node, iClassFile, iNumTabs,
                                    iFileName);
                            iChildNodes.add(cNode);
                            lProcessed = true;
                        }
                    }
                    // Covers foreign elements and grammar-prefixed elements that have no node
                    // class; without mixed content they are dropped.
                    if (!lProcessed) {
                        // The node is not processed and can therefore be a literal.
                        if (iCanContainMixedContent) {
                            CompilerNode cNode = lCompileNodeLoader.load(
                                    iLiteralClass, getCompiler());
                            if (cNode != null) {
                                cNode.init(this, node, iClassFile, iNumTabs,
                                        iFileName);
                                iChildNodes.add(cNode);
                                lProcessed = true;
                            }
                        }
                    }
                }

                // Text nodes become literals when mixed content is allowed
                if ((node instanceof Text)) {
                    // Only Element and Text children are handled; other node types such as XML
                    // comments produce no child node.
                    if (iCanContainMixedContent) {
                        CompilerNode cNode = lCompileNodeLoader.load(
                                iLiteralClass,
                                getCompiler());
                        if (cNode != null) {
                            cNode.init(this, node, iClassFile, iNumTabs,
                                    iFileName);
                            iChildNodes.add(cNode);
                            lProcessed = true;
                        }
                    }

                }
            }
        }

        // A node created for a text child keeps its trimmed text, which literal node classes can
        // then emit.
        if (pXMLNode instanceof Text) {
            iTextNode = (Text) pXMLNode;
            iData = iTextNode.getText().trim();
        }
        // Runs after every child has been initialised, so the hook can inspect the complete child
        // list.
        initSub();
    }

    /**
     * Pre-order: a parent's attributes are read before any child processes its own.
     */
    public void startProces() {
        ProcessXML();

        for (CompilerNode node : iChildNodes) {
            node.startProces();
        }
    }

    /**
     * Children are written between WriteStart and WriteContent, so a node's own content always
     * appears after its children's output and inside its guard blocks.
     */
    public void startWriteContent() {
        WriteStart();

        for (CompilerNode node : iChildNodes) {
            node.startWriteContent();
        }

        WriteContent();
        WriteEnd();
    }

    protected void write(String pLine) {
        write(pLine, true, true);
    }

    /**
     * Writes one line of source code to the class file, indented by the current number of tabs.
     *
     * @param pLine String
     */
    protected void write(String pLine, boolean doResolve) {
        write(pLine, doResolve, true);
    }

    /**
     * When resolving, doClean is passed to resolve as forceWriteString rather than used for XML
     * encoding; encoding happens only when resolving is off.
     */
    protected void write(String pLine, boolean doResolve, boolean doClean) {
        String lLine = "";
        for (int i = 0; i < iNumTabs; i++) {
            lLine += "\t";
        }

        // We replace the resolve codes to actual translation statements in the language classes
        // Translation keys are in the @xxxx.yyyy; format
        // These are replaced with strings that can be translated run-time


        //Resolving code
        if (doResolve) {
            lLine += resolve(pLine, doClean);
        } else {
            if (doClean) {
                lLine += XMLEncoder.encode(pLine);
            } else {
                lLine += pLine;
            }
        }


        iClassFile.println(lLine);
    }


    protected String resolve(String pLine) {
        return resolve(pLine, true);
    }

    /**
     * When the line contains a quote, a placeholder is assumed to sit inside a string literal and
     * the literal is closed and reopened around it. For example, "Hi %user%" becomes "Hi " +
     * resolve("%user%") + "". Without a quote, %user:name#html% becomes resolve("%user:name%",
     * Dialog.ESCAPING.HTML).
     */
    protected String resolve(String pLine, boolean forceWriteString) {
        String lRetVal = null;
        String lEscape = null;
        boolean lWriteString = (pLine.indexOf("\"") != -1) && forceWriteString;

        String lResolvePattern = "\\%([\\w|\\%|\\:|\\/|\\@|\\(|\\(]+)(?:\\#(\\w*))?\\%";
        Pattern p = Pattern.compile(lResolvePattern);
        Matcher lLineMatch = p.matcher(pLine);

        StringBuffer resultBuffer = new StringBuffer();

        while (lLineMatch.find()) {
            // An explicit #suffix in the placeholder, uppercased, wins over the node's default
            // escaping from getResolveEscape.
            if (lLineMatch.group(2) != null) {
                lEscape = ", Dialog.ESCAPING." + lLineMatch.group(2).toUpperCase();
            } else if (getResolveEscape() != null) {
                lEscape = ", Dialog.ESCAPING." + getResolveEscape();
            } else {
                lEscape = "";
            }
            if (lWriteString) {
                lLineMatch.appendReplacement(resultBuffer, "\" + resolve(\"%" + lLineMatch.group(1) + "%\"" + lEscape + ") + \"");
            } else {
                lLineMatch.appendReplacement(resultBuffer, "resolve(\"%" + lLineMatch.group(1) + "%\"" + lEscape + ")");
            }
        }
        lLineMatch.appendTail(resultBuffer);

        lRetVal = resultBuffer.toString();
        // Process translation
        lRetVal = resolveTranslation(lRetVal);
        return lRetVal;
    }

    protected String resolveTranslation(String pText) {
        if (iLanguage != null) {
            Pattern lTransPattern = Pattern.compile("@([\\w.]+);");
            Matcher lTransMatch = lTransPattern.matcher(pText);
            while (lTransMatch.find()) {
                String lKey = lTransMatch.group();
                Integer lLangPos = iLanguage.registerDiagKey(lKey.substring(1,
                        lKey.length() - 1));
                pText = pText.replace(lKey,
                        "\" + cTranslations[" + lLangPos + "][iLanguageIdx]+ \"");
            }
            return pText;
        } else {
            return pText;
        }
    }

    /**
     * Returns the name of an escaping constant used for placeholders without a #suffix; null means
     * no escaping argument is written.
     */
    protected String getResolveEscape() {
        return null;
    }


    public void initSub() {
    }


    /**
     * Reads the optional if, target and role attributes of element nodes; text nodes never set
     * them, so they write no guards.
     */
    public void ProcessXML() {
        if (iXMLNode != null) {
            if (iXMLNode.attributeValue("if") != null) {
                iIf = iXMLNode.attributeValue("if").toString();
            }
            if (iXMLNode.attributeValue("target") != null) {
                iTarget = iXMLNode.attributeValue("target").toString();
            }
            if (iXMLNode.attributeValue("role") != null) {
                iRole = iXMLNode.attributeValue("role").toString();
            }
        }
    }

    /**
     * First echoes the node's own XML as // comment lines, written without resolving or encoding.
     * It then opens up to three nested guards in the order role, if, target.
     */
    public void WriteStart() {
        if (iXMLNode != null) {
            String[] lLines = StringUtil.tokenizeDelimitedToArray(iXMLNode.asXML(), "\n");
            for (String lLine : lLines) {
                write("// " + lLine,false,false);
            }
        }
        
        if (iRole != null) {
            // Commas are wrapped around both sides so only whole entries match. For example, role
            // "admin,user" with getRole() "user" tests ",admin,user,".contains(",user,"), which is
            // true, while "use" would not match.
            write("if ( (\"," + iRole + ",\").contains(\",\" + getRole() + \",\")) {");
        }
        if (iIf != null) {
            // Written with forceWriteString false, so placeholders in the condition become bare
            // resolve(...) calls instead of string concatenations.
            write("if (" + getCompiler().processProgrammingCode(iIf) + ") {", true,false);
        }
        if (iTarget != null) {
            write("if ( (\"," + iTarget + ",\").contains(\",\" + getTarget() + \",\")) {");
        }
    }

    public void WriteContent() {
    }

    /**
     * Closes the guards opened by WriteStart in reverse order: target, then if, then role.
     */
    public void WriteEnd() {
        if (iTarget != null) {
            write("}");
        }
        if (iIf != null) {
            write("}");
        }
        if (iRole != null) {
            write("}");
        }
    }

    public void _Settings() {
    }

    public int getChildNo() {
        return iChildNo;
    }

    public void setChildNo(int childNo) {
        this.iChildNo = childNo;
    }

    /**
     * With pPlace 0 the node is appended and numbered by the new list size, so numbers start at 1.
     * Otherwise, every node from pPlace onward is renumbered one higher before the insert, and the
     * inserted node's own number is left as it was.
     */
    private void AddChild(CompilerNode node, int pPlace) {
        if (pPlace != 0) {
            // Increase childno of the nodes behind the insertion point
            int size = iChildNodes.size();
            for (int i = pPlace; i < size; i++) {
                CompilerNode cNode = iChildNodes.get(i);
                cNode.setChildNo(cNode.getChildNo() + 1);
            }
            iChildNodes.add(pPlace, node);
        } else {
            iChildNodes.add(node);
            node.setChildNo(iChildNodes.size());
        }
    }

    /**
     * Make a string safe to place in java source.
     *
     * @param s input string
     * @return string escaped for a java double quoted string
     */
    protected static String escapeString(String s) {
        // For example say "hi" becomes say \"hi\". Backslashes are doubled first.
        s = s.replace("\\", "\\\\");
        // Control characters become two-character escape sequences, so the literal stays on one
        // source line.
        s = s.replace("\n", "\\n");
        s = s.replace("\r", "\\r");
        s = s.replace("\t", "\\t");
        s = s.replace("\"", "\\\"");
        return s;
    }

}

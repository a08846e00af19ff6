/*
 * Compiles an SQL element of a template into Java source written through the node's PrintWriter.
 * init links the node to its parent, takes the parent's runtime function and literal class when
 * this node has none, and builds child compiler nodes. A lone text child becomes one literal node
 * of the configured class. An element with more than one child node is treated as a set of stmt
 * alternatives, with typed ones placed first. ProcessXML reads the connection, id, storeAs and
 * column-name attributes. WriteStart opens either a switch on the database type or a plain block,
 * and WriteEnd closes either form with a single brace.
 */
package nl.evlavel.cheyenne.compiler.components;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nl.evlavel.cheyenne.compiler.utils.CompileNodeLoader;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.XPath;

public class CheyenneNode_type_sql extends CompilerNode
{

    /**
     * Connection name from the dbconn attribute; when null, WriteStart emits the argument-less
     * getDatabaseType() call instead.
     */
    protected String iDbConnection;
    protected String iId;
    protected String iStoreAs;

    /**
     * Stays null unless a columnnames attribute is present; Arrays.asList makes the list
     * fixed-size.
     */
    protected List<String> iColumnNames = null;
    /**
     * Chooses between the switch form and the plain block in WriteStart; only init sets it.
     */
    private boolean iMultiStmt = false;

    public CheyenneNode_type_sql()
    {

    }

    public void init(CompilerNode pParent, Node pXMLNode, PrintWriter pClassFile, int pTabs, String pFileName)
    {
        iParentNode = pParent;
        iClassFile = pClassFile;
        // Indentation is the caller's depth plus this node's own iTabs offset, so each nesting
        // level adds to the tab count.
        iNumTabs = pTabs + iTabs;
        iFileName = pFileName;

        Boolean lProcessed = false;

        CompileNodeLoader lCompileNodeLoader = new CompileNodeLoader();

        // A value already set on this node is kept, so a node's own settings take priority over
        // inheritance from its parent.
        if (iRTFunction == null && iParentNode != null && iParentNode.iRTFunction != null)
        {
            iRTFunction = iParentNode.iRTFunction;
        }

        if (iLiteralClass == null && iParentNode != null && iParentNode.iLiteralClass != null)
        {
            iLiteralClass = iParentNode.iLiteralClass;
        }

        if (pXMLNode instanceof Element)
        {
            iXMLNode = (Element) pXMLNode;

            // Only a single text child in a node that allows mixed content goes to a literal node,
            // loaded by the iLiteralClass name; if the loader returns null, no child is added.
            if (iXMLNode.nodeCount() == 1 && iXMLNode.node(0) instanceof Text && iCanContainMixedContent)
            {
                CompilerNode cNode = lCompileNodeLoader.load(iLiteralClass, getCompiler());
                if (cNode != null)
                {
                    cNode.init(this, iXMLNode.node(0), iClassFile, iNumTabs, iFileName);
                    iChildNodes.add(cNode);
                    lProcessed = true;
                }
            }
            else
            {
                // nodeCount includes whitespace text nodes, so one stmt element with indentation
                // around it still counts as more than one node.
                if (iXMLNode.nodeCount() > 1)
                {
                    List<Node> lChildNodes = null;
                    // Binds the prefix dd so the XPath expressions can match stmt elements in that
                    // namespace; stmt elements outside it are not selected.
                    HashMap map = new HashMap();
                    map.put("dd", "http://www.evlavel.nl");

                    // statements with a type attribute come first, the untyped ones after them
                    XPath xpath = DocumentHelper.createXPath("dd:stmt[@type]");
                    xpath.setNamespaceURIs(map);
                    // Selects only direct stmt children of this element, in document order within
                    // each group.
                    lChildNodes = xpath.selectNodes(iXMLNode);
                    // Set as soon as the element has several child nodes, even if neither query
                    // matches any stmt.
                    iMultiStmt = true;
                    for (Node node : lChildNodes)
                    {
                        if (node instanceof Element)
                        {
                            // The loader picks the node class by the element's name, so each match
                            // gets the handler registered for stmt.
                            CompilerNode cNode = lCompileNodeLoader.load(node.getName(), getCompiler());
                            if (cNode != null)
                            {
                                cNode.init(this, node, iClassFile, iNumTabs, iFileName);
                                iChildNodes.add(cNode);
                                lProcessed = true;
                            }
                        }
                    }
                    // This second pass appends the untyped statements to iChildNodes after every
                    // typed one, whatever their order in the document.
                    xpath = DocumentHelper.createXPath("dd:stmt[not(@type)]");
                    xpath.setNamespaceURIs(map);
                    lChildNodes = xpath.selectNodes(iXMLNode);
                    for (Node node : lChildNodes)
                    {
                        if (node instanceof Element)
                        {
                            CompilerNode cNode = lCompileNodeLoader.load(node.getName(), getCompiler());
                            if (cNode != null)
                            {
                                cNode.init(this, node, iClassFile, iNumTabs, iFileName);
                                iChildNodes.add(cNode);
                                lProcessed = true;
                            }
                        }
                    }

                }
            }
        }

        // Runs after the children exist, so a subclass hook can rely on iChildNodes being filled.
        initSub();

    }

    /**
     * Reads this node's attributes after the superclass has done its own processing; any attribute
     * left out leaves its field null.
     */
    public void ProcessXML()
    {
        super.ProcessXML();
        if (iXMLNode.attributeValue("dbconn") != null)
        {
            iDbConnection = iXMLNode.attributeValue("dbconn").toString();
        }
        if (iXMLNode.attributeValue("id") != null)
        {
            iId = iXMLNode.attributeValue("id").toString();
        }
        if (iXMLNode.attributeValue("storeAs") != null)
        {
            iStoreAs = iXMLNode.attributeValue("storeAs").toString();
        }

        if (iXMLNode.attributeValue("columnnames") != null)
        {
            String lColumnnames = iXMLNode.attributeValue("columnnames").toString();
            if (lColumnnames != null)
            {
                // Splits on commas and trims the whitespace around each one, e.g. "id , name,age"
                // gives [id, name, age].
                iColumnNames = Arrays.asList(lColumnnames.split("\\s*,\\s*"));
            }
        }
    }

    public void WriteStart()
    {
        super.WriteStart();
        if (iMultiStmt)
        {
            if (iDbConnection == null)
            {
                write("switch (getDatabaseType()) {");
            }
            else
            {
                // The connection name is inserted between the quotes as written.
                write("switch (getDatabaseType(\"" + iDbConnection + "\")) {");
            }
        }
        else
        {
            write("{");
        }
    }

    public void WriteEnd()
    {
        // Closes either the switch header or the plain opening brace from WriteStart.
        write("}");
        super.WriteEnd();
    }

    public void _Settings()
    {
        // Allows text content and names sqlstatement as the class init loads for a lone text
        // child.
        iCanContainMixedContent = true;
        iLiteralClass = "sqlstatement";
    }

    protected String getResolveEscape()
    {
        return "NONE";
    }
}

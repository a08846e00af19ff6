/*
 * Turns a data XML element into child compiler nodes, chosen by the element's type attribute. init
 * loads a handler named "type_" plus the lowercased type through CompileNodeLoader. It passes that
 * handler this node as parent, the shared class-file writer, the indent depth and the file name.
 * For type SQL with a separator, the element text is cut into pieces and each piece gets its own
 * handler child. The node writes nothing itself.
 */
package nl.evlavel.cheyenne.compiler.components;

import java.io.PrintWriter;

import nl.evlavel.cheyenne.compiler.utils.CompileNodeLoader;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.BaseElement;

public abstract class CompilerDataNode extends CompilerNode
  {
    private static Logger log4j = Log4jUtil.createLogger();
    //~ Instance fields --------------------------------------------------------

    String iType;
    /**
     * Set again on every init call, so this default never decides anything.
     */
    boolean iDoSplit = true;

    //~ Methods ----------------------------------------------------------------

    public void init(CompilerNode pParent, Node pXMLNode,
      PrintWriter pClassFile, int pTabs, String pFileName)
      {
        this.iXMLNode = (Element) pXMLNode;
        this.iParentNode = pParent;
        this.iClassFile = pClassFile;
        // Indent depth is the parent's depth plus this node's own iTabs, which _Settings sets to
        // zero.
        this.iNumTabs = pTabs + this.iTabs;
        this.iFileName = pFileName;

        CompileNodeLoader lCompileNodeLoader = new CompileNodeLoader();

        // "notype" is the marker for a missing attribute and is checked below before any handler
        // is loaded.
        String lType = this.iXMLNode.attributeValue("type", "notype");

        // Splitting needs the type to be exactly "SQL" (the case must match) and a separator
        // attribute; otherwise the whole text goes to one handler.
        this.iDoSplit = !lType.toLowerCase().equals("dd") &&
          (this.iXMLNode.attributeValue("separator") != null) &&
          (lType.equals("SQL"));

        if (this.iDoSplit)
          {
            String lSep;

            if (this.iXMLNode.attributeValue("separator") != null)
              {
                lSep = this.iXMLNode.attributeValue("separator").toString();
              }
            else
              {
                lSep = ";";
              }

            // String.split treats the trimmed separator as a regular expression and drops trailing
            // empty parts: text "a;b;" with separator "; " gives "a" and "b".
            String[] lXMLSplit = this.iXMLNode.getText().split(lSep.trim());

            for (String lSplitPart : lXMLSplit)
              {
                if (log4j.isDebugEnabled())
                  {
                    log4j.debug(
                      "Splitpart (" + lSep + ") : " + lSplitPart);
                  }

                // Each piece gets a fresh element with the original name and attributes, so its
                // handler sees the same attributes an unsplit element would.
                BaseElement lNode = new BaseElement(pXMLNode.getName());
                lNode.setAttributes(this.iXMLNode.attributes());
                lNode.setText(lSplitPart);

                this.iType = lType.toLowerCase();

                if (!this.iType.equals("notype"))
                  {
                    CompilerNode cNode = lCompileNodeLoader.load("type_" +
                        this.iType,
                        this.getCompiler());

                    if (cNode != null)
                      {
                        cNode.init(this, lNode, this.iClassFile, this.iNumTabs,
                          this.iFileName);
                        this.iChildNodes.add(cNode);
                      }
                    else if (log4j.isDebugEnabled())
                      {
                        log4j.debug(
                          "type " + this.iType + " not found");
                      }
                  }
                else if (log4j.isDebugEnabled())
                  {
                    log4j.debug("type atrribute not found");
                  }
              }

            // Returning here keeps the whole unsplit text from also getting a handler.
            return;
          }

        this.iType = lType.toLowerCase();

        if (!this.iType.equals("notype"))
          {
            CompilerNode cNode = lCompileNodeLoader.load("type_" +
                this.iType,
                this.getCompiler());

            if (cNode != null)
              {
                cNode.init(this, pXMLNode, this.iClassFile, this.iNumTabs,
                  this.iFileName);
                this.iChildNodes.add(cNode);
              }
            else
              {
                log4j.warn("type " + this.iType + " not found");
              }
          }
        else
          {
            log4j.error("type atrribute not found");
          }
      }

    public void _Settings()
      {
        // Zero means this node adds no indent level of its own to its children.
        this.iTabs = 0;
      }

    public void WriteStart()
      {
        ;
      }

    public void WriteEnd()
      {
        ;
      }
  }

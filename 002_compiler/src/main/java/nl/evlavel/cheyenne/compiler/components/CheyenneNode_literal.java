/*
 * Reproduces markup inside a compiled dialog as calls to the node's output function, iRTFunction.
 * initSub prebuilds the start tag text, already escaped for a Java string literal, and the end
 * tag, and ProcessXML escapes the text content. WriteStart, WriteContent and WriteEnd then emit
 * the start tag, each text line and the end tag. Optional role and if guards open before the start
 * tag and close after the end tag, so the tag and its content are output only when both conditions
 * hold.
 */
package nl.evlavel.cheyenne.compiler.components;

import java.util.List;

import nl.evlavel.cheyenne.compiler.utils.XMLEncoder;

import org.dom4j.Attribute;
import org.dom4j.Namespace;

public class CheyenneNode_literal extends CompilerNode
{
  StringBuffer iStartTag;
  String iEndTag;
  String iId;

  public void ProcessXML()
  {
    super.ProcessXML();
    // Doubling backslashes first keeps the backslash inserted before each quote from being
    // doubled, so the text a"b\c becomes a\"b\\c.
    if (iData != null)
      iData = iData.replaceAll("\\\\", "\\\\\\\\");
    if (iData != null)
      iData = iData.replaceAll("\"", "\\\\\"");
  }


  public void WriteContent()
  {
    if (iData != null)
    {
      String lLines[] = iData.split("\n");
      for (int i = 0, size = lLines.length; i < size; i++)
      {
        // Empty lines produce no output call.
        if ( !lLines[i].equals("") )
        {
          write(iRTFunction +"(\"" + resolveTranslation(XMLEncoder.encode(lLines[i])) +"\");",true,true);
        }
      }
    }
  }

  public void WriteEnd()
  {
    if (iXMLNode != null)
      write(iRTFunction + "(\"" + iEndTag + "\");");
    // The guards close in reverse of their opening order: if first, then role.
    if ( iIf!= null)
    {
      write("}");
    }
    if ( iRole!= null)
    {
      write("}");
    }
  }

  public void WriteStart()
  {
    if ( iRole!= null)
    {
      write("if ( (\"," + iRole + ",\").contains(\",\" + getRole() + \",\")) {");
    }
    if ( iIf!= null)
    {
      write("if (" + getCompiler().processProgrammingCode(iIf) + ") {",true,false);
    }
    // A literal with no XML element writes no tags, only its content.
    if (iXMLNode != null)
    {
      if (iRTFunction != null)
        write(iRTFunction + "(\"" + resolveTranslation(iStartTag.toString()) + "\");");
      else
        throw new RuntimeException("Don't know what to do with a literal in this context");
    }
  }

  public void _Settings()
  {
    iCanContainMixedContent = true;
    iId = "lLiteral" + getCompiler().getNextUniqueNodeCount();
  }

  public void initSub()
  {
    if (iXMLNode != null)
    {

      String tagName = iXMLNode.getName();
      if (!iXMLNode.getNamespacePrefix().isEmpty())
        tagName = iXMLNode.getNamespacePrefix() + ":" + tagName;

      iStartTag = new StringBuffer("<");

      iStartTag.append(tagName);

      // declarations

      List<Namespace> lNamespaces = iXMLNode.declaredNamespaces();
      for (Namespace lNS : lNamespaces)
      {
        iStartTag.append(" xmlns:");
        iStartTag.append(lNS.getPrefix());
        // Attribute quotes are stored escaped because the tag is later written inside a Java
        // string literal.
        iStartTag.append("=\\\"");
        iStartTag.append(lNS.getURI());
        iStartTag.append("\\\"");
      }

      // attributes
      int cnt = iXMLNode.attributeCount();
      for (int i = 0; i < cnt; i++)
      {
        Attribute lAttr = iXMLNode.attribute(i);
        iStartTag.append(" ");
        iStartTag.append(lAttr.getName());
        iStartTag.append("=\\\"");
        iStartTag.append(XMLEncoder.encode(lAttr.getValue()));
        iStartTag.append("\\\"");
      }

      iStartTag.append (">");

      iEndTag = "</" + tagName + ">";
    }
  }
}

/*
 * Declares one SOAP parameter on the operation that cWrite holds for this file, so that operation
 * must already exist. The direction comes from the parent element, and each output parameter also
 * emits a retVal.put of the element's trimmed text into the generated outParameters() map.
 */
package nl.evlavel.cheyenne.compiler.components;

import nl.evlavel.cheyenne.compiler.SOAP.ChyWSDLOperation;

public class CheyenneNode_soapparameter extends CompilerNode
{
  private String iName;
  private String iRequire;
 private ChyWSDLOperation.InOutParameter iParameterType;

  public void ProcessXML()
  {
    if (iXMLNode.attributeValue("name") != null)
    {
      iName = iXMLNode.attributeValue("name").toString();
    }
    if (iXMLNode.attributeValue("require") != null)
   {
     iRequire = iXMLNode.attributeValue("require").toString();
   } else {
     // A missing require attribute is recorded as the string false.
     iRequire = "false";
   }
   CompilerNode lNode = iParentNode;
   if (lNode instanceof CheyenneNode_soaprequest)
   {
     iParameterType = ChyWSDLOperation.InOutParameter.IN;
   }
   // Under any other parent the type stays null.
   if (lNode instanceof CheyenneNode_soapresponse)
   {
     iParameterType = ChyWSDLOperation.InOutParameter.OUT;
   }
   cWrite.getOperation(iFileName).setParameter(iParameterType, iName, iRequire);
  }

  public void WriteStart()
  {
    if ( iParameterType == ChyWSDLOperation.InOutParameter.OUT)
    {
      write("retVal.put(\"" + iName + "\",\"" + escapeString(iXMLNode.getTextTrim()) + "\");", false, false);
    }
  }

  public void initSub()
  {
    iNumTabs-=2;    
  }

}

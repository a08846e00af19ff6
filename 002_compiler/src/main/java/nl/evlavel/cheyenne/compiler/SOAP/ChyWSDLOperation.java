package nl.evlavel.cheyenne.compiler.SOAP;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChyWSDLOperation {

	public enum InOutParameter 	{ IN, OUT };

	/**
	 * Insertion-ordered, so the XSD sequence lists parameters in the order they were set. Setting
	 * a name again replaces its type but keeps its place.
	 */
	private Map<String,String> iPartIn = new LinkedHashMap<String, String>();
	private Map<String,String> iPartOut = new LinkedHashMap<String, String>();

	private static Logger log4j			= Log4jUtil.createLogger();
	private Definition iDef;
	private String iOperationName;
	
	ChyWSDLOperation()
		{
		}
	
	ChyWSDLOperation(Definition def,
			String operationName)
		{
		iDef = def;
		iOperationName = operationName;
		}
	
	/**
	 * Set a parameter
	 * 
	 * @param part	in/out parameter
	 * @param name	name of parameter
	 * @param type	type of parameter
	 */

	public void setParameter(InOutParameter part, 
			String name,
			String type)
		{
		if(part == InOutParameter.IN)
			iPartIn.put(name, type);
		
		if(part == InOutParameter.OUT)
			iPartOut.put(name, type);
		}
	
	/**
	 * Create message (request/response) with WSDL
	 * 
	 * @param def			WSDL definition
	 * @param part			in/out parameter
	 * @param tns			namespace to use
	 * @return				generated message element
	 */
	
	public Message setMessage(Definition def,
			InOutParameter part,
			String tns)
		{
		// The single part "Parameters" points at tns:<name> or tns:<name>ResponseType, which must
		// match the element names from getRequestTypes and getResponseTypes. The tns prefix must
		// be bound in def. Example: "GetUser" gives GetUserRequest with tns:GetUser, and
		// GetUserResponse with tns:GetUserResponseType.
		Message lMessage = def.createMessage();
		
		String lMessageName = "";
		String lMessageType = "";
		Map<String,String> lPartMap = null;
		
		if(part == InOutParameter.IN)
			{
			lPartMap = iPartIn;
			lMessageName = getName() + "Request";
			lMessageType = getName();
			}
		
		if(part == InOutParameter.OUT)
			{
			lPartMap = iPartOut;
			lMessageName = getName() + "Response";
			lMessageType = getName() + "ResponseType";
			}

		lMessage.setQName(new QName(tns, lMessageName));
		
		Part lPart = def.createPart();
		lPart.setName("Parameters");
		lPart.setExtensionAttribute(new QName("element"), "tns:"+lMessageType);
		
		lMessage.addPart(lPart);
		lMessage.setUndefined(false);

		return lMessage;
		}
	
	/**
	 * Get XSD Request definitions
	 * 
	 * @param doc	XML document
	 * @return		XSD Request element
	 */
	
	public Element getRequestTypes(Document doc)
		{
		// create request element
		Element lInElem = doc.createElement("xsd:element");
		// Must equal the element name the request message from setMessage refers to.
		lInElem.setAttribute("name", iOperationName);
	
		Element lInComplexType = doc.createElement("xsd:complexType");
		Element lInSequence = doc.createElement("xsd:sequence");

		// loop through the parameters
		Iterator<String> parmIter = iPartIn.keySet().iterator();
		while(parmIter.hasNext())
			{
			String lParmName = parmIter.next();
			
			Element lParam = doc.createElement("xsd:element");
			lParam.setAttribute("name", lParmName);
			
			// For IN parameters the stored type acts as a required flag: "true" in any case gives
			// minOccurs 1, anything else gives 0. A null type throws here. Every parameter is
			// typed xsd:string.
			if(iPartIn.get(lParmName).toLowerCase().equals("true"))
				{
				lParam.setAttribute("minOccurs", "1");
				lParam.setAttribute("maxOccurs", "1");
				}
			else
				{
				lParam.setAttribute("minOccurs", "0");
				lParam.setAttribute("maxOccurs", "1");
				}
			
			lParam.setAttribute("type", "xsd:string");
			
			lInSequence.appendChild(lParam);
			}
		lInComplexType.appendChild(lInSequence);
	
		lInElem.appendChild(lInComplexType);
		
		return lInElem;
		}

	/**
	 * Get type for response element
	 * 
	 * @param doc	XML document
	 * @return		XSD Response element
	 */
	
	public Element getResponseTypes(Document doc)
		{
		// create response element
		Element lOutElem = doc.createElement("xsd:element");
		// Must equal the element the response message refers to, the operation name plus
		// "ResponseType".
		lOutElem.setAttribute("name", iOperationName+"ResponseType");
	
		Element lOutComplexType = doc.createElement("xsd:complexType");
		Element lOutSequence = doc.createElement("xsd:sequence");

		// loop through the parameters
		Iterator<String> parmIter = iPartOut.keySet().iterator();
		while(parmIter.hasNext())
			{
			String lParmName = parmIter.next();
			
			log4j.debug("Visit: "+lParmName);
			
			Element lParam = doc.createElement("xsd:element");
			lParam.setAttribute("name", lParmName);
			
			// Output elements set no minOccurs or maxOccurs, so the XSD default of exactly one
			// applies.
			lParam.setAttribute("type", "xsd:string");
			
			lOutSequence.appendChild(lParam);
			}
		lOutComplexType.appendChild(lOutSequence);
	
		lOutElem.appendChild(lOutComplexType);
		
		log4j.debug(lOutElem.toString());
		
		return lOutElem;
		}

	/**
	 * Get the current operation name
	 * 
	 * @return operation name
	 */

	public String getName()
		{
		return iOperationName;
		}

	}

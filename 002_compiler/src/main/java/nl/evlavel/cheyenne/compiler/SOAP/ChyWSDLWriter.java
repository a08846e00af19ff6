/*
 * Builds a WSDL description of a web service from named operations and writes it to service.wsdl
 * in a given directory. Callers set the service name, register operations with createOperation,
 * fill them in through the returned ChyWSDLOperation objects, then call WriteFile. The Definition
 * and DOM Document made in the constructor are shared with every operation, so messages and schema
 * elements from all operations end up in one description. WriteFile builds one port type, a SOAP
 * 1.1 and a SOAP 1.2 document-style binding and a service with one port per SOAP binding, then
 * serializes the result with the WSDL4J writer.
 */
package nl.evlavel.cheyenne.compiler.SOAP;

import com.ibm.wsdl.TypesImpl;
import com.ibm.wsdl.extensions.http.HTTPAddressImpl;
import com.ibm.wsdl.extensions.http.HTTPBindingImpl;
import com.ibm.wsdl.extensions.http.HTTPOperationImpl;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12AddressImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BindingImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BodyImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12OperationImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChyWSDLWriter {
	private WSDLFactory factory; 
	private DocumentBuilderFactory docFactory;
	/**
	 * Handed to each ChyWSDLOperation at creation and filled by WriteFile; nothing resets it, so
	 * it keeps whatever earlier calls added.
	 */
	private Definition def;
	/**
	 * Owner document for the hand-built schema element and for every operation's request and
	 * response type elements.
	 */
	private Document doc;
	/**
	 * Target namespace for the definition and for the QNames of the port type, bindings and
	 * messages.
	 */
	private String tns = "http://ws.example";
	private String xsd = "http://www.w3.org/2001/XMLSchema";
	private String soap = "http://schemas.xmlsoap.org/wsdl/soap/";
	private String soap12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
	private String http = "http://schemas.xmlsoap.org/wsdl/http/";
	private String wsaw = "http://www.w3.org/2006/05/addressing/wsdl";
	/**
	 * Keyed by operation name, so a second createOperation with the same name replaces the earlier
	 * entry. Being a HashMap, operations are written in hash order, not registration order.
	 */
	private Map<String,ChyWSDLOperation> iOperation;
	private String iServiceName;
	
	public void setServiceName(String pName){
		iServiceName = pName;
	}
	
	public String getServiceName(){
		return iServiceName;
	}
	
    private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * If factory or parser setup throws, the error is logged only when debug is enabled and the
	 * remaining fields stay null, so later calls that use them would fail.
	 */
	public ChyWSDLWriter(){
		try {
			factory = WSDLFactory.newInstance();
			def = factory.newDefinition();
			docFactory = DocumentBuilderFactory.newInstance();
			doc = docFactory.newDocumentBuilder().newDocument();
			iOperation = new HashMap<String,ChyWSDLOperation>();
		} catch (WSDLException e) {
			if(log4j.isDebugEnabled()){log4j.error(e);};
		} catch (ParserConfigurationException e) {
			if(log4j.isDebugEnabled()){log4j.error(e);};
		}				    
	}
	
	/**
	 * The operation is bound to the shared Definition, so the messages it creates later belong to
	 * the same description.
	 */
	public ChyWSDLOperation createOperation(String pOperationName){
		ChyWSDLOperation retVal = new ChyWSDLOperation(def,pOperationName);
		iOperation.put(pOperationName,retVal);
		return retVal;
	}
	
	/**
	 * Returns null for a name that was never registered.
	 */
	public ChyWSDLOperation getOperation(String pOperationName){
		return iOperation.get(pOperationName);
	}
	
	/**
	 * The service name must be set first, since it forms every generated name: for "Orders" the
	 * port type is "OrdersPT", the bindings "OrdersSoap11Binding" and "OrdersSoap12Binding", and
	 * the ports "OrdersHttpSoap11EndPoint" and "OrdersHttpSoap12EndPoint".
	 */
	public void WriteFile(String destdir){

		// With no operations nothing is built and no file is written.
		if(iOperation.size() == 0){
			return;
		}

		if(log4j.isDebugEnabled()){log4j.debug("Start WSDL generation");}
		TypesImpl typesImpl = new TypesImpl();
		SchemaImpl schemaImpl = new SchemaImpl();
				
		log4j.debug("Setup WSDL generation");
		def.setQName(new QName(tns, iServiceName));
		def.setTargetNamespace(tns);
		// Registering these prefixes lets the writer emit elements and attributes with the tns,
		// xsd, soap, soap12, http and wsaw prefixes used below.
		def.addNamespace("tns", tns);
		def.addNamespace("xsd", xsd);
		def.addNamespace("soap", soap);
		def.addNamespace("soap12", soap12);
		def.addNamespace("http", http);
		def.addNamespace("wsaw", wsaw);

		PortType lPortType = def.createPortType();
		lPortType.setQName(new QName(tns, getServiceName() + "PT"));
		
		// Created with a literal prefixed name rather than a namespace-aware call; the "xsd"
		// prefix matches the namespace registered above.
		Element lSchema = doc.createElement("xsd:schema");
		lSchema.setAttribute("targetNamespace", tns);

		Binding lBindSoap11 = def.createBinding();
		lBindSoap11.setQName(new QName(tns, getServiceName() + "Soap11Binding"));
		lBindSoap11.setPortType(lPortType);
		lBindSoap11.setUndefined(false);
		// Document style over the SOAP HTTP transport; the SOAP 1.2 binding below uses the same
		// settings.
		SOAPBinding lSoapBind = new SOAPBindingImpl();
		lSoapBind.setTransportURI("http://schemas.xmlsoap.org/soap/http");
		lSoapBind.setStyle("document");
		lBindSoap11.addExtensibilityElement(lSoapBind);
		
		Binding lBindSoap12 = def.createBinding();
		lBindSoap12.setQName(new QName(tns, getServiceName() + "Soap12Binding"));
		lBindSoap12.setPortType(lPortType);
		lBindSoap12.setUndefined(false);
		SOAP12Binding lSoapBind12 = new SOAP12BindingImpl();
		lSoapBind12.setTransportURI("http://schemas.xmlsoap.org/soap/http");
		lSoapBind12.setStyle("document");
		lBindSoap12.addExtensibilityElement(lSoapBind12);

		Binding lBindHTTP = def.createBinding();
		lBindHTTP.setQName(new QName(tns, getServiceName() + "HTTPBinding"));
		lBindHTTP.setPortType(lPortType);
		lBindHTTP.setUndefined(false);
		HTTPBinding lHTTPBind = new HTTPBindingImpl();
		lHTTPBind.setVerb("POST");
		lBindHTTP.addExtensibilityElement(lHTTPBind);
		
		log4j.debug("Generating Operations");
		Iterator<ChyWSDLOperation> lOpIter = iOperation.values().iterator();
		while(lOpIter.hasNext()){
			ChyWSDLOperation lOp = lOpIter.next();
			
			log4j.debug("Create Operation" + lOp.getName());
			
						
			log4j.debug("Message IN");
			// The request message and its schema element are produced from the operation; the
			// response follows, so the shared schema holds request then response for each
			// operation in turn.
			Message lMessageIn = lOp.setMessage(def,ChyWSDLOperation.InOutParameter.IN,tns);
			lSchema.appendChild(lOp.getRequestTypes(doc));
			def.addMessage(lMessageIn);						

			lSchema.appendChild(lOp.getResponseTypes(doc));			
			Message lMessageOut = lOp.setMessage(def,ChyWSDLOperation.InOutParameter.OUT,tns);			
			def.addMessage(lMessageOut);
			
			log4j.debug("Message OUT");

			Operation lOperation = def.createOperation();				

			Input lInput = def.createInput();				
			Output lOutput = def.createOutput();				

			lInput.setMessage(lMessageIn);
			// For an operation "getOrder" the input action is "tns:getOrder" and the output action
			// "tns:getOrderResponseType".
			lInput.setExtensionAttribute(new QName("wsaw:Action"), "tns:" + lOp.getName());
			lOutput.setMessage(lMessageOut);
			lOutput.setExtensionAttribute(new QName("wsaw:Action"), "tns:" + lOp.getName() + "ResponseType");

			lOperation.setName(lOp.getName());				
			lOperation.setInput(lInput);				
			lOperation.setOutput(lOutput);				
			SOAPOperation lSoapOperation = new SOAPOperationImpl();
			
			// Both SOAP versions use the same action, e.g. "urn:getOrder".
			lSoapOperation.setSoapActionURI("urn:" + lOp.getName());
			lSoapOperation.setStyle("document");
			SOAP12Operation lSoap12Operation = new SOAP12OperationImpl();
			lSoap12Operation.setSoapActionURI("urn:" + lOp.getName());
			lSoap12Operation.setStyle("document");

			HTTPOperation lHttpOperation = new HTTPOperationImpl();
			lHttpOperation.setLocationURI(getServiceName() + "/" + lOp.getName());
			
			// One abstract Operation is referenced by two binding operations, one per SOAP
			// version; each gets its own binding input and output, but one literal body object is
			// attached to both of them.
			BindingOperation lBindOper = def.createBindingOperation();				
			lBindOper.addExtensibilityElement(lSoapOperation);
			lBindOper.setOperation(lOperation);
			lBindOper.setName(lOp.getName());
			SOAPBody lSoapBody = new SOAPBodyImpl();
			lSoapBody.setUse("literal");
			
			BindingInput lBindInput = def.createBindingInput();
			BindingOutput lBindOutput = def.createBindingOutput();
			lBindInput.addExtensibilityElement(lSoapBody);
			lBindOutput.addExtensibilityElement(lSoapBody);
			lBindOper.setBindingInput(lBindInput);
			lBindOper.setBindingOutput(lBindOutput);
			lBindSoap11.addBindingOperation(lBindOper);
			
			lBindOper = def.createBindingOperation();
			lBindOper.addExtensibilityElement(lSoap12Operation);
			lBindOper.setOperation(lOperation);
			lBindOper.setName(lOp.getName());
			SOAP12Body lSoapBody12 = new SOAP12BodyImpl();
			lSoapBody12.setUse("literal");
			
			lBindInput = def.createBindingInput();
			lBindOutput = def.createBindingOutput();
			lBindInput.addExtensibilityElement(lSoapBody12);
			lBindOutput.addExtensibilityElement(lSoapBody12);
			lBindOper.setBindingInput(lBindInput);
			lBindOper.setBindingOutput(lBindOutput);
			lBindSoap12.addBindingOperation(lBindOper);
			
			// Marked defined so the writer emits the operation in full rather than as a reference.
			lOperation.setUndefined(false);
			lPortType.addOperation(lOperation);
		}
		
		lPortType.setUndefined(false);				
		def.addPortType(lPortType);
				
		schemaImpl.setElement(lSchema);
		typesImpl.setDocumentationElement(lSchema); 
		def.setTypes(typesImpl);

		// The service groups the SOAP 1.1 and SOAP 1.2 ports; both addresses point at the same
		// location derived from the service name.
		Service lService = def.createService();
		lService.setQName(new QName(getServiceName()));
		
		Port lPort11 = def.createPort();
		lPort11.setName(getServiceName() + "HttpSoap11EndPoint");
		lPort11.setBinding(lBindSoap11);

		Port lPort12 = def.createPort();
		lPort12.setBinding(lBindSoap12);
		lPort12.setName(getServiceName() + "HttpSoap12EndPoint");
		
		lService.addPort(lPort11);
		lService.addPort(lPort12);

		SOAPAddress lSoap = new SOAPAddressImpl();
		lSoap.setLocationURI("http://devhost.example/chy/service/" + getServiceName());
		SOAP12Address lSoap12 = new SOAP12AddressImpl();
		lSoap12.setLocationURI("http://devhost.example/chy/service/" + getServiceName());
		HTTPAddress lHttp = new HTTPAddressImpl();
		lHttp.setLocationURI("http://devhost.example/chy/service/" + getServiceName());

		lPort11.addExtensibilityElement(lSoap);
		lPort12.addExtensibilityElement(lSoap12);
		
		// The bindings are added only after all binding operations are attached, so the written
		// bindings contain every registered operation.
		def.addBinding(lBindSoap11);
		def.addBinding(lBindSoap12);

		def.addService(lService);
		
		log4j.debug("Writing file");
		WSDLWriter writer = factory.newWSDLWriter();
		
		// The directory is made before the file is opened because FileWriter cannot create missing
		// parent directories.
		createBuildPath(destdir);
		
		try {
			// The false flag overwrites any existing service.wsdl instead of appending to it.
			PrintWriter lWSDLFile = new PrintWriter(new BufferedWriter(new FileWriter(destdir + "/service.wsdl",false)));
			writer.writeWSDL(def, lWSDLFile);
			lWSDLFile.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (WSDLException e) {
			throw new RuntimeException(e);
		} catch (NullPointerException e){
			throw new RuntimeException(e);
		}
		
		
		log4j.debug("End writing file");
	}
	
	/**
	 * Creates the directory along with any missing parents; an existing path is left as it is.
	 */
	private void createBuildPath(String pPath){
		File buildPath = new File(pPath);
		
		if(buildPath.exists() == false){
			buildPath.mkdirs();
		}		
	}
}

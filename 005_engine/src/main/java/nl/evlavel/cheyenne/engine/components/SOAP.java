package nl.evlavel.cheyenne.engine.components;

import java.io.ByteArrayInputStream;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.XMLDataSet;
import nl.zenvaro.soaptools.client.SoapClient;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Calls a SOAP action and registers the response as a dataset.
 * 
 *
 */
public class SOAP extends Component {

	// ************************* Serializable *************************

	private static final long serialVersionUID = 1L;

	// ************************* Class *************************

	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	
	/** Logging anchor. */
	private static Logger log4j = Log4jUtil.createLogger();
	
	// ************************* Constructor *************************
	
	/** 
	 * Zero argument constructor.
	 */
	public SOAP() {
		
		construct();
		
	} // constructor

	public SOAP(Dialog dialog) {
		
		super(dialog);
		
		construct();
		
	} // constructor
	
	/**
	 * Constructor core.
	 */
	private void construct() {
		
		setLog4j(log4j);
		
	} // construct
	
	// ************************* Properties *************************

	/**
	 * Sets the WSDL url of the endpoint to be called.
	 * @param value
	 */
	public void setWSDLUrl(String value) {
		iWSDLUrl = value;
	} // setWSDLUrl
	
	/**
	 * Gets the WSDL url of the endpoint to be called.
	 * @return
	 */
	public String getWSDLUrl() {
		return iWSDLUrl;
	} // getWSDLUrl
	
	/** WSDL url. */
	private String iWSDLUrl = null;
	
	/**
	 * Sets the action to be called.
	 * @param value
	 */
	public void setAction(String value) {
		iAction = value;
	} // setAction
	
	/**
	 * Gets the action to be called.
	 * @return
	 */
	public String getAction() {
		return iAction;
	} // getAction
	
	/** action. */
	private String iAction = null;
	
	// ************************* Interface *************************
	
	public void append(String xml) {
		
		iStringBuilder.append(xml);
		
		if (log4j.isDebugEnabled()) log4j.debug("append: " + xml);
		
	} // append
	
	/** Occurs at the begin of the component. */
	@Override
	public void start() {
		
	} // start
	
	/** Occurs at the end of the component. */
	@Override
	public void finish() {
		
		// Check parameters
		
		if (getWSDLUrl() == null) {
			
			// Both checks run before any parsing or client lookup. A missing WSDL url or action
			// therefore leaves the dialog's registries untouched.
			throw new IllegalArgumentException("The Endpoint parameter is mandatory");
			
		} // if 
		
		if (getAction() == null) {
			
			throw new IllegalArgumentException("The action parameter is mandatory");
			
		} // if 
		
		try {
			
					// The action name becomes the root element around everything appended. For
					// example, action "GetPrice" with appended "<id>7</id>" gives
					// "<GetPrice><id>7</id></GetPrice>". The appended fragments must form
					// well-formed element content, or the read below throws.
					String lXML = "<" + getAction() + ">"
					+ iStringBuilder.toString()
					+ "</" + getAction() + ">";
			
			if (log4j.isDebugEnabled()) log4j.debug("XML=" + lXML);
			
			ByteArrayInputStream lByteArrayInputStream = new ByteArrayInputStream(lXML.getBytes());
						
			// Parse the request
			
			SAXReader lSAXReader = new SAXReader();
			// Refuse DOCTYPE declarations to prevent external entity resolution
			lSAXReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document lRequestDocument = lSAXReader.read(lByteArrayInputStream);
			
			// Retreive the client that was used the last time for this component.
		
			SoapClient lSoapClient = getDialog().getSoapClient(this);
			
			// The client is cached per component in the dialog and built from the WSDL url only on
			// first use. A later change to the WSDL url does not reach an already registered
			// client.
			if (lSoapClient == null) {
				
				lSoapClient = new SoapClient(getWSDLUrl());
				
				getDialog().registerSoapClient(this, lSoapClient);
				
			} // if
			
			Document lResponseDocument = lSoapClient.invoke(getAction(), lRequestDocument);
			
			// Register the result
			
			if (StringUtil.isNotEmpty(getId())) {
				
				XMLDataSet lDataSet = new XMLDataSet(getId(), lResponseDocument);
				
				getDialog().registerDataSet(lDataSet);
				
			} // if
		
		} // try
		catch (DocumentException | SAXException de) {
			
			// Parse errors are rethrown unchecked because finish() declares no checked exceptions.
			throw new RuntimeException(de);
			
		} // catch
		
	} // finish
	
	/** StringBuilder to build the argument. */
	private StringBuilder iStringBuilder = new StringBuilder();
	
} // SOAP

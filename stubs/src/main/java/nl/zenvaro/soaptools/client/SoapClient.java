package nl.zenvaro.soaptools.client;

import org.dom4j.Document;

/**
 * Stand-in for the outside library's SOAP client: calls an operation of the service that a WSDL
 * describes.
 */
public class SoapClient {

    private final String iWSDLUrl;

    public SoapClient(String wsdlUrl) {
        iWSDLUrl = wsdlUrl;
    }

    public Document invoke(String operation, Document request) {
        throw new UnsupportedOperationException("SOAP call of " + operation + " at " + iWSDLUrl);
    }
}

package nl.zenvaro.soaptools.client;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the outside library's SOAP client: calls an operation of the service that a WSDL
 * describes, over SOAP 1.1. The endpoint and SOAP action of each operation are read from the WSDL
 * once; after that the client holds no state of its own, so it can be shared by threads.
 */
public class SoapClient {

    private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Per operation name: its endpoint and its SOAP action. */
    private final Map<String, String[]> iOperations;

    private final HttpClient iHttpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    @SuppressWarnings("unchecked")
    public SoapClient(String wsdlUrl) {
        Map<String, String[]> lOperations = new HashMap<String, String[]>();
        try {
            WSDLReader lReader = WSDLFactory.newInstance().newWSDLReader();
            lReader.setFeature("javax.wsdl.verbose", false);
            Definition lDefinition = lReader.readWSDL(wsdlUrl);
            for (Service lService : (Iterable<Service>) lDefinition.getAllServices().values()) {
                for (Port lPort : (Iterable<Port>) lService.getPorts().values()) {
                    String lEndpoint = null;
                    for (Object lElement : lPort.getExtensibilityElements()) {
                        if (lElement instanceof SOAPAddress) {
                            lEndpoint = ((SOAPAddress) lElement).getLocationURI();
                        }
                    }
                    if (lEndpoint == null) {
                        continue;
                    }
                    Binding lBinding = lPort.getBinding();
                    for (BindingOperation lOperation : (Iterable<BindingOperation>) lBinding.getBindingOperations()) {
                        String lAction = "";
                        for (Object lElement : lOperation.getExtensibilityElements()) {
                            if (lElement instanceof SOAPOperation && ((SOAPOperation) lElement).getSoapActionURI() != null) {
                                lAction = ((SOAPOperation) lElement).getSoapActionURI();
                            }
                        }
                        lOperations.put(lOperation.getName(), new String[] {lEndpoint, lAction});
                    }
                }
            }
        } catch (WSDLException e) {
            throw new IllegalArgumentException("WSDL " + wsdlUrl + " could not be read", e);
        }
        iOperations = Collections.unmodifiableMap(lOperations);
    }

    /**
     * Posts the request document as the SOAP body of the operation, and gives back the element in
     * the body of the answer as a document.
     */
    public Document invoke(String operation, Document request) {
        String[] lOperation = iOperations.get(operation);
        if (lOperation == null) {
            throw new IllegalArgumentException("The WSDL has no SOAP 1.1 operation " + operation);
        }
        PostMethod lPost = new PostMethod(lOperation[0]);
        try {
            lPost.setRequestHeader("SOAPAction", "\"" + lOperation[1] + "\"");
            lPost.setRequestEntity(new StringRequestEntity("<soapenv:Envelope xmlns:soapenv=\"" + ENVELOPE_NS
                    + "\"><soapenv:Body>" + request.getRootElement().asXML() + "</soapenv:Body></soapenv:Envelope>",
                    "text/xml", "UTF-8"));
            int lStatus = iHttpClient.executeMethod(lPost);
            Document lResponse = new SAXReader().read(lPost.getResponseBodyAsStream());
            Namespace lNamespace = Namespace.get(ENVELOPE_NS);
            Element lBody = lResponse.getRootElement().element(QName.get("Body", lNamespace));
            Element lAnswer = lBody == null || lBody.elements().isEmpty() ? null : lBody.elements().get(0);
            if (lAnswer == null || lStatus != 200 || lAnswer.getQName().equals(QName.get("Fault", lNamespace))) {
                throw new IllegalStateException("SOAP call of " + operation + " failed (HTTP " + lStatus + "): "
                        + (lAnswer == null ? "" : lAnswer.elementText("faultstring")));
            }
            return DocumentHelper.createDocument(lAnswer.createCopy());
        } catch (IOException e) {
            throw new IllegalStateException("SOAP call of " + operation + " failed", e);
        } catch (DocumentException e) {
            throw new IllegalStateException("SOAP answer of " + operation + " is no XML", e);
        } finally {
            lPost.releaseConnection();
        }
    }
}

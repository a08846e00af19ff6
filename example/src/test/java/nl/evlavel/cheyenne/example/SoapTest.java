/*
 * Checks the SOAP side of the example three ways: XPath queries on the WSDL file inside the built
 * application, a hand-written SOAP 1.1 envelope posted through Browser to /chy/services/shop, and
 * a dialog page that calls that service. The xpath helper binds the prefixes w and x, chosen by
 * the test, to the WSDL and XML Schema namespaces, independent of the prefixes the file itself
 * uses.
 */
package nl.evlavel.cheyenne.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import nl.evlavel.cheyenne.example.ExampleServer.Browser;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The dialog Sum as a SOAP operation: the WSDL the Ant task writes, the Axis2 service that runs
 * it, and the dialog Calculator that calls it with load type="soap".
 */
public class SoapTest {

    @Test
    public void antTaskWritesTheOperationWithItsParameters() throws Exception {
        Document lWsdl = new SAXReader().read(new File(ExampleServer.WEBAPP, "WEB-INF/services/shop/META-INF/service.wsdl"));
        java.util.Map<String, String> lNamespaces = new java.util.HashMap<String, String>();
        lNamespaces.put("w", "http://schemas.xmlsoap.org/wsdl/");
        lNamespaces.put("x", "http://www.w3.org/2001/XMLSchema");
        // The SOAP binding's operation element is matched by local-name() because its namespace
        // has no prefix in the map.
        assertEquals("urn:Sum", xpath(lWsdl, lNamespaces, "//w:binding[@name='shopSoap11Binding']/w:operation[@name='Sum']/*[local-name()='operation']/@soapAction"));
        assertEquals("1", xpath(lWsdl, lNamespaces, "//x:element[@name='Sum']//x:element[@name='a']/@minOccurs"));
        assertEquals("1", xpath(lWsdl, lNamespaces, "//x:element[@name='Sum']//x:element[@name='b']/@minOccurs"));
        assertEquals("tns:SumResponseType", xpath(lWsdl, lNamespaces, "//w:message[@name='SumResponse']/w:part/@element"));
        assertEquals("xsd:string", xpath(lWsdl, lNamespaces, "//x:element[@name='SumResponseType']//x:element[@name='sum']/@type"));
    }

    /**
     * valueOf gives the string value of the first selected node, or an empty string when none
     * matches, so a missing node fails the assertEquals instead of throwing.
     */
    static String xpath(Document document, java.util.Map<String, String> namespaces, String expression) {
        org.dom4j.XPath lXPath = DocumentHelper.createXPath(expression);
        lXPath.setNamespaceURIs(namespaces);
        return lXPath.valueOf(document);
    }

    @Test
    public void soapCallAnswersWhatTheDialogComputedInTheElementTheWsdlDeclares() throws Exception {
        Browser lBrowser = new Browser();
        // SOAP 1.1 sends the action as a quoted string, matching the soapAction the WSDL declares.
        lBrowser.iHeaders.put("SOAPAction", "\"urn:Sum\"");
        String lAnswer = lBrowser.request("/chy/services/shop", "text/xml; charset=UTF-8",
                ("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><t:Sum xmlns:t=\"http://ws.example\">"
                + "<a>2</a><b>3</b></t:Sum></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8));
        // The answer, already decoded by Browser, is encoded again as UTF-8 so SAXReader can parse
        // it, and element("Body") matches the SOAP Body by its local name.
        Element lBody = new SAXReader().read(new ByteArrayInputStream(lAnswer.getBytes(StandardCharsets.UTF_8)))
                .getRootElement().element("Body");
        Element lResponse = lBody.element(QName.get("SumResponseType", "http://ws.example"));
        assertNotNull(lAnswer, lResponse);
        // 2 plus 3 comes back as the text 5 in the element sum.
        assertEquals("5", lResponse.elementText("sum"));
    }

    @Test
    public void dialogWithLoadTypeSoapShowsTheAnswer() throws Exception {
        // The dialog passes a=20 and b=22 to the service and shows their sum 42 after the b span.
        String lPage = new Browser().get("/chy/cheyenne?cddid=Calculator&a=20&b=22");
        assertTrue(lPage, lPage.contains("<span class=\"b\">22</span>42</div>"));
    }
}

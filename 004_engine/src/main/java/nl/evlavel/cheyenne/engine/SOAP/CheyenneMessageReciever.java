/*
 * Handles an Axis2 in-out SOAP call by running a Dialog chosen by the operation name and returning
 * that dialog's output parameters as a SOAP 1.1 response. The operation's local name becomes the
 * "cddid" parameter, and each child element of the body's first element becomes another context
 * parameter. loadDialog turns the name into a class, and the dialog gets the context before it is
 * loaded. Its output parameters, resolved without escaping, become the children of the response
 * element. Any failure is logged and rethrown as an AxisFault.
 */
package nl.evlavel.cheyenne.engine.SOAP;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.log4j.Logger;

public class CheyenneMessageReciever extends AbstractInOutMessageReceiver {
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    public void invokeBusinessLogic(MessageContext pIn, MessageContext pOut) throws AxisFault {
        HttpServletRequest request = (HttpServletRequest) pIn.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        HttpServletResponse response = (HttpServletResponse) pIn.getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
        // The session is created when absent, so a session id is always available for the debug
        // line below.
        HttpSession sess = request.getSession(true);
        try {

            log4j.debug("SessID= " + sess.getId());

            if (log4j.isDebugEnabled()) {
                log4j.debug("SOAP Request start");
            }
            AxisOperation lOperation = pIn.getAxisOperation();
            String lDialogName = lOperation.getName().getLocalPart();
            if (log4j.isDebugEnabled()) {
                log4j.debug("SOAP Operation: " + lDialogName);
            }
            SOAPEnvelope lEnv = pIn.getEnvelope();
            SOAPBody lBody = lEnv.getBody();
            OMElement lMessage = lBody.getFirstElement();
            Context lContext = new Context(request, response, ConfigurationProperties.get());
            // The operation name is stored as "cddid" before any body parameters are copied into
            // the context.
            lContext.setParameter("cddid", lDialogName);
            // Only direct children of the first body element are read, so nested structure is not
            // walked. Text nodes, such as whitespace between elements, are only logged.
            Iterator<OMNode> lChildIter = lMessage.getChildren();
            while (lChildIter.hasNext()) {
                OMNode node = lChildIter.next();
                if (node instanceof OMText) {
                    log4j.debug("Got " + ((OMText) node).getText());
                }
                if (node instanceof OMElement) {
                    OMElement child = (OMElement) node;
                    // The key is the local name with its namespace dropped, and the value is the
                    // element's text, trimmed. A name that repeats is passed to setParameter once
                    // for each occurrence, in document order.
                    lContext.setParameter(child.getLocalName(), child.getText().trim());
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("SOAP parameter: " + child.getLocalName() + " = " + child.getText().trim());
                    }
                }
            }
            try {
                Dialog lDialog = loadDialog(lDialogName);
                // The context must be attached before loadDialog runs, because the dialog's
                // outParameters and resolve calls below depend on that loaded state.
                lDialog.setContext(lContext);
                lDialog.loadDialog();
                Map<String, String> lOutParms = lDialog.outParameters();
                // The reply is always built as SOAP 1.1, whatever SOAP version the request used.
                SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
                SOAPEnvelope envelope = fac.getDefaultEnvelope();
                OMNamespace ns = fac.createOMNamespace("http://ws.example", "res");
                // The response element is the one the compiler's WSDL declares: the operation plus
                // "ResponseType", in the WSDL's target namespace. Its child items are unqualified.
                OMElement responseElement = fac.createOMElement(lDialogName + "ResponseType", ns);
                Iterator<String> lKeyIter = lOutParms.keySet().iterator();
                while (lKeyIter.hasNext()) {
                    String key = lKeyIter.next();
                    OMElement item = fac.createOMElement(new QName(key));
                    // Each output value is passed through the dialog's resolve with no escaping
                    // before it becomes the item's text.
                    item.setText(lDialog.resolve(lOutParms.get(key), Dialog.ESCAPING.NONE));
                    responseElement.addChild(item);
                }
                envelope.getBody().addChild(responseElement);
                pOut.setEnvelope(envelope);
            } catch (Throwable e) {
                log4j.error(ExceptionUtil.describe(e));
                throw new AxisFault("Error", e);
            }
        } catch (IOException e) {
            log4j.error(ExceptionUtil.describe(e));
            throw new AxisFault("Error", e);
        }
    } // invokeBusinessLogic

    /**
     * Resolution order: if DialogPackage is configured, load package + "." + cddid. Otherwise
     * build a name under nl.evlavel.chyapp, adding the application name when it is
     * set. For application "shop" and cddid "Order" that gives
     * nl.evlavel.chyapp.shop.Order. If that class is not found, cddid itself is
     * tried as a full class name, and a failure there propagates.
     */
    private Dialog loadDialog(String cddid) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Dialog lDialog = null;
        String lPackage = ConfigurationProperties.get().get2(this, "DialogPackage");
        String lClassname = null;
        try {
            if (lPackage != null && lPackage.length() > 0) {
                lClassname = lPackage + "." + cddid;
            } else {
                String lApplicationName = ConfigurationProperties.get().getApplicationName();
                lClassname = "nl.evlavel.chyapp." + ((lApplicationName != null && lApplicationName.length() > 0) ? (lApplicationName + ".") : "") + cddid;
            }
            if (log4j.isDebugEnabled()) {
                log4j.debug("Trying to load class: " + lClassname);
            }
            // The class must have an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException propagates without the fallback.
            lDialog = (Dialog) this.getClass().getClassLoader().loadClass(lClassname).newInstance();
        } catch (ClassNotFoundException e) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Trying to load class: " + cddid);
            }
            lDialog = (Dialog) this.getClass().getClassLoader().loadClass(cddid).newInstance();
        }
        return lDialog;
    } // loadDialog

} // class

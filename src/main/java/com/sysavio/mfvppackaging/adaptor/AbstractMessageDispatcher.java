/*
 * Turns an incoming XML workflow message into an operation against the packaging service and sends
 * the result back as an XML HTTP message. send parses the payload, passes the parsed message to
 * the subclass's performOperation and marshals whatever it returns. A RuntimeException raised by
 * the operation becomes a NACK that carries the error text. Helpers build the service client from
 * the destination's HTTP URL and from credentials. Those credentials come from the message first
 * and from the dispatcher configuration second.
 */
package com.sysavio.mfvppackaging.adaptor;

import com.sysavio.mfvppackaging.client.MfvpPackagingClient;
import com.sysavio.mfvppackaging.client.MfvpPackagingException;
import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.util.XMLDocumentUtility;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public abstract class AbstractMessageDispatcher extends AbstractDispatcher {


    /**
     * These parameter names are looked up both in the request message and in the dispatcher
     * configuration, so the same key works in either place.
     */
    private static final String API_KEY = "apiKey";
    private static final String USER = "user";

    private static final Logger logger = Logger.getLogger(AbstractMessageDispatcher.class);

    public AbstractMessageDispatcher() {
    }

    public AbstractMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /**
     * A parse failure leaves as a DispatcherException before any operation runs. Only a
     * RuntimeException from performOperation is turned into a reply; the reply is a NACK built
     * from the parsed request.
     */
    public IMessage send(IMessage msg) throws DispatcherException {
        WorkflowMessage workflowMessage = extractWorkflowMessage(msg);

        WorkflowMessage response;
        try {
            response = performOperation(workflowMessage);
        } catch (RuntimeException e) {
            String errorMessage = "Failed to perform operation, error: " + e.getMessage();
            response = generateNackMessage(workflowMessage, errorMessage);
            logger.error(errorMessage, e);
        }

        return serializeResponse(response);
    }

    /**
     * Any exception from marshalling or string conversion is wrapped, so callers get either an
     * HTTP message whose payload is the XML text or a DispatcherException.
     */
    protected IMessage serializeResponse(WorkflowMessage response) throws DispatcherException {
        try {
            Document responseDocument = Marshaller.newMarshaller().marshal(response);
            String responseValue = XMLDocumentUtility.convertToString(responseDocument);
            HTTPPayload httpPayload = new HTTPPayload(responseValue);
            return new HTTPMessage(httpPayload);
        } catch (Exception e) {
            String errMsg = "Could not serialize the workflow message response to XML, error: " + e.getMessage();
            throw new DispatcherException(errMsg, e);
        }
    }

    private WorkflowMessage extractWorkflowMessage(IMessage msg) throws DispatcherException {
        WorkflowMessage workflowMessage;
        try {
            // The raw payload content is parsed as XML first and then unmarshalled, and an
            // exception at either step becomes a DispatcherException.
            Document doc = XMLDocumentUtility.loadXml(msg.getPayload().getContent());
            workflowMessage = Unmarshaller.unmarshal(doc);
        } catch (Exception e) {
            String errMsg = "Failed to parse the workflow message, error: " + e.getMessage();
            throw new DispatcherException(errMsg, e);
        }
        return workflowMessage;
    }

    protected WorkflowMessage generateNackMessage(WorkflowMessage request, String errorMessage) {
        WorkflowMessage response = WorkflowMessageFactory.createNackMessage(request);
        // The error text is stored under "error-message" on the NACK.
        response.putValue("error-message", errorMessage);
        return response;
    }

    /**
     * If the destination is not an HTTPDevice, the string stays empty and new URL("") fails. That
     * MalformedURLException is rethrown unchecked.
     */
    protected URL getConnectionUrl() {
        try {
            String connectionUrl = "";

            if (this.getDestination() instanceof HTTPDevice) {
                connectionUrl = ((HTTPDevice) this.getDestination()).getUrl();
            }

            return new URL(connectionUrl);
        } catch (MalformedURLException e) {
            String message = "Error while getting preparing url from connections string: ";
            throw new RuntimeException(message, e);
        }
    }

    protected URL getEndpoint() {
        try {
            String endpointUrl = "";

            if (this.getDestination() instanceof HTTPDevice) {
                URL conUrl = new URL(((HTTPDevice) this.getDestination()).getUrl());
                endpointUrl = conUrl.getProtocol() + "://" + conUrl.getHost() + ":" + conUrl.getPort();
                logger.debug("endpointUrl: " + endpointUrl);
            }

            return new URL(endpointUrl);
        } catch (MalformedURLException e) {
            String message = "Error while getting preparing url from connections string: ";
            throw new RuntimeException(message, e);
        }
    }

    private AuthenticationData getAuthenticationDataFromMessage(WorkflowMessage workflowMessage) {
        final String user = Util.getStringValueTrimmed(workflowMessage, USER);
        final String apiKey = Util.getStringValueTrimmed(workflowMessage, API_KEY);
        return new AuthenticationData(user, apiKey);
    }

    private AuthenticationData getAuthenticationDataFromConfiguration() {
        if (this.getConfiguration() == null) {
            return new AuthenticationData();
        }

        final String user = this.getConfiguration().getParameterValue(USER);
        final String apiKey = this.getConfiguration().getParameterValue(API_KEY);
        return new AuthenticationData(user, apiKey);
    }

    /**
     * The client receives the endpoint root in string form, not the full destination URL, together
     * with the resolved credentials.
     */
    protected MfvpPackagingClient getMfvpPackagingClient(WorkflowMessage request) throws MfvpPackagingException {
        AuthenticationData authenticationData = getAuthenticationData(request);
        return new MfvpPackagingClient(getEndpoint().toExternalForm(), authenticationData.getUser(), authenticationData.getApiKey());
    }

    /**
     * The message credentials win only when both user and apiKey are non-empty. Otherwise the
     * configuration pair is used whole, so a user from one source is never mixed with a key from
     * the other. For example, a message with user "u" and no apiKey falls back to the
     * configuration for both values.
     */
    protected AuthenticationData getAuthenticationData(WorkflowMessage workflowMessage) {
        AuthenticationData result = getAuthenticationDataFromMessage(workflowMessage);
        if (!result.enabled()) {
            result = getAuthenticationDataFromConfiguration();
        }
        return result;
    }

    /**
     * Returns null both when the parameter is absent and when it holds a value that is not a List.
     */
    protected List<?> getListValues(WorkflowMessage workflowMessage, String name) {
        Object value = workflowMessage.getParameterValue(name);

        List<?> list = null;
        if (value instanceof List) {
            list = (List<?>) value;
        }
        return list;
    }

    /**
     * The subclass hook gets the parsed request and returns the reply. A RuntimeException it
     * throws is turned into a NACK by send.
     */
    abstract protected WorkflowMessage performOperation(WorkflowMessage workflowMessage);
}

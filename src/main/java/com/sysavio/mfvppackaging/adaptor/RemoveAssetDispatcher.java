/*
 * Deletes an asset from a catalog on the packaging service. performOperation checks catalogId and
 * assetId, builds the client, calls remove and hands the response to handleRemoveAssetResponse.
 * That method returns an ACK with result=true for 204 or 404 and a NACK with result=false for any
 * other status. An exception while building the client, calling the service or parsing the error
 * also becomes a NACK that carries its message.
 */
package com.sysavio.mfvppackaging.adaptor;

import com.sun.jersey.api.client.ClientResponse;
import com.sysavio.mfvppackaging.client.MfvpPackagingClient;
import com.sysavio.mfvppackaging.model.MFVPErrorResponse;
import com.sysavio.mfvppackaging.utils.JsonUtils;
import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class RemoveAssetDispatcher extends AbstractMessageDispatcher {

    public static final String REMOVE_ASSET_CATALOG_ID = "catalogId";
    public static final String REMOVE_ASSET_ASSET_ID = "assetId";
    public static final String REMOVE_ASSET_RESPONSE_RESULT = "result";

    private static final Logger logger = Logger.getLogger(RemoveAssetDispatcher.class);

    public RemoveAssetDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage request) {
        Util.validateRequired(request, new String[]{REMOVE_ASSET_CATALOG_ID, REMOVE_ASSET_ASSET_ID});

        // Both values are trimmed before they reach the service call.
        final String catalogId = Util.getStringValueTrimmed(request, REMOVE_ASSET_CATALOG_ID);
        final String assetId = Util.getStringValueTrimmed(request, REMOVE_ASSET_ASSET_ID);

        try {
            MfvpPackagingClient client = getMfvpPackagingClient(request);
            return handleRemoveAssetResponse(request, client.removeAsset(catalogId, assetId));
        } catch (Exception e) {
            final String errorMsg = "Remove asset(" + assetId + ") failure, error message: " + e.getMessage();
            logger.error(errorMsg);
            WorkflowMessage nackMsg = generateNackMessage(request, errorMsg);
            nackMsg.putValue(REMOVE_ASSET_RESPONSE_RESULT, false);
            return nackMsg;
        }
    }

    /**
     * For a failing status, the body is parsed as a JSON error. For example, code 42 with message
     * "bad" gives "Error Code: 42 Error Message: bad". A parsing exception propagates to
     * performOperation's catch.
     */
    private WorkflowMessage handleRemoveAssetResponse(WorkflowMessage workflowMessage, ClientResponse response) throws IOException {
        logger.debug("Response: " + response.toString());

        // An asset that is already gone counts as removed
        if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()
                && response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
            MFVPErrorResponse errRsp = JsonUtils.toObject(response.getEntity(String.class), MFVPErrorResponse.class);

            String errorMessage = "Error Code: " + errRsp.getCode() + " Error Message: " + errRsp.getMessage();
            logger.error(errorMessage);

            WorkflowMessage nackMsg = generateNackMessage(workflowMessage, errorMessage);
            nackMsg.putValue(REMOVE_ASSET_RESPONSE_RESULT, false);

            return nackMsg;
        }
        // The response is closed on this success path.
        response.close();
        // Logs the raw parameter value from the message, not the trimmed assetId that was sent to
        // the service.
        logger.info("Remove Asset Successfully.AssetId: " + workflowMessage.getParameterValue(REMOVE_ASSET_ASSET_ID));
        WorkflowMessage ackMsg = WorkflowMessageFactory.createAckMessage(workflowMessage);

        ackMsg.putValue(REMOVE_ASSET_RESPONSE_RESULT, true);

        return ackMsg;
    }

}

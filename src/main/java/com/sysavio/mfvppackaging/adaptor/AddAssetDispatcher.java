/*
 * Registers an asset in a catalog on the packaging service from a workflow request.
 * performOperation checks the required fields and builds an Asset from the trimmed message values.
 * It then looks up the asset, removes an existing copy and adds the new one, so repeating a
 * request replaces the asset. handleAddAssetResponse turns the add call's HTTP status into an ACK
 * or NACK, and every reply carries a boolean under "result".
 */
package com.sysavio.mfvppackaging.adaptor;

import com.sun.jersey.api.client.ClientResponse;
import com.sysavio.mfvppackaging.client.MfvpPackagingClient;
import com.sysavio.mfvppackaging.model.AddAssetSuccResponse;
import com.sysavio.mfvppackaging.model.Asset;
import com.sysavio.mfvppackaging.model.MFVPErrorResponse;
import com.sysavio.mfvppackaging.model.Parameter;
import com.sysavio.mfvppackaging.utils.JsonUtils;
import com.sysavio.watchpoint.communication.Util;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddAssetDispatcher extends AbstractMessageDispatcher {

    public static final String ADD_ASSET_CATALOG_ID = "catalogId";
    public static final String ADD_ASSET_ASSET_ID = "assetId";
    public static final String ADD_ASSET_TYPE = "type";
    public static final String ADD_ASSET_ACCESS_URL = "accessUrl";
    public static final String ADD_ASSET_SOURCE_URL = "sourceUrl";
    public static final String ADD_ASSET_CONTENT_ID = "contentId";
    public static final String ADD_ASSET_NAME = "name";
    public static final String ADD_ASSET_PARAMETERS = "parameters";
    public static final String ADD_ASSET_RESPONSE_RESULT = "result";
    public static final String DEFAULT_TYPE = "vod";
    private static final Logger logger = Logger.getLogger(AddAssetDispatcher.class);

    public AddAssetDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage request) {
        // catalogId, assetId and accessUrl are the fields checked here. The type has a default,
        // and the remaining fields are read without a check.
        Util.validateRequired(request, new String[]{ADD_ASSET_CATALOG_ID, ADD_ASSET_ASSET_ID, ADD_ASSET_ACCESS_URL});

        final Asset asset = new Asset();
        final String catalogId = Util.getStringValueTrimmed(request, ADD_ASSET_CATALOG_ID);
        final String assetId = Util.getStringValueTrimmed(request, ADD_ASSET_ASSET_ID);
        // Falls back to "vod" when the type is missing or empty after trimming.
        final String type = getType(request);
        final String accessUrl = Util.getStringValueTrimmed(request, ADD_ASSET_ACCESS_URL);
        final String sourceUrl = Util.getStringValueTrimmed(request, ADD_ASSET_SOURCE_URL);
        final String contentId = Util.getStringValueTrimmed(request, ADD_ASSET_CONTENT_ID);
        final String name = Util.getStringValueTrimmed(request, ADD_ASSET_NAME);
        // This cast runs outside the try block below. A value that is not a List, or a non-String
        // element met in the loop, throws ClassCastException, which send turns into a NACK.
        List<String> parameters = (List<String>) request.getParameterValue(ADD_ASSET_PARAMETERS);

        asset.setId(assetId);
        asset.setType(type);
        asset.setAccessUrl(accessUrl);
        asset.setSourceUrl(sourceUrl);
        asset.setContentId(contentId);
        asset.setName(name);

        // Parameters are given as "key:value" pairs
        if (parameters != null) {
            for (String parameter : parameters) {
                // The limit of 2 splits only at the first colon, so "drm:a:b" gives key "drm" and
                // value "a:b". Entries with no colon, or with a blank key or value, are skipped.
                String[] params = parameter.split(":", 2);
                if (params.length == 2 && StringUtils.isNotBlank(params[0]) && StringUtils.isNotBlank(params[1])) {
                    asset.addParameter(new Parameter(params[0], params[1]));
                }
            }
        }

        try {
            MfvpPackagingClient client = getMfvpPackagingClient(request);
            logger.debug("mfvpAddAssetReq: " + asset.toString());
            // Only the status of the lookup response is used, so it is closed before the check.
            ClientResponse lookupResponse = client.getAsset(catalogId, assetId);
            lookupResponse.close();
            // Only a 200 lookup triggers removal, and any other status goes straight to the add.
            if (lookupResponse.getStatus() == Response.Status.OK.getStatusCode()) {

                logger.info(String.format("Asset [%s] of catelog [%s] is existence. Remove it before adding.", assetId, catalogId));
                client.removeAsset(catalogId, assetId).close();
            }
            // The add response is passed on for interpretation. Its IOException, and any failure
            // from building the client or from the calls, lands in the catch below.
            return handleAddAssetResponse(request, client.addAsset(asset, catalogId));
        } catch (Exception e) {
            final String errorMsg = "Add asset(" + asset.getId() + ") failure, error message: " + e.getMessage();
            logger.error(errorMsg);
            WorkflowMessage nackMsg = generateNackMessage(request, errorMsg);
            nackMsg.putValue(ADD_ASSET_RESPONSE_RESULT, false);
            return nackMsg;
        }
    }

    private String getType(WorkflowMessage request) {
        String typeStr = Util.getStringValueTrimmed(request, ADD_ASSET_TYPE);
        if (typeStr == null || typeStr.isEmpty()) {
            return DEFAULT_TYPE;
        } else {
            return typeStr;
        }
    }

    /**
     * Only 201 Created counts as success. Any other status has its body parsed as a JSON error,
     * and a parsing exception goes back to performOperation's catch.
     */
    private WorkflowMessage handleAddAssetResponse(WorkflowMessage workflowMessage, ClientResponse response) throws IOException {
        logger.debug("Response: " + response.toString());

        if (response.getStatus() != Response.Status.CREATED.getStatusCode()) {
            MFVPErrorResponse errRsp = JsonUtils.toObject(response.getEntity(String.class), MFVPErrorResponse.class);

            // For example, code 42 with message "bad" gives "Error Code: 42 Error Message: bad".
            String errorMessage = "Error Code: " + errRsp.getCode() + " Error Message: " + errRsp.getMessage();
            logger.error(errorMessage);

            WorkflowMessage nackMsg = generateNackMessage(workflowMessage, errorMessage);
            nackMsg.putValue(ADD_ASSET_RESPONSE_RESULT, false);

            return nackMsg;
        }
        // The success body is parsed only to log the created id, and the reply carries just
        // result=true.
        AddAssetSuccResponse succRsp = JsonUtils.toObject(response.getEntity(String.class), AddAssetSuccResponse.class);
        logger.info("Add Asset Successfully.AssetId: " + succRsp.getId());

        WorkflowMessage ackMsg = WorkflowMessageFactory.createAckMessage(workflowMessage);
        ackMsg.putValue(ADD_ASSET_RESPONSE_RESULT, true);

        return ackMsg;
    }

}

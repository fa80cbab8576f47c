package com.sysavio.mfvppackaging.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.mfvppackaging.client.MfvpPackagingClient;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.message.WorkflowMessage;

import org.junit.Test;

/**
 * Both jobs as the host runs them, against the packaging service stand-in.
 */
public class AssetDispatchersTest extends DispatcherTestSupport {

    public AssetDispatchersTest() {
        super(null, null);
    }

    private JsonNode stored() throws Exception {
        MfvpPackagingClient client = new MfvpPackagingClient("http://127.0.0.1:" + service.getPort());
        return new ObjectMapper().readTree(client.getAsset("news", "a1").getEntity(String.class));
    }

    @Test
    public void addStoresTheAssetWithDefaultTypeAndWellFormedParameters() throws Exception {
        WorkflowMessage reply = add(String.format(ADD, "First"));

        assertEquals(WorkflowMessage.Type.ACK, reply.getType());
        assertEquals("true", reply.getParameterValue("result"));
        JsonNode asset = stored();
        assertEquals("vod", asset.get("type").asText());
        assertEquals("http://media/a1.mp4", asset.get("accessUrl").asText());
        assertEquals(2, asset.get("parameters").size());
        assertEquals("bitrate", asset.get("parameters").get(1).get("key").asText());
        assertEquals("3000", asset.get("parameters").get(1).get("value").asText());
    }

    @Test
    public void addingTheSameIdAgainReplacesTheAsset() throws Exception {
        add(String.format(ADD, "First"));
        WorkflowMessage reply = add(String.format(ADD, "Second"));

        assertEquals("true", reply.getParameterValue("result"));
        assertEquals("Second", stored().get("name").asText());
    }

    @Test
    public void addToAnUnknownCatalogIsNackedWithTheServiceError() throws Exception {
        WorkflowMessage reply = add(String.format(ADD, "x").replace(">news<", ">sports<"));

        assertEquals(WorkflowMessage.Type.NACK, reply.getType());
        assertEquals("false", reply.getParameterValue("result"));
        String error = (String) reply.getParameterValue("error-message");
        assertTrue(error, error.startsWith("Error Code: 404 Error Message: ") && error.contains("sports"));
    }

    @Test
    public void addWithoutAccessUrlIsNacked() throws Exception {
        WorkflowMessage reply = add(String.format(ADD, "x").replaceAll("<accessUrl>.*</accessUrl>", "<accessUrl> </accessUrl>"));

        assertEquals(WorkflowMessage.Type.NACK, reply.getType());
        assertTrue(((String) reply.getParameterValue("error-message")).contains("accessUrl"));
    }

    @Test(expected = DispatcherException.class)
    public void aPayloadThatIsNotXmlIsRefused() throws Exception {
        add("catalogId=news");
    }

    @Test
    public void removeDeletesTheAssetAndAnAbsentOneCountsAsRemoved() throws Exception {
        add(String.format(ADD, "First"));

        WorkflowMessage reply = remove(REMOVE);
        assertEquals(WorkflowMessage.Type.ACK, reply.getType());
        assertEquals("true", reply.getParameterValue("result"));
        assertEquals(404, stored().get("code").asInt());

        assertEquals("true", remove(REMOVE).getParameterValue("result"));
    }
}

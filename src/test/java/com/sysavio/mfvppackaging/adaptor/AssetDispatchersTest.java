package com.sysavio.mfvppackaging.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.mfvppackaging.client.MfvpPackagingClient;
import com.sysavio.workflow.adaptor.conf.DispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.util.XMLDocumentUtility;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import packaging.PackagingService;

/**
 * Both jobs as the host runs them: requests sent through the dispatchers' send to the packaging
 * service stand-in.
 */
public class AssetDispatchersTest {

    private static final String ADD = "<request><catalogId>news</catalogId><assetId>a1</assetId>"
            + "<accessUrl>http://media/a1.mp4</accessUrl><name>%s</name>"
            + "<parameters><item>lang:en</item><item>nocolon</item><item>bitrate:3000</item></parameters></request>";
    private static final String REMOVE = "<request><catalogId>news</catalogId><assetId>a1</assetId></request>";

    protected PackagingService service;
    protected DispatcherConfiguration configuration = new DispatcherConfiguration();

    @Before
    public void startService() throws Exception {
        service = new PackagingService(0, Collections.singletonList("news"));
    }

    @After
    public void stopService() {
        service.stop();
    }

    protected String url() {
        return "http://127.0.0.1:" + service.getPort() + "/ignored/path";
    }

    protected WorkflowMessage send(AbstractDispatcher dispatcher, String xml) throws Exception {
        String reply = dispatcher.send(new HTTPMessage(new HTTPPayload(xml))).getPayload().getContent();
        return Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(reply));
    }

    protected WorkflowMessage add(String xml) throws Exception {
        return send(new AddAssetDispatcher(configuration, new HTTPDevice(url())), xml);
    }

    protected WorkflowMessage remove(String xml) throws Exception {
        return send(new RemoveAssetDispatcher(configuration, new HTTPDevice(url())), xml);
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

/*
 * Base for the dispatcher tests. The constructor's user and apiKey go to a PackagingService that
 * is started on a free port with catalog "news" before each test and stopped after it. add and
 * remove build a new dispatcher per call from the shared configuration and the service URL. They
 * wrap the XML in an HTTPMessage, call send, and parse the XML reply into a WorkflowMessage whose
 * type and values the tests check. Pass null credentials to get a service that checks none.
 */
package com.sysavio.mfvppackaging.adaptor;

import com.sysavio.workflow.adaptor.conf.DispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.sysavio.workflow.adaptor.util.XMLDocumentUtility;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;

import packaging.PackagingService;

/**
 * Starts the packaging service stand-in with the catalog "news" on a free port, and sends requests
 * through the dispatchers' send as the host does.
 */
public abstract class DispatcherTestSupport {

    /**
     * %s takes the asset name through String.format. The item without a colon and the item whose
     * value holds colons exercise parameter parsing.
     */
    protected static final String ADD = "<request><catalogId>news</catalogId><assetId>a1</assetId>"
            + "<accessUrl>http://media/a1.mp4</accessUrl><name>%s</name>"
            + "<parameters><item>lang:en</item><item>nocolon</item><item>bitrate:3000</item>"
            + "<item>stream:http://cdn/a1.m3u8</item></parameters></request>";
    protected static final String REMOVE = "<request><catalogId>news</catalogId><assetId>a1</assetId></request>";

    private final String user;
    private final String apiKey;
    /**
     * Assigned in startService, so it is null until that runs. getPort is only meaningful while
     * the service runs.
     */
    protected PackagingService service;
    /**
     * Shared by every dispatcher this instance builds, so values a test puts before add or remove
     * apply to those calls.
     */
    protected DispatcherConfiguration configuration = new DispatcherConfiguration();

    protected DispatcherTestSupport(String user, String apiKey) {
        this.user = user;
        this.apiKey = apiKey;
    }

    @Before
    public void startService() throws Exception {
        service = new PackagingService(0, Collections.singletonList("news"), user, apiKey);
    }

    @After
    public void stopService() {
        service.stop();
    }

    protected WorkflowMessage send(AbstractDispatcher dispatcher, String xml) throws Exception {
        String reply = dispatcher.send(new HTTPMessage(new HTTPPayload(xml))).getPayload().getContent();
        // The reply payload is XML text. A reply that does not parse, or whose root is not
        // request, ack or nack, fails the test here with an exception.
        return Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(reply));
    }

    protected WorkflowMessage add(String xml) throws Exception {
        return send(new AddAssetDispatcher(configuration, new HTTPDevice(url())), xml);
    }

    protected WorkflowMessage remove(String xml) throws Exception {
        return send(new RemoveAssetDispatcher(configuration, new HTTPDevice(url())), xml);
    }

    private String url() {
        // The service only serves paths under /api/catalogs/. Because tests pass with this path,
        // the dispatchers must use only the scheme, host and port of the destination URL.
        return "http://127.0.0.1:" + service.getPort() + "/ignored/path";
    }
}

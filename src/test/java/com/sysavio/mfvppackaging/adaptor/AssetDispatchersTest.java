/*
 * Drives the add and remove dispatchers end to end. Each request goes through
 * DispatcherTestSupport's send, and the tests check the parsed ACK or NACK. stored() then reads
 * the asset back through MfvpPackagingClient, bypassing the dispatchers. The HTTPS test generates
 * key stores with keytool and starts its own 204-only server. It points the JVM trust store at one
 * of the key stores for a single remove at a time.
 */
package com.sysavio.mfvppackaging.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sysavio.mfvppackaging.client.MfvpPackagingClient;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both jobs as the host runs them, against the packaging service stand-in (and, for HTTPS, a server of
 * the test's own).
 */
public class AssetDispatchersTest extends DispatcherTestSupport {

    /**
     * Each test gets a fresh directory for its generated key stores, and the directory is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public AssetDispatchersTest() {
        // Null credentials start the PackagingService without signature checks, so no request here
        // needs signing.
        super(null, null);
    }

    private JsonNode stored() throws Exception {
        // Asks the service's root directly, without going through a dispatcher. The raw text is
        // parsed as a tree, so the test sees the stored fields exactly. When a1 is absent, the
        // tree is the service's error body, which has a code field.
        MfvpPackagingClient client = new MfvpPackagingClient("http://127.0.0.1:" + service.getPort());
        return new ObjectMapper().readTree(client.getAsset("news", "a1").getEntity(String.class));
    }

    @Test
    public void addStoresTheAssetWithDefaultTypeAndWellFormedParameters() throws Exception {
        WorkflowMessage reply = add(String.format(ADD, "First"));

        assertEquals(WorkflowMessage.Type.ACK, reply.getType());
        assertEquals("true", reply.getParameterValue("result"));
        JsonNode asset = stored();
        // The request carries no type, so this "vod" must be filled in by the add path.
        assertEquals("vod", asset.get("type").asText());
        assertEquals("http://media/a1.mp4", asset.get("accessUrl").asText());
        assertEquals(3, asset.get("parameters").size());
        assertEquals("bitrate", asset.get("parameters").get(1).get("key").asText());
        assertEquals("3000", asset.get("parameters").get(1).get("value").asText());
        assertEquals("http://cdn/a1.m3u8", asset.get("parameters").get(2).get("value").asText());
    }

    @Test
    public void addingTheSameIdAgainReplacesTheAsset() throws Exception {
        add(String.format(ADD, "First"));
        // The service answers 409 to a second POST with the same id. A true result and the name
        // "Second" therefore mean the add path replaces the existing asset itself rather than
        // passing that 409 on.
        WorkflowMessage reply = add(String.format(ADD, "Second"));

        assertEquals("true", reply.getParameterValue("result"));
        assertEquals("Second", stored().get("name").asText());
    }

    @Test
    public void addToAnUnknownCatalogIsNackedWithTheServiceError() throws Exception {
        // Only the catalogId element contains ">news<". Swapping it for a catalog the service was
        // not started with makes the service answer 404, with a message that names the path
        // containing "sports".
        WorkflowMessage reply = add(String.format(ADD, "x").replace(">news<", ">sports<"));

        assertEquals(WorkflowMessage.Type.NACK, reply.getType());
        assertEquals("false", reply.getParameterValue("result"));
        String error = (String) reply.getParameterValue("error-message");
        // The NACK's error-message must carry the HTTP status and the service's own message, in
        // this prefixed form.
        assertTrue(error, error.startsWith("Error Code: 404 Error Message: ") && error.contains("sports"));
    }

    @Test
    public void addWithoutAccessUrlIsNacked() throws Exception {
        // The single accessUrl element is reduced to one space. The test requires that a blank
        // value counts as missing and that the NACK names the field.
        WorkflowMessage reply = add(String.format(ADD, "x").replaceAll("<accessUrl>.*</accessUrl>", "<accessUrl> </accessUrl>"));

        assertEquals(WorkflowMessage.Type.NACK, reply.getType());
        assertTrue(((String) reply.getParameterValue("error-message")).contains("accessUrl"));
    }

    @Test(expected = DispatcherException.class)
    public void aPayloadThatIsNotXmlIsRefused() throws Exception {
        // A body that is not XML must make send throw, instead of producing a NACK.
        add("catalogId=news");
    }

    @Test
    public void removeDeletesTheAssetAndAnAbsentOneCountsAsRemoved() throws Exception {
        add(String.format(ADD, "First"));

        WorkflowMessage reply = remove(REMOVE);
        assertEquals(WorkflowMessage.Type.ACK, reply.getType());
        assertEquals("true", reply.getParameterValue("result"));
        // After the delete, reading a1 back yields the service's 404 error body.
        assertEquals(404, stored().get("code").asInt());

        // The second remove gets a 404 from the service, yet its result must still be true, so a
        // missing asset counts as removed.
        assertEquals("true", remove(REMOVE).getParameterValue("result"));
    }

    /**
     * A new self-signed certificate for the given subject alternative name, in a PKCS12 key store.
     */
    private File keyStore(String name, String fileName) throws Exception {
        File keyStore = new File(folder.getRoot(), fileName);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=test", "-ext", "SAN=" + name, "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // A nonzero exit fails the test before the file is used.
        assertEquals(0, keytool.waitFor());
        return keyStore;
    }

    /**
     * An HTTPS server on 127.0.0.1 with the key store's certificate that answers 204 to everything.
     */
    private HttpsServer httpsServer(File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password must equal the store password, because keytool stored the PKCS12 key
        // under the store password.
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random take the JDK defaults. The server does not ask for
        // client certificates, so only the key managers matter.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, which is read back later through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no body. The remove path then sees the same
            // success the service gives for a deletion.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private WorkflowMessage removeOverHttps(HttpsServer server, File trustStore) throws Exception {
        // The trust store is set as JVM-wide properties for this one send only. The finally block
        // clears them and stops the server, so each call uses a fresh server and later tests run
        // without the properties.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            // The dispatcher gets the test's configuration, which holds no credentials, and an
            // https URL. The test expects send to report a TLS failure as a NACK rather than
            // throw.
            return send(new RemoveAssetDispatcher(configuration,
                    new HTTPDevice("https://127.0.0.1:" + server.getAddress().getPort())), REMOVE);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.stop(0);
        }
    }

    @Test
    public void overHttpsOnlyATrustedCertificateForTheServersAddressIsAccepted() throws Exception {
        // The same key store file serves as both the server's key and the client's trust store.
        // The test expects the key entry's own certificate to count as trusted.
        File ownAddress = keyStore("ip:127.0.0.1", "own.p12");
        File otherHost = keyStore("dns:other.example", "other.p12");

        WorkflowMessage untrusted = removeOverHttps(httpsServer(ownAddress), otherHost);
        assertEquals(WorkflowMessage.Type.NACK, untrusted.getType());

        // Trusted certificate and matching address: the remove succeeds.
        assertEquals("true", removeOverHttps(httpsServer(ownAddress), ownAddress).getParameterValue("result"));

        WorkflowMessage wrongHost = removeOverHttps(httpsServer(otherHost), otherHost);
        assertEquals(WorkflowMessage.Type.NACK, wrongHost.getType());
    }
}

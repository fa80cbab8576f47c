/*
 * A client for a remote JSON catalog service that sends signed HTTP requests to add, fetch and
 * delete assets in a catalog. A constructor builds or accepts a Jersey WebResource; HTTPS
 * addresses get a TLS setup that checks certificates against the JVM default trust store. Each
 * operation builds its path, gets a builder from createRequest, sends the request and returns the
 * raw ClientResponse. HTTP and JSON errors are logged and rethrown as MfvpPackagingException.
 */
package com.sysavio.mfvppackaging.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sysavio.mfvppackaging.model.Asset;
import com.sysavio.mfvppackaging.utils.JsonUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class MfvpPackagingClient {

	public final static Logger logger = Logger.getLogger(MfvpPackagingClient.class);

	/**
	 * When both user and apiKey are non-null, createRequest adds the three X-Auth headers. If
	 * either is null, requests go unsigned.
	 */
	private String user;
	private String apiKey;
	private WebResource webResource;

	/**
	 * Milliseconds added to the current time to form X-Auth-Expires, so each signature states a
	 * point 30,000 ms after the request was built.
	 */
	public final static long AUTH_EXPIRATION_TIME = 1000 * 30; // 30 seconds
	public final static String REQUEST_CATALOGS = "/api/catalogs";

	/**
	 * Builds an unsigned client, because user and apiKey stay null.
	 */
	public MfvpPackagingClient(String serverAddress) throws MfvpPackagingException {
		this(serverAddress, null, null);
	}

	public MfvpPackagingClient(WebResource webResource) {
		this(webResource, null, null);
	}

	public MfvpPackagingClient(WebResource webResource, String user, String apiKey) {
		this.webResource = webResource;
		this.user = user;
		this.apiKey = apiKey;
	}

	public MfvpPackagingClient(String serverAddress, String user, String apiKey)
			throws MfvpPackagingException {
		this(createWebResource(serverAddress), user, apiKey);
	}

	public static WebResource createWebResource(String serverAddress) throws MfvpPackagingException {
		// Only addresses beginning with "https" get the TLS configuration. Every other address
		// uses Jersey's default client.
		if (serverAddress != null && serverAddress.startsWith("https")) 
			return Client.create(getConfigurationForHTTPSConnections()).resource(serverAddress);
		else
			return Client.create().resource(serverAddress);
	}

	private static ClientConfig getConfigurationForHTTPSConnections() throws MfvpPackagingException {
		ClientConfig result = new DefaultClientConfig();

		SSLContext sc = createSSLContextThatValidatesCertificates();
		// Pairs the certificate-checking SSL context with the JVM's default hostname verifier for
		// every HTTPS connection this client opens.
		result.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(HttpsURLConnection.getDefaultHostnameVerifier(), sc));
		return result;
	}

	private static SSLContext createSSLContextThatValidatesCertificates() throws MfvpPackagingException {

		try {
			TrustManager[] trustManagers = createTrustManagersThatValidateCertificateChains();
			SSLContext sc = SSLContext.getInstance("TLS");
			// A null key manager array means no client certificate is offered. Server certificates
			// are checked by the trust managers built below.
			sc.init(null, trustManagers, new java.security.SecureRandom());
			return sc;
		} catch (Exception e) {
			throw new MfvpPackagingException("Can't create SSL Context to connect with MFVP PACKAGING", e);
		}
	}

	private static TrustManager[] createTrustManagersThatValidateCertificateChains() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory load the JVM's default trust store.
		factory.init((KeyStore) null);
		return factory.getTrustManagers();
	}

	protected WebResource.Builder createRequest(String path) {
		// Both the request body and the accepted response are JSON.
		WebResource.Builder requestBuilder = webResource.path(path).accept("application/json").type("application/json");
		if (user != null && apiKey != null) {
			// The expiry is recomputed for each request. For example, if now is 1000 ms, the
			// header is "31000", and the same string goes into the key.
			String expirationTime = String.valueOf(System.currentTimeMillis() + AUTH_EXPIRATION_TIME);
			requestBuilder = requestBuilder.header("X-Auth-User", user)
					.header("X-Auth-Expires", expirationTime)
					.header("X-Auth-Key", calculateAuthKey(user, path, apiKey, expirationTime));
		}
		return requestBuilder;
	}

	protected String calculateAuthKey( String user, String path, String apiKey, String authExpires) {
		// Adds a missing leading slash so both path forms give the same key, e.g. "api/catalogs"
		// hashes as "/api/catalogs".
		if (path.startsWith("/") == false)
			path = "/" + path;
		// Two nested MD5 hex digests. The inner one hashes path+user+apiKey+expires; the outer one
		// hashes apiKey followed by that inner hex string.
		return DigestUtils.md5Hex(apiKey + DigestUtils.md5Hex(path + user + apiKey + authExpires));
	}

	/********************************************************************************************
	 *  ASSET 
	 ********************************************************************************************/

	/**
	 * Adds an asset to a catalog
	 * @param asset
	 * @param catalogId
	 */

	public ClientResponse addAsset(Asset asset, String catalogId)
			throws MfvpPackagingException {
		try {
			// For catalogId "c1" this gives "/api/catalogs/c1/assets".
			String requestAddAsset = REQUEST_CATALOGS + "/" + catalogId + "/assets";

			String assetJson = JsonUtils.toJsonString(asset);

			logger.debug("requestAddAsset: " + requestAddAsset);
			logger.debug("request: " + assetJson);

			WebResource.Builder requestBuilder = createRequest(requestAddAsset);
			// The response is returned whatever its status, so callers must check the status
			// themselves.
			ClientResponse response = 	requestBuilder.post(ClientResponse.class, assetJson);
			logger.debug("response: " + response.toString());
			return response;
		} catch (UniformInterfaceException e) { // HTTP Error
			Integer errorStatusCode = e.getResponse().getStatus();
			String errorMsg = "MFVP Packaging returned the following error status code: " + errorStatusCode + "\nError Message: " + e.getMessage();
			logger.error(errorMsg);
			throw new MfvpPackagingException(errorMsg, e);
		} catch (JsonProcessingException e) {
			String errorMsg = "MFVP Packaging error: " + e.getMessage();
			logger.error(errorMsg);
			throw new MfvpPackagingException(errorMsg, e);
		}
	}

	/**
	 * Gets information about an asset
	 * @param catalogId
	 * @param assetId
	 */
	public ClientResponse getAsset(String catalogId, String assetId)
			throws MfvpPackagingException {

		try {
			// For catalogId "c1" and assetId "a9" this gives "/api/catalogs/c1/assets/a9".
			String requestGetAsset = 
					new StringBuffer()
					.append(REQUEST_CATALOGS).append("/")
					.append(catalogId).append("/assets/")
					.append(assetId).toString();

			logger.debug("requestGetAsset: " + requestGetAsset);

			WebResource.Builder requestBuilder = createRequest(requestGetAsset);
			ClientResponse response = 	requestBuilder.get(ClientResponse.class);
			logger.debug("response: " + response.toString());
			return response;
		} catch (UniformInterfaceException e) { // HTTP Error
			Integer errorStatusCode = e.getResponse().getStatus();
			String errorMsg = "MFVP Packaging returned the following error status code: " + errorStatusCode + "\n Error Message: " + e.getMessage();
			logger.error(errorMsg);
			throw new MfvpPackagingException(errorMsg, e);
		}			
	}

	/**
	 * Deletes an asset from a catalog
	 * @param catalogId
	 * @param assetId
	 */
	public ClientResponse removeAsset(String catalogId, String assetId) throws MfvpPackagingException {
		try {
			String requestRemoveAsset = 
					new StringBuffer()
					.append(REQUEST_CATALOGS).append("/")
					.append(catalogId).append("/assets/")
					.append(assetId).toString();

			logger.debug("requestRemoveAsset: " + requestRemoveAsset);

			WebResource.Builder requestBuilder = createRequest(requestRemoveAsset);
			// Uses the same path as getAsset, but as a DELETE with no body.
			ClientResponse response = 	requestBuilder.delete(ClientResponse.class);
			logger.debug("response: " + response.toString());
			return response;
		} catch (UniformInterfaceException e) { // HTTP Error
			Integer errorStatusCode = e.getResponse().getStatus();
			String errorMsg = "MFVP Packaging returned the following error status code: " + errorStatusCode + "\n Error Message: " + e.getMessage();
			logger.error(errorMsg);
			throw new MfvpPackagingException(errorMsg, e);
		}
	}	
}

/*
 * Starts the PackagingService with user "editor" and apiKey "s3cret", so every call must be signed
 * with them. Each test puts values into its own configuration, and JUnit makes a new instance per
 * test, so these values never leak between tests.
 */
package com.sysavio.mfvppackaging.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.message.WorkflowMessage;

import org.junit.Test;

/**
 * The user and apiKey, from the request when both are set and else from the configuration, sign
 * each call to a service that checks them.
 */
public class CredentialsTest extends DispatcherTestSupport {

    public CredentialsTest() {
        super("editor", "s3cret");
    }

    private static String withCredentials(String request, String credentials) {
        // Puts the credential elements just before the only closing tag, so they become top-level
        // request values beside catalogId and assetId.
        return request.replace("</request>", credentials + "</request>");
    }

    @Test
    public void credentialsFromTheConfigurationAreAccepted() throws Exception {
        configuration.put("user", "editor").put("apiKey", "s3cret");

        assertEquals("true", add(String.format(ADD, "x")).getParameterValue("result"));
    }

    @Test
    public void theRequestsOwnCredentialsWinOverTheConfiguration() throws Exception {
        configuration.put("user", "editor").put("apiKey", "stale");

        // Signing with the configuration's "stale" key would get a 401. Success therefore shows
        // that the request's complete pair was used.
        WorkflowMessage reply = add(withCredentials(String.format(ADD, "x"), "<user>editor</user><apiKey>s3cret</apiKey>"));
        assertEquals("true", reply.getParameterValue("result"));
    }

    @Test
    public void aRequestWithOnlyAUserFallsBackToTheConfiguration() throws Exception {
        configuration.put("user", "editor").put("apiKey", "s3cret");

        // Signing as "intruder" would get a 401. Success shows that a lone user is ignored and
        // both values come from the configuration, rather than mixing the request's user with the
        // configuration's key.
        WorkflowMessage reply = add(withCredentials(String.format(ADD, "x"), "<user>intruder</user>"));
        assertEquals("true", reply.getParameterValue("result"));
    }

    @Test
    public void aWrongApiKeyIsNackedWithTheServiceErrorForAddAndRemove() throws Exception {
        configuration.put("user", "editor").put("apiKey", "s3cret");
        String wrongKey = "<user>editor</user><apiKey>guess</apiKey>";

        for (WorkflowMessage reply : new WorkflowMessage[] {
                add(withCredentials(String.format(ADD, "x"), wrongKey)), remove(withCredentials(REMOVE, wrongKey)) }) {
            assertEquals(WorkflowMessage.Type.NACK, reply.getType());
            assertEquals("false", reply.getParameterValue("result"));
            String error = (String) reply.getParameterValue("error-message");
            assertTrue(error, error.startsWith("Error Code: 401 Error Message: Not authorized"));
        }
    }
}

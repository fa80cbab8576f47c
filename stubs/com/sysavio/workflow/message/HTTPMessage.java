/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message;

public class HTTPMessage implements IMessage {

    private final HTTPPayload payload;

    public HTTPMessage(HTTPPayload payload) {
        this.payload = payload;
    }

    @Override
    public HTTPPayload getPayload() {
        return payload;
    }
}

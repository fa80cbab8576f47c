/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message;

public class HTTPPayload {

    private final String content;

    public HTTPPayload(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

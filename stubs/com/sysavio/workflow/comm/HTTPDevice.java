/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.comm;

public class HTTPDevice implements IDestination {

    private final String url;

    public HTTPDevice(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

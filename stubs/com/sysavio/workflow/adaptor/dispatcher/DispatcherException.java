/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.adaptor.dispatcher;

public class DispatcherException extends Exception {

    private static final long serialVersionUID = 1L;

    public DispatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message;

public interface IMessage {

    HTTPPayload getPayload();
}

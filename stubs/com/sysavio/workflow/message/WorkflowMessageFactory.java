/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message;

/** Replies start empty; the dispatcher puts their values. */
public final class WorkflowMessageFactory {

    private WorkflowMessageFactory() {
    }

    public static WorkflowMessage createAckMessage(WorkflowMessage request) {
        return new WorkflowMessage(WorkflowMessage.Type.ACK);
    }

    public static WorkflowMessage createNackMessage(WorkflowMessage request) {
        return new WorkflowMessage(WorkflowMessage.Type.NACK);
    }
}

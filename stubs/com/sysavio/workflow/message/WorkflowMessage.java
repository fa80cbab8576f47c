/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request, ACK or NACK holding named values: strings, lists of strings, or other values. */
public class WorkflowMessage {

    public enum Type { REQUEST, ACK, NACK }

    private final Type type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public WorkflowMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Object getParameterValue(String name) {
        return values.get(name);
    }

    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}

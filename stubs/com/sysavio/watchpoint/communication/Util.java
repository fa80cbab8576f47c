/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.watchpoint.communication;

import com.sysavio.workflow.message.WorkflowMessage;

public final class Util {

    private Util() {
    }

    /** Throws naming the first parameter that is missing or blank. */
    public static void validateRequired(WorkflowMessage message, String[] names) {
        for (String name : names) {
            String value = getStringValueTrimmed(message, name);
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException("Required parameter '" + name + "' is missing");
            }
        }
    }

    /** The value's text without surrounding white space, or null when absent. */
    public static String getStringValueTrimmed(WorkflowMessage message, String name) {
        Object value = message.getParameterValue(name);
        return value == null ? null : value.toString().trim();
    }
}

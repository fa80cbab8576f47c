/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.adaptor.conf;

import java.util.HashMap;
import java.util.Map;

/** A dispatcher's configuration: plain name/value pairs. */
public class DispatcherConfiguration implements IDispatcherConfiguration {

    private final Map<String, String> values = new HashMap<>();

    public DispatcherConfiguration put(String name, String value) {
        values.put(name, value);
        return this;
    }

    @Override
    public String getParameterValue(String name) {
        return values.get(name);
    }
}

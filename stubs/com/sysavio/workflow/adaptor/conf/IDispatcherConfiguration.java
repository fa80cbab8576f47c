/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.adaptor.conf;

public interface IDispatcherConfiguration {

    String getParameterValue(String name);
}

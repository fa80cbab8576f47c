/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.comm;

/** Where a dispatcher sends to. */
public interface IDestination {
}

/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;

/** A plug-in that the host builds with its configuration and destination, then hands messages. */
public abstract class AbstractDispatcher {

    private IDispatcherConfiguration configuration;
    private IDestination destination;

    public AbstractDispatcher() {
    }

    public AbstractDispatcher(IDispatcherConfiguration configuration, IDestination destination) {
        this.configuration = configuration;
        this.destination = destination;
    }

    public IDispatcherConfiguration getConfiguration() {
        return configuration;
    }

    public IDestination getDestination() {
        return destination;
    }

    public abstract IMessage send(IMessage msg) throws DispatcherException;
}

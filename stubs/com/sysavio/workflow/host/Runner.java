/* Stand-in for the workflow host's part: builds a dispatcher as the host does, sends it one request and prints the reply. */
package com.sysavio.workflow.host;

import com.sysavio.workflow.adaptor.conf.DispatcherConfiguration;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Runner {

    private Runner() {
    }

    /** Arguments: dispatcher class name, destination URL, request file, and optionally user and apiKey. */
    public static void main(String[] args) throws Exception {
        DispatcherConfiguration configuration = new DispatcherConfiguration();
        if (args.length > 4) {
            configuration.put("user", args[3]).put("apiKey", args[4]);
        }
        AbstractDispatcher dispatcher = (AbstractDispatcher) Class.forName(args[0])
                .getConstructor(IDispatcherConfiguration.class, IDestination.class)
                .newInstance(configuration, new HTTPDevice(args[1]));
        String request = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        System.out.println(dispatcher.send(new HTTPMessage(new HTTPPayload(request))).getPayload().getContent());
    }
}

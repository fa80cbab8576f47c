/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a message as &lt;request|ack|nack&gt; with one element a value; a list's entries are
 * &lt;item&gt; elements, and any other value is written as its text.
 */
public class Marshaller {

    public static Marshaller newMarshaller() {
        return new Marshaller();
    }

    public Document marshal(WorkflowMessage message) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(message.getType().name().toLowerCase());
        document.appendChild(root);
        for (Map.Entry<String, Object> entry : message.getValues().entrySet()) {
            Element element = document.createElement(entry.getKey());
            if (entry.getValue() instanceof List) {
                for (Object item : (List<?>) entry.getValue()) {
                    element.appendChild(document.createElement("item")).setTextContent(String.valueOf(item));
                }
            } else {
                element.setTextContent(String.valueOf(entry.getValue()));
            }
            root.appendChild(element);
        }
        return document;
    }
}

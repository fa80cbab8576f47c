/* Stand-in for the workflow host, which no registry serves: only what the dispatchers call. */
package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads the form that Marshaller writes: an element with child elements is a list of their texts. */
public final class Unmarshaller {

    private Unmarshaller() {
    }

    public static WorkflowMessage unmarshal(Document document) {
        Element root = document.getDocumentElement();
        WorkflowMessage message = null;
        for (WorkflowMessage.Type type : WorkflowMessage.Type.values()) {
            if (type.name().equalsIgnoreCase(root.getTagName())) {
                message = new WorkflowMessage(type);
            }
        }
        if (message == null) {
            throw new IllegalArgumentException("not a workflow message: <" + root.getTagName() + ">");
        }
        for (Element element : children(root)) {
            List<Element> items = children(element);
            if (items.isEmpty()) {
                message.putValue(element.getTagName(), element.getTextContent());
            } else {
                List<String> list = new ArrayList<>();
                for (Element item : items) {
                    list.add(item.getTextContent());
                }
                message.putValue(element.getTagName(), list);
            }
        }
        return message;
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }
}

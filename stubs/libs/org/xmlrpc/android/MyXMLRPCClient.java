/*
 * Stand-in for org.xmlrpc.android.MyXMLRPCClient (the app's XML-RPC helper, an outside library no
 * registry serves). Only what utils/SipUtils calls: buildRequest writes an XML-RPC methodCall,
 * parseReponse reads a methodResponse back into Java values.
 *
 * Values: String <-> string (also an untyped value), Integer <-> i4/int, Boolean <-> boolean,
 * Double <-> double, Map <-> struct (a HashMap when read), Object[] or List <-> array (Object[] when read).
 */
package org.xmlrpc.android;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts Java values to and from XML-RPC text, with no network calls: buildRequest writes one
 * methodCall whose params come in array order, and parseReponse parses a methodResponse with the
 * JDK DOM parser and returns its first param's value. Both sides recurse through the same type
 * set. Structs are written in the map's own iteration order and read back into a HashMap, which
 * keeps no order. Arrays are read back as Object[]. Unsupported types, faults and malformed text
 * all throw IllegalArgumentException rather than a library-specific exception.
 */
public class MyXMLRPCClient {

    public MyXMLRPCClient() {
    }

    /** The methodCall document for method with params, one param each. */
    public String buildRequest(String method, Object[] params) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<methodCall><methodName>").append(escape(method)).append("</methodName><params>");
        if (params != null) {
            for (Object param : params) {
                sb.append("<param>");
                writeValue(sb, param);
                sb.append("</param>");
            }
        }
        return sb.append("</params></methodCall>").toString();
    }

    /**
     * The value of a methodResponse. A fault, or a text that is not a methodResponse, throws
     * IllegalArgumentException.
     */
    public Object parseReponse(String xml) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("not an XML-RPC response", e);
        }
        if (!"methodResponse".equals(root.getTagName())) {
            throw new IllegalArgumentException("not a methodResponse: " + root.getTagName());
        }
        Element fault = child(root, "fault");
        if (fault != null) {
            throw new IllegalArgumentException("XML-RPC fault: " + readValue(child(fault, "value")));
        }
        Element param = child(child(root, "params"), "param");
        if (param == null) {
            throw new IllegalArgumentException("methodResponse without a param");
        }
        return readValue(child(param, "value"));
    }

    private static void writeValue(StringBuilder sb, Object value) {
        sb.append("<value>");
        if (value instanceof String) {
            sb.append("<string>").append(escape((String) value)).append("</string>");
        } else if (value instanceof Integer) {
            sb.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
        } else if (value instanceof Double) {
            sb.append("<double>").append(value).append("</double>");
        } else if (value instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(e.getKey()))).append("</name>");
                writeValue(sb, e.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (value instanceof Object[] || value instanceof List) {
            Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
            sb.append("<array><data>");
            for (Object item : items) {
                writeValue(sb, item);
            }
            sb.append("</data></array>");
        } else {
            throw new IllegalArgumentException("no XML-RPC type for " + value);
        }
        sb.append("</value>");
    }

    private static Object readValue(Element value) {
        if (value == null) {
            throw new IllegalArgumentException("missing value");
        }
        Element typed = firstElement(value);
        if (typed == null) {
            return value.getTextContent();
        }
        String type = typed.getTagName();
        String text = typed.getTextContent().trim();
        if ("string".equals(type)) {
            return typed.getTextContent();
        } else if ("i4".equals(type) || "int".equals(type)) {
            return Integer.valueOf(text);
        } else if ("boolean".equals(type)) {
            return "1".equals(text);
        } else if ("double".equals(type)) {
            return Double.valueOf(text);
        } else if ("struct".equals(type)) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "member".equals(((Element) n).getTagName())) {
                    Element name = child((Element) n, "name");
                    if (name == null) {
                        throw new IllegalArgumentException("struct member without a name");
                    }
                    map.put(name.getTextContent(), readValue(child((Element) n, "value")));
                }
            }
            return map;
        } else if ("array".equals(type)) {
            List<Object> items = new ArrayList<Object>();
            Element data = child(typed, "data");
            for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "value".equals(((Element) n).getTagName())) {
                    items.add(readValue((Element) n));
                }
            }
            return items.toArray();
        }
        throw new IllegalArgumentException("unsupported XML-RPC type " + type);
    }

    private static Element child(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

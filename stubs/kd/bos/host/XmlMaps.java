// The stand-in host's design XML: a design map written as XML and read back. A map with _Type_ is an element named
// by its type; a property is a child element holding its text, a list (list="true") or a plain map (map="true").
package kd.bos.host;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlMaps {
    public static String toXml(Map<String, Object> typed) {
        StringBuilder sb = new StringBuilder();
        writeTyped(sb, typed);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void writeTyped(StringBuilder sb, Map<String, Object> map) {
        String type = map.get(BeanMaps.TYPE) == null ? "map" : map.get(BeanMaps.TYPE).toString();
        sb.append('<').append(type).append('>');
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!BeanMaps.TYPE.equals(e.getKey())) {
                writeValue(sb, e.getKey(), e.getValue());
            }
        }
        sb.append("</").append(type).append('>');
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(StringBuilder sb, String name, Object v) {
        if (v == null) {
            return;
        }
        if (v instanceof List) {
            sb.append('<').append(name).append(" list=\"true\">");
            for (Object o : (List<Object>) v) {
                if (o instanceof Map && ((Map<String, Object>) o).get(BeanMaps.TYPE) != null) {
                    writeTyped(sb, (Map<String, Object>) o);
                } else {
                    writeValue(sb, "item", o);
                }
            }
            sb.append("</").append(name).append('>');
        } else if (v instanceof Map && ((Map<String, Object>) v).get(BeanMaps.TYPE) != null) {
            sb.append('<').append(name).append('>');
            writeTyped(sb, (Map<String, Object>) v);
            sb.append("</").append(name).append('>');
        } else if (v instanceof Map) {
            sb.append('<').append(name).append(" map=\"true\">");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                writeValue(sb, e.getKey(), e.getValue());
            }
            sb.append("</").append(name).append('>');
        } else {
            Object text = v instanceof Date ? ((Date) v).getTime() : v;
            sb.append('<').append(name).append('>').append(escape(String.valueOf(text))).append("</").append(name).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static Map<String, Object> fromXml(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return readTyped(doc.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("not a design XML: " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> readTyped(Element el) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (!"map".equals(el.getTagName())) {
            map.put(BeanMaps.TYPE, el.getTagName());
        }
        for (Element child : children(el)) {
            map.put(child.getTagName(), readValue(child));
        }
        return map;
    }

    private static Object readValue(Element el) {
        if ("true".equals(el.getAttribute("list"))) {
            List<Object> list = new ArrayList<>();
            for (Element child : children(el)) {
                list.add("item".equals(child.getTagName()) ? readValue(child) : readTyped(child));
            }
            return list;
        }
        if ("true".equals(el.getAttribute("map"))) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Element child : children(el)) {
                map.put(child.getTagName(), readValue(child));
            }
            return map;
        }
        List<Element> kids = children(el);
        if (!kids.isEmpty()) {
            return readTyped(kids.get(0));
        }
        return el.getTextContent();
    }

    private static List<Element> children(Element el) {
        List<Element> list = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }
}

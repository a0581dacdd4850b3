package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a qualified name, attributes and child elements or texts. Built by code or read with
 * {@link SignatureParser#parse(byte[])}; child elements are looked up by their name without prefix.
 */
public class ParsedSignature {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Object> children = new ArrayList<>();

    /**
     * @param prefix the namespace prefix, null for none
     * @param localName the name without prefix
     */
    public ParsedSignature(String prefix, String localName) {
        this.name = prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    /** Returns the name without the namespace prefix. */
    public String getLocalName() {
        return name.substring(name.indexOf(':') + 1);
    }

    public void addChild(ParsedSignature child) {
        children.add(child);
    }

    public void addChild(XmlText text) {
        children.add(text);
    }

    /** Declares a namespace prefix on this element. */
    public void addNamespace(String prefix, String uri) {
        attributes.put("xmlns:" + prefix, uri);
    }

    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    /** Returns the attribute value, null if the element has no such attribute. */
    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    /** Returns the child elements with the local name. */
    public ParsedSignature[] getChildren(String localName) {
        List<ParsedSignature> found = new ArrayList<>();
        for (Object child : children) {
            if (child instanceof ParsedSignature && ((ParsedSignature) child).getLocalName().equals(localName)) {
                found.add((ParsedSignature) child);
            }
        }
        return found.toArray(new ParsedSignature[0]);
    }

    /**
     * Returns the only child element with the local name, null if there is none.
     *
     * @throws ParseException if there are several
     */
    public ParsedSignature getChild(String localName) throws ParseException {
        ParsedSignature[] found = getChildren(localName);
        if (found.length > 1) {
            throw new ParseException("Element " + name + " has " + found.length + " children " + localName, 0);
        }
        return found.length == 0 ? null : found[0];
    }

    public boolean hasChild(String localName) {
        return getChildren(localName).length > 0;
    }

    /** Returns the text content of this element and its descendants. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object child : children) {
            sb.append(child instanceof XmlText ? ((XmlText) child).getText() : ((ParsedSignature) child).getText());
        }
        return sb.toString();
    }

    public String getValue() {
        return getText();
    }

    /** Returns this element as XML text. */
    public String toXml() throws ParseException {
        return xml();
    }

    private String xml() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"").append(new XmlText(attribute.getValue()).toXml()).append('"');
        }
        if (children.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        for (Object child : children) {
            sb.append(child instanceof XmlText ? ((XmlText) child).toXml() : ((ParsedSignature) child).xml());
        }
        return sb.append("</").append(name).append('>').toString();
    }

    @Override
    public String toString() {
        return xml();
    }
}

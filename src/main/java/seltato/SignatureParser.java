/*
 * Turns XML, given as bytes or as a string, into a ParsedSignature tree. parse builds a DOM with
 * the JDK parser and hands its root to convert, which copies each element's tag name and
 * attributes and then recurses into its children in document order. Text and CDATA children become
 * XmlText nodes and any other node kind, such as comments or processing instructions, is dropped.
 * Every parser or read failure comes out as a ParseException.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads an XML document into a tree of {@link ParsedSignature} elements; parsing hands on to the JDK's XML parser.
 */
public final class SignatureParser {

    private SignatureParser() {
    }

    public static ParsedSignature parse(byte[] xml) throws ParseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, any input holding a DOCTYPE declaration fails with a
            // SAXException, so entity declarations in the document are never processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            return convert(root);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The parser's error position is not carried over, so the offset is always 0.
            throw new ParseException("Invalid XML: " + e.getMessage(), 0);
        }
    }

    public static ParsedSignature parse(String xml) throws ParseException {
        // The string is encoded as UTF-8 before it goes to the byte parser.
        return parse(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static ParsedSignature convert(Element element) {
        ParsedSignature result = new ParsedSignature(null, element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            result.setAttribute(attribute.getName(), attribute.getValue());
        }
        // Text nodes are not filtered, so whitespace between elements also becomes XmlText
        // children alongside the child elements.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.addChild(convert((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.addChild(new XmlText(child.getNodeValue()));
            }
        }
        return result;
    }
}

package eway.crawler.utils;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath queries and text of W3C DOM nodes.
 */
public class DOMUtils {

    /** The first node that the XPath matches from base, or null when none does. */
    public static Node xpath(Node base, String xpath) throws XPathExpressionException {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, base, XPathConstants.NODE);
    }

    public static NodeList xpathList(Node base, String xpath) throws XPathExpressionException {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, base,
                XPathConstants.NODESET);
    }

    /** An element's markup; the value of an attribute or a text node. */
    public static String xmlFromNode(Node node) throws Exception {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return node.getNodeValue();
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /** The node's text, trimmed. */
    public static String textFromNode(Node node) {
        return node.getTextContent().trim();
    }
}

/*
 * Parses XML from a string, a stream or an InputSource into a DOM document and answers XPath
 * queries against it. Every create overload ends in the InputSource version, which turns off
 * external entity and external DTD loading before parsing. Each query compiles its expression
 * afresh and evaluates it against the whole document, returning a node list, a single node or a
 * string.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SimpleXmlParser {
    private final Document m_doc;

    public SimpleXmlParser(Document doc) {
        m_doc = doc;
    }

    /**
     * The string is read through a StringReader, so its characters are taken as they are and an
     * encoding declaration inside it does not change them.
     */
    public static SimpleXmlParser create(String xml) throws IOException, SAXException {
        final InputSource source = new InputSource(new StringReader(xml));
        return create(source);
    }

    public static SimpleXmlParser create(InputStream source) throws IOException, SAXException {
        final InputSource input = new InputSource(source);
        return create(input);
    }

    /**
     * Malformed XML surfaces as SAXException, and read failures surface as IOException.
     */
    public static SimpleXmlParser create(InputSource source) throws IOException, SAXException {
        try {
            final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            // External general and parameter entities, and the external DTD, are not fetched while
            // parsing.
            disableFeature(dbfac, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbfac, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbfac, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            final DocumentBuilder builder = dbfac.newDocumentBuilder();
            Document doc = builder.parse(source);
            return new SimpleXmlParser(doc);
        } catch (ParserConfigurationException e) {
            // Reached only if the factory cannot build a parser; with assertions disabled the
            // caller gets null.
            assert false;
            return null;
        }
    }

    // Parsers that don't know the feature keep their default behaviour
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
        }
    }

    public Document getDocument() {
        return m_doc;
    }

    public Element getRootElement() {
        return m_doc.getDocumentElement();
    }

    /**
     * Paths are resolved against the document node, so absolute and relative expressions both
     * start at the top of the document.
     */
    public NodeList xpathGetNodes(String xpath) throws XPathExpressionException {
        final XPathExpression expr = getXPathExpr(xpath);
        return (NodeList) expr.evaluate(m_doc, XPathConstants.NODESET);
    }

    public Node xpathGetNode(String xpath) throws XPathExpressionException {
        final XPathExpression expr = getXPathExpr(xpath);
        // Yields the first match in document order, or null when nothing matches.
        return (Node) expr.evaluate(m_doc, XPathConstants.NODE);
    }

    public String xpathGetString(String xpath) throws XPathExpressionException {
        final XPathExpression expr = getXPathExpr(xpath);
        // String evaluation returns the text value of the first matching node, and an empty string
        // when nothing matches.
        return (String) expr.evaluate(m_doc, XPathConstants.STRING);
    }

    /**
     * Factory and XPath objects are created per call and not cached, so an instance shares no
     * XPath state between queries.
     */
    private XPathExpression getXPathExpr(String xpath) throws XPathExpressionException {
        final XPathFactory xpfac = XPathFactory.newInstance();
        final XPath xp = xpfac.newXPath();
        return xp.compile(xpath);
    }
}

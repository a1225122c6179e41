/*
 * Parses a small XML string into a flat map from lowercased child element names to their text, and
 * tests strings for being null or blank. ParseXmlStringToDictionary builds a DOM, refusing doctype
 * declarations where the parser supports that, then hands the document's first node to
 * populateDictionaryFromRootNode, which walks only that node's direct children.
 */
package tv.veldebex.sdk.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VeldeBexStringUtils {

	/**
	 * True for null, for empty, or for text made only of characters that trim removes, such as
	 * spaces, tabs and newlines.
	 */
	public static boolean isStringNullOrWhiteSpace(String string) {
		return string == null || string.equals("") || string.trim().equals("");
	}

	public static Hashtable<String, String> ParseXmlStringToDictionary(String data) {

		// An empty string returns null before any parser is created, and a parse failure also
		// returns null, so callers cannot tell the two apart.
		if (data.length() == 0) {
			return null;
		}

		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support the feature; keep its defaults
		}

		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(data));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			VeldeBexLog.error("Error: " + e.toString());
			return null;
		} catch (SAXException e) {
			VeldeBexLog.error("Error: " + e.toString());
			return null;
		} catch (IOException e) {
			VeldeBexLog.error("Error: " + e.toString());
			return null;
		}

		Node rootNode = doc.getFirstChild();
		return populateDictionaryFromRootNode(rootNode);
	}

	private static Hashtable<String, String> populateDictionaryFromRootNode(
			Node rootNode) {
		Hashtable<String, String> returnHash = new Hashtable<String, String>();
		Node currentNode = rootNode.getFirstChild();
		while (currentNode != null) {
			// Later children with the same lowercased name replace earlier ones, so
			// <A>1</A><a>2</a> leaves "a" -> "2".
			String name = currentNode.getNodeName().toLowerCase();
			Node valueNode = currentNode.getFirstChild(); // none for a text node or an empty element
			// Only the first child is read: <Title>Hi</Title> gives "title" -> "Hi", while a child
			// whose first node is an element has a null value and is dropped.
			String value = valueNode != null ? valueNode.getNodeValue() : null;
			if (value != null) {
				returnHash.put(name, value);
			}

			try {
				currentNode = currentNode.getNextSibling();
			}

			catch (IndexOutOfBoundsException e) {
				currentNode = null;
			}

		}

		return returnHash;
	}

}

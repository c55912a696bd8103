/*
 * Reads and writes XML DOM documents and pulls plain values out of nodes. Files and streams are
 * parsed by a DOM builder with external entities and external DTD loading switched off.
 * loadPropertiesFromXml builds on that parser and the node helpers, reading each child element of
 * the root as one key and value pair. Saving hands the document and charset to XMLPrinter.
 */
package com.eltevel.utils.lang;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtil {
	/**
	 * Takes the value of the first child, so <a>x</a> gives "x"; a null node or one with no
	 * children gives null, and an element first child also gives null under DOM rules.
	 */
	public static String getNodeValue(Node node){
		String r = null;
		if (node != null && node.getFirstChild() != null)
			r = node.getFirstChild().getNodeValue();
		return r;
	}
	public static int getChildNodeIntValue(Node node) {
		return StringUtil.parseInt(getNodeValue(node));
	}

	/**
	 * Searches direct children only, ignoring case, so "Key" matches "key"; the first match in
	 * document order wins.
	 */
	public static Node getChildNodeByName(Node node, String name) {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeName().equalsIgnoreCase(name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Reads an attribute by name, returning null when it is absent.
	 */
	public static String getNodeProperty(Node node, String key) {
		NamedNodeMap nodeMap = node.getAttributes();
		Node n = nodeMap.getNamedItem(key);
		if (n == null)
			return null;
		else
			return n.getNodeValue();
	}

	public static Document loadXml(String filename)
			throws ParserConfigurationException, SAXException, IOException {
		FileInputStream fin = new FileInputStream(filename);
		Document doc = loadXml(fin);
		fin.close();
		return doc;
	}
	
	public static void saveXml(Document doc, Writer writer , String charSet) throws IOException {
		// The charset is given to XMLPrinter before print, so the output it writes uses that
		// encoding.
		XMLPrinter.setDefaultEncode(charSet);
		XMLPrinter.print(doc, writer);
	}
	public static void saveXml(Document doc, String fileName , String charSet) throws IOException {
		FileOutputStream fout = new FileOutputStream(fileName);
		OutputStreamWriter writer = new OutputStreamWriter(fout, charSet);
		saveXml(doc , writer, charSet);
		// The writer is closed first so its buffered, encoded characters are flushed into the file
		// stream.
		writer.close();
		fout.close();
	}


	public static Document loadXml(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document doc = parser.parse(in);
		return doc;
	}

	public static Properties loadPropertiesFromXml(String fileName)
			throws IOException, ParserConfigurationException, SAXException {
		FileInputStream fin = new FileInputStream(fileName);
		Properties p = loadPropertiesFromXml(fin);
		fin.close();
		return p;
	}
	
	/**
	 * For <r><e><key>a</key><value>1</value></e></r> this yields a=1. Text nodes between elements
	 * are skipped by the instanceof check, a missing key or value becomes "", and a repeated key
	 * overwrites the earlier value.
	 */
	public static Properties loadPropertiesFromXml(InputStream in)
			throws IOException, ParserConfigurationException, SAXException {
		Properties p = new Properties();
		Document doc = loadXml(in);
		NodeList nodeList = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node child = nodeList.item(i);
			if (child instanceof Element) {
				Element ele = (Element) child;

				Node key = getChildNodeByName(ele, "key");
				Node value = getChildNodeByName(ele, "value");

				String keyStr = getNodeValue(key);
				if (keyStr == null)
					keyStr = "";

				String valueStr = getNodeValue(value);
				if (valueStr == null)
					valueStr = "";

				p.put(keyStr, valueStr);
			}
		}
		return p;
	}


}

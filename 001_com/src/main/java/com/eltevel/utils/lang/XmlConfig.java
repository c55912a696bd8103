/*
 * Reads settings from XML whose root holds "section" children, each with a name attribute and
 * "entry" children carrying key and value attributes. load parses into the shared doc field and
 * must run before any query, or the query fails on the null document. Lookups use getSectionNode
 * to find the first section with an exactly matching name, then scan its entries. The typed
 * getters parse the string that getValue returns.
 */
package com.eltevel.utils.lang;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlConfig {

	Document doc;

	public void load(String path) throws Exception {
		InputStream ins = new FileInputStream(path);
		try {
			this.load(ins);
		} finally {
			ins.close();
		}

	}

	public void load(InputStream ins) throws Exception {
		doc = XmlUtil.loadXml(ins);
	}

	/**
	 * Prints each section whose trimmed name is non-empty, followed by one "key value" line per
	 * entry; a null attribute prints as the text null.
	 */
	public String print() {
		Element root = doc.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		Node node;

		StringBuffer result = new StringBuffer();
		NodeList nodeSection;
		Node nodeEntry;
		String name;
		String value;
		String sectionName;
		int iLen = nodes.getLength();
		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);

			if (node.getNodeName().equals("section")) {
				// 匹配section
				sectionName = XmlUtil.getNodeProperty(node, "name");
				if (sectionName == null)
					continue;
				sectionName = sectionName.trim();
				if (sectionName.length() == 0)
					continue;

				result.append(sectionName + "\n");

				nodeSection = node.getChildNodes();
				int iLen1 = nodeSection.getLength();
				for (int j = 0; j < iLen1; j++) {
					nodeEntry = nodeSection.item(j);

					if (nodeEntry.getNodeName().equals("entry")) {
						name = XmlUtil.getNodeProperty(nodeEntry, "key");
						value = XmlUtil.getNodeProperty(nodeEntry, "value");

						result.append(name + " " + value + "\n");

					} // 匹配entry
				}

			}

		}

		return result.toString();
	}

	/**
	 * parseBoolean gives true only for "true", ignoring case, so a missing key with a null default
	 * gives false.
	 */
	public boolean getBooleanValue(String section, String key, String defaultV)
			throws Exception {
		return Boolean.parseBoolean(getValue(section, key, defaultV));
	}

	public float getFloatValue(String section, String key, String defaultV)
			throws Exception {
		return Float.parseFloat(getValue(section, key, defaultV));
	}

	/**
	 * A missing section or key gives 0, but a present non-numeric value still throws.
	 */
	public int getIntegerValue(String section, String key) throws Exception {
		String vl = getValue(section, key);
		if (vl == null) {
			return 0;
		}
		return Integer.parseInt(vl);
	}

	/**
	 * Parses the stored text, or the default when the key is absent; non-numeric text throws
	 * NumberFormatException.
	 */
	public int getIntegerValue(String section, String key, String defaultV)
			throws Exception {
		return Integer.parseInt(getValue(section, key, defaultV));
	}

	public String getValue(String section, String key, String defaultV)
			throws Exception {
		String result = getValue(section, key);
		if (result == null)
			result = defaultV;
		return result;
	}

	/**
	 * Compares names exactly, without the trimming that print applies, and returns the first
	 * match, so a later section with the same name is never read.
	 */
	private Node getSectionNode(String section) {
		Element root = doc.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		Node node;

		int iLen = nodes.getLength();

		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);
			if (node.getNodeName().equals("section")) {
				if (section.equals(XmlUtil.getNodeProperty(node, "name"))) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the value of the first entry whose key matches; null means the section or the entry
	 * is missing.
	 */
	public String getValue(String section, String key) throws Exception {
		Node nodeSection = this.getSectionNode(section);

		if (nodeSection == null)
			return null;

		NodeList nodes = nodeSection.getChildNodes();

		Node node;
		String name;
		String value;
		int iLen = nodes.getLength();
		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);
			if (node.getNodeName().equals("entry")) {
				name = XmlUtil.getNodeProperty(node, "key");
				value = XmlUtil.getNodeProperty(node, "value");

				if (key.equals(name)) {
					return value;
				}
			} // 匹配entry
		}
		return null;
	}

	/**
	 * Collects the value of every entry with this key in document order, so repeated keys act as a
	 * list. An empty list means the key is absent; null means the section is missing.
	 */
	public ArrayList getArrayValue(String section, String key) throws Exception {
		Node nodeSection = this.getSectionNode(section);

		if (nodeSection == null)
			return null;

		ArrayList result = new ArrayList();

		NodeList nodes = nodeSection.getChildNodes();

		Node node;
		String name;
		String value;
		int iLen = nodes.getLength();
		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);
			if (node.getNodeName().equals("entry")) {
				name = XmlUtil.getNodeProperty(node, "key");
				value = XmlUtil.getNodeProperty(node, "value");

				if (key.equals(name)) {
					result.add(value);
				}
			} // 匹配entry
		}
		return result;
	}

	/**
	 * Entries without a key are skipped, and the TreeMap sorts by key, so a repeated key keeps the
	 * later value. An empty keyPart matches every key.
	 */
	public TreeMap getEntriesStartingWith(String section, String keyPart) {
		Node nodeSection = this.getSectionNode(section);
		if (nodeSection == null)
			return null;

		TreeMap resultTree = new TreeMap();

		NodeList nodes = nodeSection.getChildNodes();

		Node node;
		String name;
		String value;
		int iLen = nodes.getLength();
		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);
			if (node.getNodeName().equals("entry")) {
				name = XmlUtil.getNodeProperty(node, "key");
				if (name == null)
					continue;
				value = XmlUtil.getNodeProperty(node, "value");

				if (name.startsWith(keyPart)) {
					resultTree.put(name, value);
				}
			} // 匹配entry
		}
		return resultTree;
	}

	/**
	 * Works like getEntriesStartingWith without the prefix filter.
	 */
	public TreeMap getSection(String section) {
		Node nodeSection = this.getSectionNode(section);
		if (nodeSection == null)
			return null;

		TreeMap resultTree = new TreeMap();

		NodeList nodes = nodeSection.getChildNodes();

		Node node;
		String name;
		String value;
		int iLen = nodes.getLength();
		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);

			if (node.getNodeName().equals("entry")) {
				name = XmlUtil.getNodeProperty(node, "key");
				if (name == null)
					continue;
				value = XmlUtil.getNodeProperty(node, "value");
				resultTree.put(name, value);

			} // 匹配entry
		}
		return resultTree;
	}

}

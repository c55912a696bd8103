/*
 * Turns DOM nodes into indented XML text and copies element and text nodes into another Document.
 * print and getNodeAllString both feed a PrintWriter into the recursive walk, which picks output
 * by node type, indents two spaces per level and escapes text through escape. DEF_ENCODE is static
 * and shared, so a setDefaultEncode call changes the encoding named in the declaration of every
 * later print of a Document. copyNode rebuilds a subtree in the target document and drops any node
 * that is neither an element nor plain text.
 */
package com.eltevel.utils.lang;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLPrinter
 *    提供了两种方式：1.打印XMLDOM到Writer
 *                   2.得到指定节点的xml字符串(String)
 */
public class XMLPrinter {

    private static Logger logger = Logger.getLogger(XMLPrinter.class);

    private static final String INDENT = "  ";

    /**
     * Only written into the XML declaration; the characters themselves are encoded by whatever
     * Writer the caller supplies.
     */
    private static String DEF_ENCODE = "GBK";

    public static void setDefaultEncode(String encode) {
        DEF_ENCODE = encode;
    }

    /**
     * 将XML DOM文档对象写出到Writer中
     * @param doc
     * @param out
     * @throws IOException
     */
    public static void print(Document doc, Writer out) throws IOException {
        // Both writers are flushed but not closed, so the caller still owns out.
        PrintWriter pout = new PrintWriter(out);
        walk(pout, doc, 0, false);
        pout.flush();
        out.flush();
    }

    /**
     * 获得指定节点out的String
     * @param n
     * @return
     */
    public static String getNodeAllString(Node n) {
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pout = new PrintWriter(sw);
            walk(pout, n, 0, false);
            return sw.getBuffer().toString();
        }catch(IOException e) {
            logger.error("",e);
        }
        return "";
    }

    // Transforms special characters into escape sequences.
    private static void escape(PrintWriter out, String s) throws IOException {
        if (s == null) {
            return;
        }
        // Values are trimmed and CR/LF are dropped, so multi-line text prints on one line; a
        // whitespace-only text node prints nothing.
        s = s.trim();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                out.print("&lt;");
                break;
            case '>':
                out.print("&gt;");
                break;
            case '&':
                out.print("&amp;");
                break;
            case '"':
                out.print("&quot;");
                break;
            case '\r':
            case '\n':
                break;
            default:
                out.print(c);
            }
        }
    }

    // Prints an indent to an output stream.
    private static void indent(PrintWriter out, int level) throws IOException {
        for (int i = 0; i < level; i++) {
            out.print(INDENT);
        }
    }

    /**
     * 复制本节点下的子节点List
     * @param doc
     * @param n
     * @return
     */
    public static Node copyNode(Document doc,Node n) {
        // Children are copied first and then attributes, by name; null results, such as comments
        // or CDATA, which is not TEXT_NODE, are skipped by the caller loop.
        if (n instanceof Element) {
            Element a = doc.createElement(n.getNodeName());
            NodeList list = n.getChildNodes();
            Node node;
            for (int i = 0; i < list.getLength(); i++) {
                node = copyNode(doc, list.item(i));
                if (node != null) {
                    a.appendChild(node);
                }
            }
            NamedNodeMap nnm = n.getAttributes();
            Node temp;
            int length = nnm.getLength();
            for (int i = 0; i < length; i++) {
                temp = nnm.item(i);
                a.setAttribute(temp.getNodeName(), temp.getNodeValue());
            }
            return a;
        } else if (n.getNodeType() == Node.TEXT_NODE) {
            return doc.createTextNode(n.getNodeValue());
        } else {
            return null;
        }
    }

    // Recursively traverses the DOM tree.
    private static void walk(PrintWriter out, Node n, int level, boolean singleLine) throws IOException {
        if (n == null) {
            return;
        }
        short type = n.getNodeType();
        // Because && binds tighter than ||, CDATA nodes always skip indenting and the trailing
        // newline, while text nodes skip them only when they are an element's only child.
        boolean skipIndent = singleLine && type == Node.TEXT_NODE
                             || type == Node.CDATA_SECTION_NODE;
        if (!skipIndent) {
            indent(out, level);
        }
        switch(type) {

        // print document
        case Node.DOCUMENT_NODE: {
            out.print("<?xml version=\"1.0\" encoding=\""+DEF_ENCODE+"\" ?>\n");
            // The root element is printed at the same level as the declaration, so it is not
            // indented.
            walk(out, ((Document)n).getDocumentElement(), level, false);
            break;
        }

        // print element with attributes
        case Node.ELEMENT_NODE: {
            out.print('<');
            out.print(n.getNodeName());

            // print attributes
            NamedNodeMap nnm = n.getAttributes();
            Node temp;
            for (int i = 0; i < nnm.getLength(); i++) {
                temp = nnm.item(i);
                out.print(' ');
                out.print(temp.getNodeName());
                out.print("=\"");
                escape(out, temp.getNodeValue());
                out.print('"');
            }

            // print children
            NodeList children = n.getChildNodes();
            // An element with no children is closed inline as <name/> and gets no end tag below.
            if (children == null || children.getLength() == 0) {
                out.print('/');
            }
            out.print('>');

            if (children != null) {
                boolean oneTextNode = false;
                // A single text child stays on the element's line, as <a>text</a>; otherwise
                // children go on their own lines one level deeper and the end tag is indented to
                // match.
                if (children.getLength() == 1) {
                    if (children.item(0).getNodeType() == Node.TEXT_NODE) {
                        oneTextNode = true;
                    }
                }
                if ((children.getLength() > 0) && (!oneTextNode)) {
                    out.print('\n');
                }
                for (int i = 0; i < children.getLength(); i++) {
                    walk(out, children.item(i), level + 1, oneTextNode);
                }
                if ((children.getLength() > 0) && (!oneTextNode)) {
                    indent(out, level);
                }
            }
            if (children.getLength() > 0) {
                out.print("</");
                out.print(n.getNodeName());
                out.print('>');
            }
            break;
        }

        // handle entity reference nodes
        case Node.ENTITY_REFERENCE_NODE: {
            out.print('&');
            out.print(n.getNodeName());
            out.print(';');
            break;
        }

        // print cdata sections
        case Node.CDATA_SECTION_NODE:
        // print text
        case Node.TEXT_NODE: {
            // CDATA content is escaped and printed like plain text, without a CDATA wrapper.
            escape(out, n.getNodeValue());
            break;
        }

        // print processing instruction
        case Node.PROCESSING_INSTRUCTION_NODE: {
            out.print("<?");
            out.print(n.getNodeName());
            String data = n.getNodeValue();
            if (data != null && data.length() > 0) {
                out.print(' ');
                out.print(data);
            }
            out.print("?>");
            break;
        }

        }
        if (!skipIndent) {
            out.print('\n');
        }
    }

}

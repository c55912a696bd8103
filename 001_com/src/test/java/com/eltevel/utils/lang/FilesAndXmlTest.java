/*
 * Checks FileTool's MD5 and big-integer byte conversions, line and record readers for plain, GBK
 * and gzip files, and Properties files saved as text or XML. Also checks XmlConfig's section and
 * entry lookups and XmlUtil's loading, searching, saving and printing of DOM documents. Every file
 * is written in a per-test temporary folder that JUnit creates and deletes.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FilesAndXmlTest {

	/**
	 * A fresh folder for each test, removed after it, so files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text, String charset) throws IOException {
		File f = new File(tmp.getRoot(), name);
		// Encodes text in the given charset, so a test controls the exact bytes on disk, for
		// example GBK for the line reader.
		Files.write(f.toPath(), text.getBytes(charset));
		return f;
	}

	@Test
	public void md5AndBigValues() throws Exception {
		assertEquals("5d41402abc4b2a76b9719d911017c592", FileTool.byte2Hex(FileTool.getMd5("hello")));
		// The MD5 of a file is the same as that of its bytes given as a string.
		assertEquals("5d41402abc4b2a76b9719d911017c592", FileTool.byte2Hex(FileTool.getMd5(write("h.txt", "hello", "UTF-8"))));
		// The bytes are read as two's complement, big-endian: ff fe is -2.
		assertEquals(new BigInteger("-2"), FileTool.getBigInteger(new byte[] { (byte) 0xff, (byte) 0xfe }));
		// 256 in 4 bytes, big-endian and padded with zeros: 00 00 01 00.
		assertArrayEquals(new byte[] { 0, 0, 1, 0 }, FileTool.bigValue2Byte("256", 4));
		// a leading "_" stands for the minus sign
		assertArrayEquals(new byte[] { (byte) 0xff }, FileTool.bigValue2Byte("_1", 1));
		// a negative value shorter than len is padded with its sign
		byte[] digest = FileTool.getMd5("hello");
		// With ff f0 at the front, the value is negative and its shortest form drops the leading
		// ff, giving 15 bytes; bigValue2Byte must put the ff back to fill 16.
		digest[0] = (byte) 0xff;
		digest[1] = (byte) 0xf0;
		assertArrayEquals(digest, FileTool.bigValue2Byte(FileTool.getBigInteger(digest).toString(), 16));
	}

	@Test
	public void lineFilesPlainAndGzip() throws Exception {
		File plain = write("lines.txt", "第一行\nsecond\n", "GBK");
		FileLineReader r = new FileLineReader(plain.getPath());
		// The one-argument constructor reads this GBK text back intact.
		assertEquals("第一行", r.ReadLine());
		assertEquals("second", r.ReadLine());
		assertNull(r.ReadLine());
		// Once the end is reached, every further call also returns null.
		assertNull(r.ReadLine());

		File gz = new File(tmp.getRoot(), "lines.gz");
		OutputStreamWriter w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(gz)), "UTF-8");
		w.write("压缩\nline2\n");
		w.close();
		r = new FileLineReader(gz.getPath(), "UTF-8");
		// Given the charset, the reader returns the gzip file's lines decompressed.
		assertEquals("压缩", r.ReadLine());
		assertEquals("line2", r.ReadLine());
		assertNull(r.ReadLine());
	}

	@Test
	public void recordFiles() throws Exception {
		File f = new File(tmp.getRoot(), "records.bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		// Each record is a 4-byte big-endian length followed by that many bytes.
		out.writeInt(3);
		out.write(new byte[] { 1, 2, 3 });
		out.writeInt(0);
		out.writeInt(-5);
		out.writeInt(9);
		out.close();
		RecordFileReader r = new RecordFileReader(f.getPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, r.readNext());
		// A length of 0 gives an empty array, not null.
		assertArrayEquals(new byte[0], r.readNext());
		try {
			// A length of -5 throws IOException, so the 9 after it is never read.
			r.readNext();
			fail("a negative length is an error");
		} catch (IOException e) {
			assertEquals("RecordFile data struct is error. read len=-5", e.getMessage());
		}
		r.close();
	}

	@Test
	public void propertiesPlainAndXml() throws Exception {
		Properties p = new Properties();
		// The key is non-ASCII, and the value has spaces and "=", so the round trip checks the
		// escaping.
		p.setProperty("名字", "值 = 1");
		String plain = new File(tmp.getRoot(), "p.properties").getPath();
		PropertyUtil.saveToFile(p, plain);
		assertEquals(p, PropertyUtil.loadFromFile(plain));
		String xml = new File(tmp.getRoot(), "p.xml").getPath();
		PropertyUtil.saveToXmlFile(p, xml, "GBK");
		// The XML file saved as GBK loads back without being given the charset.
		assertEquals(p, PropertyUtil.loadXmlFromFile(xml));
	}

	@Test
	public void sectionEntryConfig() throws Exception {
		XmlConfig c = new XmlConfig();
		c.load(new ByteArrayInputStream(("<config><section name=\"db\"><entry key=\"port\" value=\"3306\"/>"
				+ "<entry key=\"host\" value=\"a\"/><entry key=\"host\" value=\"b\"/><entry key=\"debug\" value=\"true\"/></section>"
				+ "<section name=\"x\"/></config>").getBytes("UTF-8")));
		assertEquals(3306, c.getIntegerValue("db", "port"));
		// A missing key gives 0, and a missing section falls back to the default string "7".
		assertEquals(0, c.getIntegerValue("db", "none"));
		assertEquals(7, c.getIntegerValue("nosection", "port", "7"));
		assertEquals(1.5f, c.getFloatValue("db", "ratio", "1.5"), 0);
		assertEquals(true, c.getBooleanValue("db", "debug", "false"));
		// With a repeated key, getValue gives the first value, while getArrayValue gives all of
		// them in document order.
		assertEquals("a", c.getValue("db", "host"));
		assertEquals(Arrays.asList("a", "b"), c.getArrayValue("db", "host"));
		// The section map holds the last value for a repeated key and prints its keys in
		// alphabetical order.
		assertEquals("{debug=true, host=b, port=3306}", c.getSection("db").toString());
		assertEquals("{host=b}", c.getEntriesStartingWith("db", "ho").toString());
		// print writes each section name and then "key value" for every entry in document order,
		// duplicates included; an empty section prints just its name.
		assertEquals("db\nport 3306\nhost a\nhost b\ndebug true\nx\n", c.print());
	}

	@Test
	public void xmlLoadSaveAndPrint() throws Exception {
		File f = write("in.xml", "<root a=\"1&amp;2\"><child>文本 &lt;x&gt;</child><empty/></root>", "UTF-8");
		Document doc = XmlUtil.loadXml(f.getPath());
		// Asking for "CHILD" finds child, so the name match ignores case.
		Node child = XmlUtil.getChildNodeByName(doc.getDocumentElement(), "CHILD");
		assertEquals("文本 <x>", XmlUtil.getNodeValue(child));
		assertNull(XmlUtil.getChildNodeByName(doc.getDocumentElement(), "none"));
		assertEquals("1&2", XmlUtil.getNodeProperty(doc.getDocumentElement(), "a"));

		StringWriter sw = new StringWriter();
		XmlUtil.saveXml(doc, sw, "UTF-8");
		// The saved form has a declaration with a space before "?>", two-space indentation and a
		// self-closed empty element, and it escapes & and < > again.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<root a=\"1&amp;2\">\n  <child>文本 &lt;x&gt;</child>\n  <empty/>\n</root>",
				sw.toString().trim());
		File out = new File(tmp.getRoot(), "out.xml");
		XmlUtil.saveXml(doc, out.getPath(), "GBK");
		// Text saved as GBK reads back the same.
		assertEquals("文本 <x>", XmlUtil.getNodeValue(XmlUtil.getChildNodeByName(XmlUtil.loadXml(out.getPath()).getDocumentElement(), "child")));
		assertEquals("<child>文本 &lt;x&gt;</child>", XMLPrinter.getNodeAllString(child).trim());
		// A node copied into the document prints just like the original.
		assertEquals("<child>文本 &lt;x&gt;</child>", XMLPrinter.getNodeAllString(XMLPrinter.copyNode(doc, child)).trim());

		File props = write("props.xml", "<props><p><key>k1</key><value>v1</value></p><p><key>k2</key></p></props>", "UTF-8");
		Properties p = XmlUtil.loadPropertiesFromXml(props.getPath());
		assertEquals("v1", p.getProperty("k1"));
		// An entry without a value element loads as "".
		assertEquals("", p.getProperty("k2"));
	}
}

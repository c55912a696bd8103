/*
 * Reads and writes java.util.Properties files in the plain key=value format or the XML format,
 * opening a file stream for each call.
 */
package com.eltevel.utils.lang;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyUtil {
	public static Properties loadFromFile(String iniFile) throws IOException {

		// A missing file throws FileNotFoundException, which is an IOException.
		FileInputStream fis = new FileInputStream(iniFile);
		Properties p = new Properties();
		// Properties.load on a byte stream decodes it as ISO-8859-1.
		p.load(fis);

		return p;

	}

	public static Properties loadXmlFromFile(String iniXmlFile)
			throws IOException {

		FileInputStream fis = new FileInputStream(iniXmlFile);
		Properties p = new Properties();

		p.loadFromXML(fis);

		return p;

	}

	public static void saveToFile(Properties p, String iniFile)
			throws IOException {
		// An empty header still makes store write a comment line and a timestamp line.
		p.store(new FileOutputStream(iniFile), "");

	}

	public static void saveToXmlFile(Properties p, String iniFile)
			throws IOException {
		// UTF-8 is the default encoding for the XML form.
		saveToXmlFile(p, iniFile, "UTF-8");
	}

	public static void saveToXmlFile(Properties p, String iniFile,
			String charset) throws IOException {
		p.storeToXML(new FileOutputStream(iniFile), "", charset);
	}

}

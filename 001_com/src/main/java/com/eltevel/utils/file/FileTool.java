/*
 * Finds the class-path root directory and reads text files line by line. Checked URI and I/O
 * failures are rethrown as unchecked exceptions, the read failure carrying the file in its
 * message.
 */
package com.eltevel.utils.file;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具
 */
public class FileTool {

	/**
	 * classpath 根目录, 以 / 结尾
	 */
	public static String getClassPath() {
		try {
			// The resource for the empty name is the root of this class loader's path, and
			// toURI().getPath() decodes escapes such as %20 into plain characters.
			return FileTool.class.getClassLoader().getResource("").toURI().getPath();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public static List<String> readFile(File file, String charset) {
		try {
			return FileUtils.readLines(file, charset);
		} catch (IOException e) {
			throw new IllegalArgumentException("read " + file + " failed", e);
		}
	}
}

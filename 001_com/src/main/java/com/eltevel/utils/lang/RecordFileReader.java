/*
 * Reads a file of records, each made of a 4-byte big-endian length followed by that many bytes.
 * Each readNext call returns one record, and null signals the end.
 */
package com.eltevel.utils.lang;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

// 读取按 长度(int)+数据 格式写入的记录文件
public class RecordFileReader {
	private FileInputStream fis;
	private DataInputStream dis;

	public RecordFileReader(String fileName) throws IOException {
		fis = new FileInputStream(fileName);
		dis = new DataInputStream(fis);
	}

	public byte[] readNext() throws IOException {
		if (dis.available() <= 0)
			return null;
		int len = dis.readInt();
		// A length below zero or above 1 MiB throws, unless nothing follows it; in that case the
		// stray int is treated as the end of the file.
		if (len < 0 || len > 1024 * 1024) {
			if (dis.available() <= 0)
				return null;
			throw new IOException("RecordFile data struct is error. read len="
					+ len);
		}

		byte[] buf = new byte[len];
		dis.readFully(buf);
		return buf;
	}

	public void close() throws IOException {
		if (dis != null) {
			dis.close();
			dis = null;
		}
		if (fis != null) {
			fis.close();
			fis = null;
		}
	}

	public static void close(FileLineReader flr) throws IOException {
		if (flr != null)
			flr.close();
	}

	@Override
	public void finalize() throws Throwable {
		this.close();
	}
}

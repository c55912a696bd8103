/*
 * Static helpers for MD5 digests, hex and two's-complement byte conversion, and a multipart HTTP
 * upload. Digests come back as raw 16-byte arrays. byte2Hex turns them into lowercase hex, and
 * getBigInteger and bigValue2Byte convert between those bytes and a signed BigInteger, padding
 * back to a fixed width. uploadFileByHttp builds a one-part multipart/form-data body by hand and
 * streams the file after the part header.
 */
package com.eltevel.utils.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

public class FileTool {
	private static final String	hexStr	= "0123456789abcdef";

	public static String toHexString(byte b) {

		StringBuilder sb = new StringBuilder();
		// The shift sign-extends a negative byte, so the mask is what keeps the index in 0-15. For
		// (byte)0xA5, -91 >> 4 is -6 and -6 & 0x0F is 10, giving 'a'; the low nibble is 5, so the
		// result is "a5".
		sb.append(hexStr.charAt(b >> 4 & 0x0F));
		sb.append(hexStr.charAt(b & 0x0F));

		return sb.toString();

	}

	/**
	 * 计算文件md5
	 * 
	 * @param imgFile
	 * @return
	 * @throws Exception
	 */
	public static byte[] getMd5(File imgFile) throws Exception {

		MessageDigest digest = java.security.MessageDigest.getInstance("md5");

		FileInputStream in = new FileInputStream(imgFile);

		int len = 0;

		byte[] buf = new byte[4096];

		while ((len = in.read(buf)) != -1) {

			digest.update(buf, 0, len);

		}

		in.close();

		return digest.digest();

	}
	
	/**
	 * 计算String md5
	 * 
	 * @param text
	 *            :计算的文字
	 * @return
	 * @throws Exception
	 */
	public static byte[] getMd5(String text) throws Exception {
		MessageDigest digest = java.security.MessageDigest.getInstance("md5");
		// Text is hashed as its UTF-8 bytes, so the digest does not depend on the platform
		// charset.
		digest.update(text.getBytes("utf-8"));
		return digest.digest();
	}

	public static String byte2Hex(byte[] input) {

		StringBuilder sb = new StringBuilder();
		for (byte b : input) {
			sb.append(toHexString(b));
		}

		return sb.toString();

	}

	/**
	 * 根据byte[]创建BigInteger类
	 * 
	 * @param input
	 * @return
	 */
	public static BigInteger getBigInteger(byte[] input) {

		// The bytes are read as a signed big-endian two's-complement value, so an MD5 whose first
		// byte has its top bit set gives a negative number.
		return new BigInteger(input);

	}

	/**
	 * 把大数转换成byte数组
	 * 
	 * @param value
	 * @param len
	 *            :byte数组的长度
	 * @return
	 */
	public static byte[] bigValue2Byte(String value, int len) {

		// A leading underscore stands for a minus sign, so "_5" is parsed as -5.
		if (value.startsWith("_")) {

			value = "-" + value.substring(1);

		}

		byte[] temp1 = new BigInteger(value).toByteArray();

		// Shorter results are left-padded with sign bytes to exactly len, and a result already len
		// bytes or longer is returned unchanged. For "255" and len 4, toByteArray gives 00 FF, d
		// is 2 and the output is 00 00 00 FF; for "-1" it gives FF, padded to FF FF FF FF.
		if (temp1.length < len) {

			byte[] temp2 = new byte[len];

			int d = len - temp1.length;

			for (int i = 0; i < temp2.length; i++) {

				if (i < d) {

					temp2[i] = (byte) (temp1[0] < 0 ? -1 : 0);

				} else {

					temp2[i] = temp1[i - d];

				}

			}

			temp1 = temp2;

		}

		return temp1;

	}

	/**
	 * 上传文件到服务器
	 * 
	 * @param imgFile
	 * @param remoteUrl
	 * @return
	 */
	public static String uploadFileByHttp(File imgFile, String remoteUrl, String nameF, HttpServletRequest request) {

		HttpURLConnection conn = null;

		String BOUNDARY = "---------------------------21773597614068";

		StringBuilder sendTxt = new StringBuilder();

		sendTxt.append("--").append(BOUNDARY).append("\r\n");

		sendTxt.append("Content-Disposition: form-data; name=\"");
		sendTxt.append(nameF);
		sendTxt.append("\"; filename=\"");
		sendTxt.append(imgFile.getName());
		sendTxt.append("\"\r\n");

		sendTxt.append("Content-Type: application/octet-stream\r\n\r\n");

		try {
			byte[] myData = sendTxt.toString().getBytes();

			byte[] myEnd = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();

			String sUrl = remoteUrl;

			URL url = new URL(sUrl);

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			if (request != null) {

				conn.setRequestProperty("cookie", request.getHeader("cookie"));

			}

			// The declared length is header bytes plus file size plus the closing boundary, so the
			// part header, the file copy and myEnd must be written in exactly this order.
			conn.setRequestProperty("Content-Length", String.valueOf(myData.length + imgFile.length() + myEnd.length));

			conn.setDoInput(true);

			conn.setConnectTimeout(2000);
			conn.setReadTimeout(30000);
			conn.connect();

			OutputStream ot = conn.getOutputStream();

			ot.write(myData);

			FileInputStream temp = new FileInputStream(imgFile);

			int len = 0;

			byte[] buf = new byte[1024];

			while ((len = temp.read(buf, 0, buf.length)) > 0) {

				ot.write(buf, 0, len);

			}

			ot.write(myEnd);

			ot.flush();

			ot.close();

			temp.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

			String line = null;

			StringBuilder sb = new StringBuilder();

			while ((line = reader.readLine()) != null) {

				sb.append(line);

			}

			// Response lines are joined without separators. Any exception is printed and yields
			// null, and the finally block disconnects the connection whatever the outcome.
			return sb.toString();

		} catch (Exception e) {

			e.printStackTrace();

			return null;

		} finally {

			if (conn != null) {

				conn.disconnect();

				conn = null;
			}
		}

	}

	public static void main(String args[]) {

		try {
			File file = new File("D:\\图片收藏\\豆花妹\\09844-53.jpg");

			byte[] temp = getMd5(file);

			for (int i = 0; i < 5; i++) {
				temp[i] = 0;
			}

			BigInteger b = getBigInteger(temp);

			String hh = b.toString();
			System.out.println(byte2Hex(temp));

			System.out.println(hh);

			byte[] fFiles = bigValue2Byte(hh,16);

			System.out.println(fFiles.length);

			System.out.println(getBigInteger(fFiles));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

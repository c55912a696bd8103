/*
 * Simple GET/POST client: callers set the URL with setUrl and fill the public Param properties,
 * then call get or post. Each parameter value is URL-encoded with the chosen charset, and the
 * whole response body is returned as text. A timeout of zero or less leaves the connection's
 * default timeouts in place. When getInputStream throws FileNotFoundException, the body is read
 * from the error stream instead, so it is returned rather than thrown.
 */
package com.eltevel.utils.lang;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public class HttpClient {
	private String url = null;

	/**
	 * Charset for URLEncoder on parameter values only; keys are appended as given.
	 */
	private String encoding = "GBK";

	public Properties Param = new Properties();

	public String get() throws IOException {
		return doGet(url, Param, -1);
	}

	public String get(int timeoutMilliseconds) throws IOException {
		return doGet(url, Param, timeoutMilliseconds);
	}

	private String doGet(String url, Properties param, int timeoutmilliseconds)
			throws IOException {
		BufferedReader in;

		StringBuilder params = new StringBuilder();
		// The first pair opens the query with '?' and later ones use '&'; for example, a single
		// pair a="x y" becomes url + "?a=x+y". Pair order follows the Properties key enumeration,
		// not insertion order.
		if (param.size() > 0) {
			Enumeration enums = param.keys();
			while (enums.hasMoreElements()) {
				String key = (String) enums.nextElement();
				String value = param.getProperty(key);
				if (params.length() == 0) {
					params.append("?").append(key).append("=").append(
							URLEncoder.encode(value, encoding));
				} else {
					params.append("&").append(key).append("=").append(
							URLEncoder.encode(value, encoding));
				}
			}
		}

		URL url_ = new URL(url + params.toString());
		URLConnection url_con = url_.openConnection();
		url_con.addRequestProperty("User-Agent", "hyp");
		StringBuffer result = new StringBuffer();
		if (timeoutmilliseconds > 0) {
			url_con.setConnectTimeout(timeoutmilliseconds);
			url_con.setReadTimeout(timeoutmilliseconds);
		}
		try {
			in = new BufferedReader(new InputStreamReader(url_con
					.getInputStream()));
		} catch (FileNotFoundException fne) {
			// With no error body to read, the original exception is rethrown.
			InputStream old = ((HttpURLConnection) url_con).getErrorStream();
			if (old == null) {
				throw fne;
			}
			in = new BufferedReader(new InputStreamReader(old));
		}
		String line;

		try {
			while ((line = in.readLine()) != null) {

				// Every line, including the last, gets a trailing newline.
				result.append(line + "\n");

			}
		} finally {
			in.close();
		}

		return result.toString();
	}

	private String doPost(URL url, Properties param, int timeoutmilliseconds)
			throws IOException {
		BufferedReader in;
		URLConnection url_con = url.openConnection();
		url_con.addRequestProperty("User-Agent", "hyp");
		url_con.setDoOutput(true);
		if (timeoutmilliseconds > 0) {
			url_con.setConnectTimeout(timeoutmilliseconds);
			url_con.setReadTimeout(timeoutmilliseconds);
		}

		PrintWriter out = new PrintWriter(url_con.getOutputStream());
		Enumeration enums = param.keys();
		while (enums.hasMoreElements()) {
			String key = (String) enums.nextElement();
			String value = param.getProperty(key);
			// The '&' is added only while more keys remain, so the body has no trailing separator.
			out.print(key + "=" + URLEncoder.encode(value, encoding)
					+ ((enums.hasMoreElements()) ? "&" : ""));
		}
		// Closing the writer finishes the request body before the response is read.
		out.close();

		try {
			in = new BufferedReader(new InputStreamReader(url_con
					.getInputStream()));
		} catch (FileNotFoundException fne) {
			InputStream old = ((HttpURLConnection) url_con).getErrorStream();
			if (old == null) {
				throw fne;
			}
			in = new BufferedReader(new InputStreamReader(old));
		}
		String line;
		StringBuffer result = new StringBuffer();

		while ((line = in.readLine()) != null) {

			result.append(line + "\n");

		}

		in.close();
		return result.toString();
	}

	public String post() throws IOException {
		return post(-1);
	}

	public String post(int timeoutmilliseconds) throws IOException {
		URL url_ = new URL(url);
		return doPost(url_, Param, timeoutmilliseconds);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}

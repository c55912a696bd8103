/*
 * Wraps a pooled HTTP client in one shared instance, reached through static methods, for GET,
 * POST, HEAD, authenticated GET, multipart upload and binary download. Each request method follows
 * the same path: gethttpclient first, which may sweep idle pooled connections about once an hour
 * and gives the client a fresh empty HttpState. The request is then built with the charset and
 * socket timeout, run, and accepted only on 200 or a 301–399 status. Every request method releases
 * its connection in finally, so nothing stays checked out of the pool. The connectTimeout,
 * soTimeout, maxConnectionsPerHost and maxTotalConnections fields take effect only when reinit
 * builds a new HttpClient from them.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.error.report.ToodouErrorTool;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each static method forwards to the shared instance. Objects from newInstance have their own
 * client and pool, and are used only through the lowercase instance methods.
 */
public class HTTPLongClient {
	private static final Logger logger = Logger.getLogger(HTTPLongClient.class);
	/**
	 * Minimum gap between idle-connection sweeps: 1000 * 60 * 60 = 3,600,000 ms, one hour.
	 */
	private static final long PERIOD_TIME = 1000l * 60 * 60;
	private static HTTPLongClient instance = null;
	/**
	 * Replaced in full by every reinit call, so any pool built by an earlier call is no longer
	 * used by this object.
	 */
	private HttpClient httpClient = null;
	/**
	 * Starting at 0 makes the first gethttpclient call exceed PERIOD_TIME, so the first request
	 * also runs a sweep.
	 */
	private long lastUpdateTime = 0l;

	/**
	 * Default timeouts are in milliseconds: 1 s to connect or to get a pooled connection, and 2 s
	 * of socket read silence.
	 */
	private int connectTimeout = 1000;
	private int soTimeout = 2000;
	private int maxConnectionsPerHost = 100;
	private int maxTotalConnections = 1000;
	/**
	 * When true, each caught request failure is also passed to the external error reporter along
	 * with the host and URL.
	 */
	private boolean reportError = true;

	static {
		// The shared instance is built with default settings as soon as the class loads, before
		// any static setter can run.
		instance = HTTPLongClient.newInstance();
	}

	/**
	 * Every constructor stores its arguments first and calls reinit last, so the new client is
	 * built from the chosen values.
	 */
	private HTTPLongClient() {
		reinit();
	}

	private HTTPLongClient(int soTimeout) {
		this.soTimeout = soTimeout;
		reinit();
	}

	private HTTPLongClient(int connectTimeout, int soTimeout) {
		this.soTimeout = soTimeout;
		this.connectTimeout = connectTimeout;
		reinit();
	}

	private HTTPLongClient(int connectTimeout, int soTimeout, int maxConnectionsPerHost, int maxTotalConnections) {
		this.soTimeout = soTimeout;
		this.connectTimeout = connectTimeout;
		this.maxConnectionsPerHost = maxConnectionsPerHost;
		this.maxTotalConnections = maxTotalConnections;
		reinit();
	}

	/**
	 * Returns an object that does not touch the static shared instance. Its reportError flag
	 * starts as true.
	 */
	public static HTTPLongClient newInstance() {
		return new HTTPLongClient();
	}

	public static HTTPLongClient newInstance(int soTimeout) {
		return new HTTPLongClient(soTimeout);
	}

	public static HTTPLongClient newInstance(int connectTimeout, int soTimeout) {
		return new HTTPLongClient(connectTimeout, soTimeout);
	}

	public static HTTPLongClient newInstance(int connectTimeout, int soTimeout, int maxConnectionsPerHost, int maxTotalConnections) {
		return new HTTPLongClient(connectTimeout, soTimeout, maxConnectionsPerHost, maxTotalConnections);
	}

	/**
	 * Builds a new HttpClient from the current field values, so it must run again after any setter
	 * for that change to reach the pool.
	 */
	public void reinit() {
		HttpClientParams params = new HttpClientParams();
		params.setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
		// Connection manager timeout: how long a request waits to get a connection from the pool.
		// It reuses connectTimeout.
		params.setConnectionManagerTimeout(connectTimeout);
		params.setSoTimeout(soTimeout);
		params.setVersion(HttpVersion.HTTP_1_1);

		// HttpClient creates the connection manager from the class named in params, so each reinit
		// gives a new multi-threaded pool.
		httpClient = new HttpClient(params);

		// Pool limits and socket timeouts live on the manager's own params, so they are set here
		// and replace that manager's parameters wholesale.
		HttpConnectionManagerParams cparams = new HttpConnectionManagerParams();
		cparams.setConnectionTimeout(connectTimeout);
		cparams.setSoTimeout(soTimeout);
		cparams.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
		cparams.setMaxTotalConnections(maxTotalConnections);
		httpClient.getHttpConnectionManager().setParams(cparams);
		if (logger.isInfoEnabled()) {
			logger.info("current properties: \"connectTimeout:" + connectTimeout + "\" , soTimeout:" + soTimeout + "\" , maxConnectionsPerHost:" + maxConnectionsPerHost + "\"\n\r"
					+ "if you wanna change the properties and make effective,please call reInit() method after you set new properties!");
		}
	}

	/**
	 * Static entry point that rebuilds only the shared instance's client.
	 */
	public static void reInit() {
		instance.reinit();
	}

	public static HttpClient getHttpClient() {
		return instance.gethttpclient();
	}

	/**
	 * Runs at the start of every request method. It can trigger the hourly idle sweep, then clears
	 * cookies and credentials kept on the client.
	 */
	private HttpClient gethttpclient() {
		if ((System.currentTimeMillis() - lastUpdateTime) > PERIOD_TIME) {
			checkReleaseConnection();
		}
		// Every call puts a new empty state on the same shared client, so cookies and credentials
		// from earlier requests are not carried into the next request.
		httpClient.setState(new HttpState());
		return httpClient;
	}

	/**
	 * The timestamp is set before the sweep, so threads that come in next skip it for another hour
	 * even if the sweep fails.
	 */
	private synchronized void checkReleaseConnection() {
		lastUpdateTime = System.currentTimeMillis();
		try {
			// Closes pooled connections idle for more than 1 ms, which is effectively every
			// connection not currently checked out.
			httpClient.getHttpConnectionManager().closeIdleConnections(1);
			if (logger.isInfoEnabled()) {
				logger.info("free connections successfully!");
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public static String getUrlContent(final String url, final boolean get, final String charset) {
		return instance.geturlcontent(url, get, charset);
	}
	/**
	 * Default number of tries made inside the loop. One more try always follows the loop.
	 */
	private static final int DEFAULT_HTTP_EXCEPTION_RETRY_NUM = 1;
	
	/**
	 * Retries the header-taking fetch. A retryCount of 0 or less becomes 1. With retryCount 1 the
	 * request can run twice: once in the loop and once after it.
	 */
	public String getUrlContent(String url, boolean get, Map<String, String> headers, String charset, int retryCount) {
		if (retryCount <= 0) {
			retryCount = DEFAULT_HTTP_EXCEPTION_RETRY_NUM;
		}
		// Only thrown exceptions lead to another try. In geturlcontentEx those are transport
		// errors and non-success statuses, wrapped as RuntimeException. A null return from the
		// generic catch is returned at once.
		for (int i = 1; i <= retryCount; i++) {
			try {
				return this.geturlcontentEx(url, get, charset, headers);
			} catch (Exception e) {
				logger.info("http retry = " + i);
			}
		}
		// The last try is outside any catch, so its RuntimeException reaches the caller.
		return this.geturlcontentEx(url, get, charset, headers);
	}

	public String geturlcontent(final String url, final boolean get, final String charset) {
		return geturlcontent(url, get, charset, DEFAULT_HTTP_EXCEPTION_RETRY_NUM);
	}

	/**
	 * Unlike the header-taking overload, retryCount is not clamped. With 0 the loop is skipped and
	 * only the final call runs.
	 */
	public String geturlcontent(final String url, final boolean get, final String charset,int retryCount) {
		for (int i = 1; i <= retryCount; i++) {
			try {
				return this.geturlcontentEx(url, get, charset);
			} catch (Exception e) {
				logger.info("http retry = " + i);
			}
		}
		return this.geturlcontentEx(url, get, charset);
	}
	
	/**
	 * Returns the body decoded with charset. A bad status or transport error is thrown as
	 * RuntimeException. Any other exception is reported and gives null.
	 */
	public String geturlcontentEx(final String url, final boolean get, final String charset) {
		HttpMethod method = null;
		try {
			HttpClient httpclient = gethttpclient();
			if (get) {
				method = new GetMethod(url);
			} else {
				method = new PostMethod(url);
			}
			HttpMethodParams mparams = new HttpMethodParams();
			mparams.setContentCharset(charset);
			// Copies the client's socket timeout onto the method, because setParams replaces the
			// method's whole parameter set.
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			method.setParams(mparams);
			// Adds the fixed keep-alive, user-agent and referer headers.
			setHttpHeader(method);

			httpclient.executeMethod(method);
			// Success is 200 or strictly between 300 and 400. For example, 302 is accepted, while
			// 201, 300 and 404 are rejected.
			if (method.getStatusCode() == HttpStatus.SC_OK || (method.getStatusCode() > HttpStatus.SC_MULTIPLE_CHOICES && method.getStatusCode() < HttpStatus.SC_BAD_REQUEST)) {
				// The body is read here, before finally releases the connection and the stream is
				// gone.
				String content = method.getResponseBodyAsString();
				return content;
			} else {
				logger.error("httpStatus:" + method.getStatusCode() + "," + url);
				// Thrown inside the try so that the IOException catch below logs it, reports it
				// and wraps it like a network failure.
				throw new IOException("httpStatus:" + method.getStatusCode());
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException("HttpException", e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);
		} catch (Exception e) {
			// This branch does not rethrow: the method falls through to return null, and the retry
			// wrappers see a result rather than a failure.
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}

		} finally {
			// Returns the connection to the pool on every path. It is null only if building the
			// client or the method failed first.
			if (null != method) {
				method.releaseConnection();
			}

		}
		return null;
	}
	
	/**
	 * Same flow as the three-argument version, but it sends only the caller's headers and not the
	 * fixed defaults.
	 */
	public String geturlcontentEx(final String url, final boolean get, final String charset, Map<String, String> headers) {
		HttpMethod method = null;
		try {
			HttpClient httpclient = gethttpclient();
			if (get) {
				method = new GetMethod(url);
			} else {
				method = new PostMethod(url);
			}
			HttpMethodParams mparams = new HttpMethodParams();
			mparams.setContentCharset(charset);
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			method.setParams(mparams);
			setHttpHeader(method, headers);
			

			httpclient.executeMethod(method);
			if (method.getStatusCode() == HttpStatus.SC_OK || (method.getStatusCode() > HttpStatus.SC_MULTIPLE_CHOICES && method.getStatusCode() < HttpStatus.SC_BAD_REQUEST)) {
				String content = method.getResponseBodyAsString();
				return content;
			} else {
				logger.error("httpStatus:" + method.getStatusCode() + "," + url);
				throw new IOException("httpStatus:" + method.getStatusCode());
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException("HttpException", e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);
		} catch (Exception e) {
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}

		} finally {
			if (null != method) {
				method.releaseConnection();
			}

		}
		return null;
	}
	
	public static boolean isExists(final String url) {
		return instance.isexists(url);
	}

	/**
	 * A HEAD request used as an existence test. A non-success status gives false, but transport
	 * errors are still rethrown as RuntimeException.
	 */
	public boolean isexists(final String url) {
		HttpMethod method = null;
		try {
			HttpClient httpclient = gethttpclient();
			method = new HeadMethod(url);
			HttpMethodParams mparams = new HttpMethodParams();
			// No content charset is set, because a HEAD response has no body to decode.
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			method.setParams(mparams);
			setHttpHeader(method);

			httpclient.executeMethod(method);
			if (method.getStatusCode() == HttpStatus.SC_OK || (method.getStatusCode() > HttpStatus.SC_MULTIPLE_CHOICES && method.getStatusCode() < HttpStatus.SC_BAD_REQUEST)) {
				return true;
			} else {
				return false;
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException("HttpException", e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}

			throw new RuntimeException(e);
		} catch (Exception e) {
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}

		} finally {
			if (null != method) {
				method.releaseConnection();
			}

		}
		return false;
	}

	/**
	 * Returns the raw body bytes of a GET. cookies must not be null. An empty list sends no cookie
	 * header.
	 */
	public byte[] download(final String url, final List<String> cookies) {
		HttpMethod method = null;
		try {
			HttpClient httpclient = gethttpclient();
			method = new GetMethod(url);
			HttpMethodParams mparams = new HttpMethodParams();
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			method.setParams(mparams);
			setHttpHeader(method);
			if (cookies.size() > 0) {
				// Joins the cookies with a trailing semicolon after each one. For example,
				// ["a=1","b=2"] gives "a=1;b=2;".
				StringBuilder cookie = new StringBuilder();
				for (String ck : cookies) {
					cookie.append(ck + ";");
				}
				method.setRequestHeader("cookie", cookie.toString());
			}
			httpclient.executeMethod(method);
			if (method.getStatusCode() == HttpStatus.SC_OK || (method.getStatusCode() > HttpStatus.SC_MULTIPLE_CHOICES && method.getStatusCode() < HttpStatus.SC_BAD_REQUEST)) {
				byte[] content = method.getResponseBody();
				return content;
			} else {
				logger.error("httpStatus:" + method.getStatusCode() + "," + url);
				throw new IOException("httpStatus:" + method.getStatusCode());
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException("HttpException", e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);
		} catch (Exception e) {
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
		} finally {
			if (null != method) {
				method.releaseConnection();
			}

		}
		return null;
	}

	public static String getUrlContentWithAuth(final String url, final String charset, final String username, final String password) {
		return instance.geturlcontentwithauth(url, charset, username, password);
	}

	/**
	 * GET with HTTP authentication. The credentials live in a state object used only for this
	 * call, not in the shared client.
	 */
	public String geturlcontentwithauth(final String url, final String charset, final String username, final String password) {
		HttpMethod method = null;
		try {
			HttpClient httpclient = gethttpclient();
			method = new GetMethod(url);
			method.setDoAuthentication(true);
			HttpMethodParams mparams = new HttpMethodParams();
			mparams.setContentCharset(charset);
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			method.setParams(mparams);
			setHttpHeader(method);

			HttpState state = new HttpState();
			// The scope is the URL's host with port -1, which matches any port on that host. A
			// malformed URL throws MalformedURLException, which is an IOException.
			state.setCredentials(new AuthScope(new URL(url).getHost(), -1), new UsernamePasswordCredentials(username, password));

			// A null host configuration lets the client take the host from the method's URI.
			// Passing state here makes this call use the credentials above.
			httpclient.executeMethod(null, method, state);
			if (method.getStatusCode() == HttpStatus.SC_OK || (method.getStatusCode() > HttpStatus.SC_MULTIPLE_CHOICES && method.getStatusCode() < HttpStatus.SC_BAD_REQUEST)) {
				String content = method.getResponseBodyAsString();
				return content;
			} else {
				logger.error("httpStatus:" + method.getStatusCode() + "," + url);
				throw new IOException("httpStatus:" + method.getStatusCode());
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);

		} catch (Exception e) {
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
		} finally {
			if (null != method) {
				method.releaseConnection();
			}

		}
		return null;
	}

	/**
	 * 上传文件
	 * 
	 * @param url
	 *            请求地址
	 * @param fieldType
	 *            请求上传文件含义
	 * @param file
	 *            要上传的文件对象
	 * @param params
	 *            非文件参数
	 * @param charsetName
	 *            字符集
	 */
	public static String postFile(String url, String fieldType, File file, Map<String, Object> params, String charsetName) {
		return instance.postfile(url, fieldType, file, params, charsetName);
	}

	/**
	 * Sends a multipart POST made of text parts from params followed by one file part. Success,
	 * status and error handling follow the other request methods.
	 */
	public String postfile(String url, String fieldType, File file, Map<String, Object> params, String charsetName) {
		PostMethod post = new PostMethod(url);

		try {
			HttpClient httpclient = gethttpclient();
			HttpMethodParams mparams = new HttpMethodParams();
			mparams.setContentCharset(charsetName);
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			post.setParams(mparams);

			List<Part> parts = new ArrayList<Part>();
			if (params != null) {
				for (String key : params.keySet()) {
					Object value = params.get(key);
					// A List value becomes one part per element, all under the same name. For
					// example, {"tag": ["a","b"], "id": 7} gives tag=a, tag=b, id=7, in the map's
					// iteration order.
					if (value instanceof List) {
						@SuppressWarnings("unchecked")
						List<Object> valueList = (List<Object>) value;
						for (Object v : valueList) {
							parts.add(new StringPart(key, String.valueOf(v), charsetName));
						}
					} else {
						// String.valueOf turns a null value into the text "null" instead of
						// skipping it.
						parts.add(new StringPart(key, String.valueOf(value), charsetName));
					}
				}
			}

			if (file != null) {
				// The file is added last, under the name given in fieldType. A null file sends
				// only the text parts.
				parts.add(new FilePart(fieldType, file));
			}

			// The entity takes the method's params, so the charset set above also applies to the
			// multipart encoding.
			post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), post.getParams()));

			// The status returned here is what the check below tests. The log message reads the
			// same code back from the method.
			int status = httpclient.executeMethod(post);
			if (status == HttpStatus.SC_OK || (status > HttpStatus.SC_MULTIPLE_CHOICES && status < HttpStatus.SC_BAD_REQUEST)) {
				String content = post.getResponseBodyAsString();
				return content;
			} else {
				logger.error("httpStatus:" + post.getStatusCode() + "," + url);
				throw new IOException("httpStatus:" + post.getStatusCode());
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(post), e, url);
			}
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(post), e, url);
			}

			throw new RuntimeException(e);
		} catch (Exception e) {
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(post), e, url);
			}
		} finally {
			if (null != post) {
				post.releaseConnection();
			}

		}
		return null;
	}

	/**
	 * HashMap overload that forwards to the same instance method as the Map overload below.
	 */
	public static String getUrlContent(String url, boolean get, HashMap<String, Object> params, String charsetName) {
		return instance.geturlcontent(url, get, params, charsetName);
	}

	public static String getUrlContent(String url, boolean get, Map<String, Object> params, String charsetName) {
		return instance.geturlcontent(url, get, params, charsetName);
	}

	public String geturlcontent(String url, boolean get, Map<String, Object> params, String charsetName) {
		return geturlcontent(url, get, params, charsetName, DEFAULT_HTTP_EXCEPTION_RETRY_NUM);
	}
	
	/**
	 * Same retry shape as the other overloads: retryCount tries in the loop, then one final
	 * uncaught try.
	 */
	public String geturlcontent(String url, boolean get, Map<String, Object> params, String charsetName,int retryCount) {
		for (int i = 1; i <= retryCount; i++) {
			try {
				return this.geturlcontentEx(url, get, params, charsetName);
			} catch (Exception e) {
				logger.info("http retry = " + i);
			}
		}
		return this.geturlcontentEx(url, get, params, charsetName);
	}
	
	/**
	 * For POST, params become form fields in the request body. For GET, params are ignored, so any
	 * query must already be in the URL.
	 */
	public String geturlcontentEx(String url, boolean get, Map<String, Object> params, String charsetName) {
		HttpMethod method = null;
		try {
			HttpClient httpclient = gethttpclient();
			if (get) {
				method = new GetMethod(url);
			} else {
				method = new PostMethod(url);
			}
			HttpMethodParams mparams = new HttpMethodParams();
			mparams.setContentCharset(charsetName);
			mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
			method.setParams(mparams);
			// The cast to PostMethod is valid only because !get guarantees that a PostMethod was
			// created.
			if (params != null && !get) {
				for (String key : params.keySet()) {
					Object value = params.get(key);
					if (value instanceof List) {
						@SuppressWarnings("unchecked")
						List<Object> valueList = (List<Object>) value;
						for (Object v : valueList) {
							((PostMethod) method).addParameter(key, String.valueOf(v));
						}
					} else {
						((PostMethod) method).addParameter(key, String.valueOf(value));
					}
				}
			}


			setHttpHeader(method);
			int status = httpclient.executeMethod(method);
			if (status == HttpStatus.SC_OK || (status > HttpStatus.SC_MULTIPLE_CHOICES && status < HttpStatus.SC_BAD_REQUEST)) {
				String content = method.getResponseBodyAsString();

				return content;
			} else {
				logger.error("httpStatus:" + status + "," + url);
				throw new IOException("httpStatus:" + status);
			}
		} catch (HttpException e) {
			logger.error("HttpException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error("IOException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}
			throw new RuntimeException(e);

		} catch (Exception e) {
			logger.error("OtherException", e);
			if (this.reportError) {
				ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
			}

		} finally {
			if (null != method) {
				method.releaseConnection();
			}
		}
		return null;
	}

	/**
	 * Fixed headers sent by every request method except the header-map variant. setRequestHeader
	 * replaces any earlier header of the same name.
	 */
	private static void setHttpHeader(HttpMethod method) {
		method.setRequestHeader("Connection", "keep-alive");
		method.setRequestHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.12) Gecko/2009070611 Firefox/3.0.12 (.NET CLR3.5.30729)");
		method.setRequestHeader("refere", "http://www.videosite.example/");
	}

	/**
	 * Sets each entry of the caller's map as a request header, skipping null or empty header
	 * names. A later setRequestHeader with the same name overwrites an earlier one.
	 */
	private static void setHttpHeader(HttpMethod method, Map<String, String> map) {
		for (String key : map.keySet()) {
			if (StringUtils.isEmpty(key)) {
				continue;
			}
			method.setRequestHeader(key, map.get(key));
		}
	}

	/**
	 * Gives the host for error reports. It returns an empty string when method is null or the URI
	 * cannot be read.
	 */
	private static String getHostAddr(HttpMethod method) {
		try {
			return method.getURI().getHost();
		} catch (Exception e) {
		}
		return "";
	}

	public static boolean isReportError() {
		return instance.isreporterror();
	}

	public boolean isreporterror() {
		return this.reportError;
	}

	public static void setReportError(boolean reportError) {
		instance.setreporterror(reportError);
	}

	public void setreporterror(boolean reportError) {
		this.reportError = reportError;
	}

	/**
	 * The static setters change only the shared instance's fields. None of them rebuilds the
	 * client, so reInit must follow before the pool sees the change.
	 */
	public static void setConnectTimeout(int connectTimeout) {
		instance.setconnecttimeout(connectTimeout);
	}

	public void setconnecttimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public static void setSoTimeout(int soTimeout) {
		instance.setsotimeout(soTimeout);
	}

	public void setsotimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public static void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
		instance.setmaxconnectionsperhost(maxConnectionsPerHost);
	}

	public void setmaxconnectionsperhost(int maxConnectionsPerHost) {
		this.maxConnectionsPerHost = maxConnectionsPerHost;
	}

	/**
	 * Returns the field, not the limit of the live pool, so the two differ after a setter until
	 * reinit runs.
	 */
	public int getMaxTotalConnections() {
		return this.maxTotalConnections;
	}

	public void setmaxtotalconnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	public static void setMaxTotalConnections(int maxTotalConnections) {
		instance.setmaxtotalconnections(maxTotalConnections);
	}

}

/*
 * Wraps one pooled Commons HttpClient that fetches a URL by GET or POST and returns the response
 * body as a string, with optional retries, error reporting and per-host call counting. The fields
 * hold timeouts and pool sizes, and reinit turns them into a fresh client, so the setters have no
 * effect until reinit runs again. Each request goes through gethttpclient, which at most once an
 * hour closes idle pooled connections and clears cookie state. The request then sends fixed
 * headers and checks the status. When statistics are on, it passes success or failure to
 * HTTPStatisticsTool.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.error.report.ToodouErrorTool;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class HTTPLongClientEx {
	private static final Logger logger = Logger.getLogger(HTTPLongClientEx.class);

	/**
	 * One hour in milliseconds: the shortest gap between two sweeps of idle connections in
	 * gethttpclient.
	 */
	private static final long PERIOD_TIME = 60 * 60 * 1000;
	private HttpClient httpClient = null;
	/**
	 * Starts at zero, so the first request always triggers a sweep.
	 */
	private long lastUpdateTime = 0L;
	/**
	 * Used both as the wait for a free pooled connection and as the TCP connect timeout; see
	 * reinit.
	 */
	private int connectTimeout = 1000;
	private int soTimeout = 2000;
	private int maxConnectionsPerHost = 100;
	private int maxTotalConnections = 1000;
	private boolean reportError = true;
	private static final int DEFAULT_HTTP_EXCEPTION_RETRY_NUM = 1;

    /**
     * Off unless set through newInstance; when on, each request adds to the normal or error count
     * under serviceName and the request's host.
     */
    private boolean isHTTPStatistics;
    private String  serviceName;

	private HTTPLongClientEx() {
		reinit();
    }

    /**
     * Fields are assigned before reinit because reinit reads them; connect timeout and pool limits
     * keep their field defaults.
     */
    private HTTPLongClientEx(int sotimeout, boolean isHTTPStatistics, String seviceName) {
        soTimeout = sotimeout;
        this.isHTTPStatistics = isHTTPStatistics;
        this.serviceName = seviceName;
        reinit();
    }

    private HTTPLongClientEx(int connecttimeout, int sotimeout) {
		soTimeout = sotimeout;
		connectTimeout = connecttimeout;
		reinit();
	}

	private HTTPLongClientEx(int connecttimeout, int sotimeout, int MaxConnectionsPerHost, int MaxConnections) {
		soTimeout = sotimeout;
		connectTimeout = connecttimeout;
		maxConnectionsPerHost = MaxConnectionsPerHost;
		maxTotalConnections = MaxConnections;
		reinit();
	}

    /**
     * The only public way to create an instance, so connect timeout stays 1000 ms and the pool
     * limits stay 100 per host and 1000 in all.
     */
    public static HTTPLongClientEx newInstance(int soTimeout, boolean isHTTPStatistics, String serviceName) {
        return new HTTPLongClientEx(soTimeout, isHTTPStatistics, serviceName);
    }
	
	/**
	 * Replaces the client rather than changing it, so requests already holding the old client keep
	 * using it and its pool.
	 */
	public void reinit() {
		HttpClientParams p = new HttpClientParams();
		p.setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
		p.setConnectionManagerTimeout(connectTimeout);
		p.setSoTimeout(soTimeout);
		p.setVersion(HttpVersion.HTTP_1_1);
		httpClient = new HttpClient(p);
		HttpConnectionManagerParams hcmp = new HttpConnectionManagerParams();
		hcmp.setConnectionTimeout(connectTimeout);
		hcmp.setSoTimeout(soTimeout);
		hcmp.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
		hcmp.setMaxTotalConnections(maxTotalConnections);
		// Pool limits and connect timeout belong to the connection manager, not the client params,
		// so they are set here after the client has created its manager.
		httpClient.getHttpConnectionManager().setParams(hcmp);
		if (!logger.isInfoEnabled())
			return;
		logger.info("current properties: \"connectTimeout:" + connectTimeout
				+ "\" , soTimeout:" + soTimeout + "\" , maxConnectionsPerHost:"
				+ maxConnectionsPerHost + "\"\n\r"
				+ "if you wanna change the properties and make effective,please call reInit() method after you set new properties!");
	}

	private HttpClient gethttpclient() {
		// close idle connections at most once per period
		if (System.currentTimeMillis() - lastUpdateTime > PERIOD_TIME)
			checkReleaseConnection();
		// Each request gets an empty HttpState, dropping cookies and credentials that earlier
		// requests stored on the shared client.
		httpClient.setState(new HttpState());
		return httpClient;
	}

	/**
	 * Synchronized, so two threads that pass the unsynchronized period check together run the
	 * sweep one after another, and both still sweep.
	 */
	private synchronized void checkReleaseConnection() {
		lastUpdateTime = System.currentTimeMillis();
		try {
			// Closes pooled connections idle for more than 1 ms, which is almost every connection
			// not in use at this moment.
			httpClient.getHttpConnectionManager().closeIdleConnections(1L);
			if (logger.isInfoEnabled())
				logger.info("free connections successfully!");
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public String geturlcontent(String url, boolean isget, String charsetName) {
		return geturlcontent(url, isget, charsetName, 1);
	}

	/**
	 * Makes up to retry + 1 attempts: the loop swallows failures, and the final call outside it
	 * lets its RuntimeException reach the caller. With retry = 1, a failed first try logs "http
	 * retry = 1" and a second try follows. A null result from the catch-all branch of
	 * geturlcontentEx is returned at once, without retrying.
	 */
	public String geturlcontent(String url, boolean isget, String charsetName, int retry) {
		for (int i = 1; i <= retry; i++)
			try {
				return geturlcontentEx(url, isget, charsetName);
			} catch (Exception e) {
				logger.info("http retry = " + i);
			}

		return geturlcontentEx(url, isget, charsetName);
	}

	/**
	 * Returns the body on success and throws RuntimeException on HttpException or IOException,
	 * including a rejected status. After any other exception it returns null. Each failure path
	 * logs, reports when reportError is set, and counts an error.
	 */
	public String geturlcontentEx(String url, boolean isget, String charsetName) {
		HttpMethod httpmethod = null;
        String hostAddr = null;
		try {
			HttpClient httpclient = gethttpclient();
			if (isget)
				httpmethod = new GetMethod(url);
			else
				httpmethod = new PostMethod(url);
			HttpMethodParams param = new HttpMethodParams();
			param.setContentCharset(charsetName);
			// Copies the client's socket timeout onto this method, so a later setsotimeout without
			// reinit does not affect requests.
			param.setSoTimeout(httpclient.getParams().getSoTimeout());
			httpmethod.setParams(param);
			setHttpHeader(httpmethod);
            // Read before executing so the failure paths can report the host; it stays null if
            // anything earlier throws.
            hostAddr = getHostAddr(httpmethod);
			httpclient.executeMethod(httpmethod);
			int statusCode = httpmethod.getStatusCode();
			// Accepts 200 and 301 to 399; every other code fails, including 201 to 300. For
			// example, 302 passes because it is above 300 and below 400, while 204 is rejected
			// because it is at most 300.
			if ((statusCode != 200) && ((statusCode <= 300) || (statusCode >= 400))) {
				logger.error("httpStatus:" + httpmethod.getStatusCode() + "," + url);
                // counted once, in the catch below
                throw new IOException("httpStatus:" + httpmethod.getStatusCode());
			}

            if (isHTTPStatistics) {
                HTTPStatisticsTool.callNormalStatistics(serviceName, hostAddr);
            }
			// The body is read here, before the finally block releases the connection back to the
			// pool.
			return httpmethod.getResponseBodyAsString();
		} catch (HttpException he) {
			logger.error("HttpException", he);
			if (reportError)
				ToodouErrorTool.reportError("http", hostAddr, he, url);
            if (isHTTPStatistics) {
                HTTPStatisticsTool.callErrorStatistics(serviceName, hostAddr);
            }
			throw new RuntimeException("HttpException", he);
		} catch (IOException ioe) {
			logger.error("IOException", ioe);
			if (reportError)
				ToodouErrorTool.reportError("http", hostAddr, ioe, url);
            if (isHTTPStatistics) {
                HTTPStatisticsTool.callErrorStatistics(serviceName, hostAddr);
            }
			throw new RuntimeException(ioe);
		} catch (Exception he) {
			logger.error("OtherException", he);
			if (reportError)
				ToodouErrorTool.reportError("http", hostAddr, he, url);
            if (isHTTPStatistics) {
                HTTPStatisticsTool.callErrorStatistics(serviceName, hostAddr);
            }
		} finally {
			// Null when building the method itself failed.
			if (httpmethod != null)
				httpmethod.releaseConnection();
		}
		return null;
	}

	public String geturlcontent(String url, boolean isget, Map<String, Object> params, String charsetName) {
		return geturlcontent(url, isget, params, charsetName, 1);
	}

	public String geturlcontent(String url, boolean isget, Map<String, Object> params, String charsetName, int retry) {
		for (int i = 1; i <= retry; i++)
			try {
				return geturlcontentEx(url, isget, params, charsetName);
			} catch (Exception e) {
				logger.info("http retry = " + i);
			}

		return geturlcontentEx(url, isget, params, charsetName);
	}

	/**
	 * Same flow as the three-argument geturlcontentEx, but adds form parameters for POST. params
	 * are ignored for GET, so a GET query must already be in the URL.
	 */
	public String geturlcontentEx(String url, boolean isget, Map<String, Object> params, String charsetName) {
		HttpMethod httpmethod = null;
        String hostAddr = null;
		try {
			HttpClient httpclient = gethttpclient();
			if (isget)
				httpmethod = new GetMethod(url);
			else {
				httpmethod = new PostMethod(url);
			}
			HttpMethodParams param = new HttpMethodParams();
			param.setContentCharset(charsetName);
			param.setSoTimeout(httpclient.getParams().getSoTimeout());
			httpmethod.setParams(param);
			if (params != null)
				if (!isget) {
					Iterator it = params.keySet().iterator();
					while (it.hasNext()) {
						// A key that is not a String throws ClassCastException, which lands in the
						// catch-all branch and gives a null result.
						String key = (String) it.next();
						Object value = params.get(key);
						// A List value adds one parameter per element under the same key, so
						// ids=[1,2] sends ids=1 and ids=2. Any other value goes through
						// String.valueOf, so null becomes the text "null".
						if ((value instanceof List)) {
							List valueList = (List) value;
							for (Object tmp : valueList)
								((PostMethod) httpmethod).addParameter(key, String.valueOf(tmp));
						} else {
							((PostMethod) httpmethod).addParameter(key, String.valueOf(value));
						}
					}
				}
			setHttpHeader(httpmethod);
            hostAddr = getHostAddr(httpmethod);
			httpclient.executeMethod(httpmethod);
			int statusCode = httpmethod.getStatusCode();
			if ((statusCode != 200) && ((statusCode <= 300) || (statusCode >= 400))) {
				logger.error("httpStatus:" + httpmethod.getStatusCode() + "," + url);
                // counted once, in the catch below
                throw new IOException("httpStatus:" + httpmethod.getStatusCode());
			}

            if (isHTTPStatistics) {
                HTTPStatisticsTool.callNormalStatistics(serviceName, hostAddr);
            }
			return httpmethod.getResponseBodyAsString();
		} catch (HttpException he) {
			logger.error("HttpException", he);
			if (reportError)
				ToodouErrorTool.reportError("http", hostAddr, he, url);
            if (isHTTPStatistics) {
                HTTPStatisticsTool.callErrorStatistics(serviceName, hostAddr);
            }
			throw new RuntimeException(he);
		} catch (IOException ioe) {
			logger.error("IOException", ioe);
			if (reportError)
				ToodouErrorTool.reportError("http", hostAddr, ioe, url);
            if (isHTTPStatistics) {
                HTTPStatisticsTool.callErrorStatistics(serviceName, hostAddr);
            }
			throw new RuntimeException(ioe);
		} catch (Exception he) {
			logger.error("OtherException", he);
			if (reportError)
				ToodouErrorTool.reportError("http", hostAddr, he, url);
            if (isHTTPStatistics) {
                HTTPStatisticsTool.callErrorStatistics(serviceName, hostAddr);
            }
		} finally {
			if (httpmethod != null)
				httpmethod.releaseConnection();
		}
		return null;
	}

	/**
	 * Sets the same three headers on every request, replacing any values already set on the method
	 * under those names.
	 */
	private static void setHttpHeader(HttpMethod httpmethod) {
		httpmethod.setRequestHeader("Connection", "keep-alive");
		httpmethod
				.setRequestHeader("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.12) Gecko/2009070611 Firefox/3.0.12 (.NET CLR3.5.30729)");
		httpmethod.setRequestHeader("refere", "http://www.videohub.example/");
	}

    /**
     * Falls back to an empty host when the URI cannot be read; HTTPStatisticsTool then leaves it
     * out of the host set but still counts the call.
     */
    private static String getHostAddr(HttpMethod httpMethod) {
        String hostAddr;
        try {
            hostAddr = httpMethod.getURI().getHost();
        } catch (Exception e) {
            hostAddr = "";
        }
        return hostAddr;
    }

	public boolean isreporterror() {
		return reportError;
	}

	/**
	 * Read on each failure, so it takes effect on the next request without reinit.
	 */
	public void setreporterror(boolean isreporterror) {
		reportError = isreporterror;
	}

	/**
	 * Takes effect only after reinit rebuilds the client, as do the other pool and timeout setters
	 * below.
	 */
	public void setconnecttimeout(int millisecond) {
		connectTimeout = millisecond;
	}

	public void setsotimeout(int timeout) {
		soTimeout = timeout;
	}

	public void setmaxconnectionsperhost(int maxConnection) {
		maxConnectionsPerHost = maxConnection;
	}

	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public void setmaxtotalconnections(int maxConnection) {
		maxTotalConnections = maxConnection;
	}
}

/*
 * Serializes a ReportSummary to JSON and POSTs it to the given address through the shared
 * HTTPLongClient, logging failures instead of throwing them.
 */
package com.eltevel.utils.client;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

import com.eltevel.utils.json.JsonTool;
import com.eltevel.utils.lang.StrUtils;

/**
 * 向汇报服务器发送监控汇总 (HTTP POST, JSON)
 */
public class ReportServerClient {

	private static final Logger logger = Logger.getLogger(ReportServerClient.class);

	public static void sendReport(String reportAddr, ReportSummary summary) {
		PostMethod post = null;
		try {
			post = new PostMethod(reportAddr);
			post.setRequestEntity(new StringRequestEntity(JsonTool.writeValueAsString(summary), "application/json", "UTF-8"));
			// Only status 200 counts as success; any other status is logged but not retried.
			int status = HTTPLongClient.getHttpClient().executeMethod(post);
			if (status != 200) {
				logger.error("send report to " + reportAddr + " failed, status: " + status);
			}
		} catch (Throwable e) {
			logger.error("send report to " + reportAddr + " failed: " + StrUtils.ex2Str(e));
		} finally {
			// Releasing in finally returns the connection to the shared client even after a
			// failure.
			if (post != null) {
				post.releaseConnection();
			}
		}
	}
}

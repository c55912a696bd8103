/*
 * Holds the data sent as one JSON monitoring report, identifying the application and carrying call
 * and error statistics for memcached and HTTP.
 */
package com.eltevel.utils.client;

import java.util.ArrayList;
import java.util.List;

/**
 * 分布式监控汇报汇总, 每分钟发给汇报服务器
 */
public class ReportSummary {

	private String appName;

	private String appHostAddr;

	private String serviceName;

	private String version;

	/**
	 * Created empty and exposed only by getter, so callers fill these lists in place; they are
	 * never null.
	 */
	private List<StatisticsReport> memcachedCallReports = new ArrayList<StatisticsReport>();

	/**
	 * Same in-place filling as the call reports.
	 */
	private List<StatisticsReport> memcachedErrorReport = new ArrayList<StatisticsReport>();

	/**
	 * Unlike the memcached lists, the HTTP lists start null and are replaced whole through their
	 * setters.
	 */
	private List<StatisticsReport> httpCallReport;

	private List<StatisticsReport> httpErrorReport;

	/**
	 * appName is the only value required at construction; host, service and version stay null
	 * until set.
	 */
	public ReportSummary(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppHostAddr() {
		return appHostAddr;
	}

	public void setAppHostAddr(String appHostAddr) {
		this.appHostAddr = appHostAddr;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns the live list, not a copy, so additions are serialized with the summary.
	 */
	public List<StatisticsReport> getMemcachedCallReports() {
		return memcachedCallReports;
	}

	public List<StatisticsReport> getMemcachedErrorReport() {
		return memcachedErrorReport;
	}

	public List<StatisticsReport> getHttpCallReport() {
		return httpCallReport;
	}

	public void setHttpCallReport(List<StatisticsReport> httpCallReport) {
		this.httpCallReport = httpCallReport;
	}

	public List<StatisticsReport> getHttpErrorReport() {
		return httpErrorReport;
	}

	public void setHttpErrorReport(List<StatisticsReport> httpErrorReport) {
		this.httpErrorReport = httpErrorReport;
	}
}

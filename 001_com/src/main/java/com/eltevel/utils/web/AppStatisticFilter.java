/*
 * Servlet filter that reads each request's "app" parameter and asks an AppStatisticMonitor whether
 * that app should be blocked; if so, it answers 403 Forbidden instead of passing the request on.
 * The monitor is built once in init from the filter's init parameters and dropped in destroy, so
 * init must run before doFilter.
 */
package com.eltevel.utils.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 对某些外部接口进行访问性能监控和限制
 * 
 */
public class AppStatisticFilter implements Filter {
	private static final Logger logger = Logger.getLogger(AppStatisticFilter.class);
	private AppStatisticMonitor appStatistic;
	private static final String DEDAULT_APPNAME = "null";

	public void destroy() {
		appStatistic = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String appName = request.getParameter("app");
		// Blank or missing app names are all reported to the monitor under the single name "null".
		if (appStatistic.check(StringUtils.isBlank(appName) ? DEDAULT_APPNAME : appName)) {
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig config) throws ServletException {
		if (config == null) {
			logger.error("AppStatisticFilter config is null, filter init  fail.");
		} else {
			// A missing or non-numeric threshold makes Integer.valueOf throw
			// NumberFormatException, so init fails.
			int threshold = Integer.valueOf(config.getInitParameter("threshold"));
			String monitorMailList = config.getInitParameter("monitorMailList");
			String mailService = config.getInitParameter("mailService");

			appStatistic = new AppStatisticMonitor(threshold, monitorMailList, mailService);
		}
	}

}

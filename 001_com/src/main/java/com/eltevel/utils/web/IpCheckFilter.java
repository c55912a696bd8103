/*
 * Servlet filter that answers 503 and stops the chain when IpCheckUtil refuses a request.
 * Otherwise the request goes on. init reads two pairs of period and maximum count. Any parameter
 * that is blank or not numeric takes an IpCheckUtil default and an error is logged. The checker is
 * built once from these values.
 */
package com.eltevel.utils.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class IpCheckFilter implements Filter {
	
	private static Logger log = Logger.getLogger(IpCheckFilter.class);
	private IpCheckUtil ipCheck;
	
	/**
	 * Periods are in seconds. The High pair gives a second window, with its own period and
	 * maximum, to IpCheckUtil.
	 */
	private Integer checkPeriod = 0;//以秒为单位的允许时间段
	private Integer checkPeriodHigh = 0;//以秒为单位的允许时间段
	private Integer maxNumPerTime = 0;//时间段checkPeriod之内允许的最大次数
	private Integer maxNumPerTimeHigh = 0;//时间段checkPeriodHigh之内允许的最大次数
	
	public void destroy() {
		this.ipCheck = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// The casts assume HTTP requests and responses.
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		if (!this.ipCheck.check(req)) {
			// No-cache headers are set so that browsers and proxies do not keep the 503 and serve
			// it for later requests.
			setNoCacheHeader(resp);
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			// The method returns without calling the chain, so no later filter or servlet sees the
			// refused request.
			return;
		}

		chain.doFilter(req, resp);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		
		if(config == null){
			log.error("unable to init filter as filter config is null");
			return;
		}

		String strCp = config.getInitParameter("checkPeriod");
		String strCp2 = config.getInitParameter("checkPeriodHigh");
		String strm = config.getInitParameter("maxNumPerTime");
		String strm2 = config.getInitParameter("maxNumPerTimeHigh");
		
		if(StringUtils.isBlank(strCp) || !NumberUtils.isNumber(strCp)){
			this.checkPeriod = IpCheckUtil.DEFAULT_CHECK_PERIOD;
			log.error("init parameter 'checkPeriod' is incorrect");
		} else{
			this.checkPeriod = NumberUtils.createInteger(strCp);
		}
		if(StringUtils.isBlank(strCp2) || !NumberUtils.isNumber(strCp2)){
			this.checkPeriodHigh = IpCheckUtil.DEFAULT_CHECK_PERIOD_HIGH;
			log.error("init parameter 'checkPeriodHigh' is incorrect");
		} else{
			this.checkPeriodHigh = NumberUtils.createInteger(strCp2);
		}
		if(StringUtils.isBlank(strm) || !NumberUtils.isNumber(strm)){
			this.maxNumPerTime = IpCheckUtil.DEFAULT_MAX_NUM_PER_TIME;
			log.error("init parameter 'maxNumPerTime' is incorrect");
		} else{
			this.maxNumPerTime = NumberUtils.createInteger(strm);
		}
		if(StringUtils.isBlank(strm2) || !NumberUtils.isNumber(strm2)){
			this.maxNumPerTimeHigh = IpCheckUtil.DEFAULT_MAX_NUM_PER_TIME_HIGH;
			log.error("init parameter 'maxNumPerTimeHigh' is incorrect");
		} else{
			this.maxNumPerTimeHigh = NumberUtils.createInteger(strm2);
		}
		
		
		// The argument order is period, max, high period, high max.
		this.ipCheck = new IpCheckUtil(this.checkPeriod, this.maxNumPerTime, this.checkPeriodHigh, this.maxNumPerTimeHigh);
	}
	private void setNoCacheHeader(HttpServletResponse response) {
		response.setHeader("Pragma", "No-Cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setDateHeader("Expires", 0);
	}
}

/*
 * Times each request passing through the filter chain with a JAMon monitor labelled by request
 * URI, then logs the URI, the query string and the monitor's summary. Non-HTTP requests use one
 * fixed label for both URI and query.
 */
package com.eltevel.utils.web;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Servlet Filter that times each request with JAMon and logs the result
 *
 */
public class MonitorFilter extends HttpServlet implements Filter {

	private Logger logger = Logger.getLogger(MonitorFilter.class);
	
    private FilterConfig filterConfig;

    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }
    
    public void doFilter(ServletRequest request, ServletResponse response,  
            FilterChain chain) throws IOException, ServletException {  
        String uri = getURI(request);  
        String query = getQuery(request);  
        //获取Monitor实例  
        Monitor mon = MonitorFactory.start(uri );  
        try {  
            //执行请求  
            chain.doFilter(request, response);  
  
        } finally {  
            //停止Monitor函数调用，以计算计时统计信息。  
            mon.stop();  
        }  
        // The query is null when the request has none.
        logger.info("URI:" + uri +"|" + "Query:" + query);  
        logger.info("Cost:" + mon.toString());  
    }  
  
     protected String getQuery(ServletRequest request) {  
        if(request instanceof HttpServletRequest) {  
            return ((HttpServletRequest)request).getQueryString();  
        }  
        else {  
            return "Not an HttpServletRequest";  
        }  
    }  
  
   protected String getURI(ServletRequest request) {  
        if(request instanceof HttpServletRequest) {  
            return ((HttpServletRequest)request).getRequestURI();  
        }  
        else {  
            return "Not an HttpServletRequest";  
        }  
    }  

  
    public void destroy() {
        filterConfig = null;
    }
}

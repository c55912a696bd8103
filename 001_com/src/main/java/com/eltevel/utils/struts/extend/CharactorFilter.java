/*
 * Servlet filter that picks the character encoding per request: AJAX form posts, marked by the
 * X-Requested-With header and a URL-encoded content type, get UTF-8, and every other request gets
 * GBK. The encoding must be set before parameters are first read, so this runs before passing the
 * request down the chain.
 */
package com.eltevel.utils.struts.extend;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CharactorFilter implements Filter {

	private static final Logger logger = Logger.getLogger(CharactorFilter.class);

	@Override
	public void destroy() {
		
		
		
	}

	//避免乱码
	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest r = (HttpServletRequest) req;
		try {
			String cType = r.getContentType();
			String xRequestedWithHeader = r.getHeader("x-requested-with");
			//1.如果是ajax的post
			if(xRequestedWithHeader != null 
					&& "XMLHttpRequest".equals(xRequestedWithHeader)
					&& cType != null
					&& cType.startsWith("application/x-www-form-urlencoded")
				) {
				//启用UTF-8编码
				logger.info("This's ajax post.set encode is UTF-8.");
				r.setCharacterEncoding("UTF-8");
				res.setCharacterEncoding("UTF-8");
				// Reading the parameter map here makes the parameters parse while UTF-8 is in
				// effect.
				r.getParameterMap();
			}
			else {
				r.setCharacterEncoding("GBK");
				res.setCharacterEncoding("GBK");
			}
		} finally {
			// In finally, so the request continues down the chain even if setting the encoding
			// throws.
			chain.doFilter(r, res);
		}
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
		
	}

}

/*
 * Defines one request-handling step that works directly on the servlet request and response.
 */
package com.eltevel.utils.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 抽象 页面处理
 */
public interface PageAction {

	void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception;

}

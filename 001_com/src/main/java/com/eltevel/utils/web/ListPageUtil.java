/*
 * Renders a pager like "3/5" plus previous and next links made by appending the page number to
 * urlPrefix; at either end a link targets the current page.
 */
package com.eltevel.utils.web;

public class ListPageUtil {

	public static String genSimpleListPageBarHtml(ListPage listPage, String urlPrefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(listPage.getThisPageNumber());
		sb.append("/").append(listPage.getLastPageNumber());
		sb.append("<a href=\"" + urlPrefix + listPage.getPreviousPageNumber() + "\">");
		sb.append("上一页</a>");
		sb.append(" <a href=\"" + urlPrefix + listPage.getNextPageNumber() + "\">");
		sb.append("下一页</a>");
		return sb.toString();
	}
}

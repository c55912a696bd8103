/*
 * Sends an email by POSTing form-style parameters to a mail HTTP service and returns the service's
 * reply as text. sendHtmlEmail and sendTxtEmail set cc to null and fix the HTML flag, then call
 * sendEmail. sendEmail builds the body with buildParam and passes it to send for the HTTP
 * exchange. Only the subject and message are percent-encoded, in GBK; from, to, cc and app go in
 * as given.
 */
package com.eltevel.utils.lang;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class EmailUtil {
	private static String send(String server_url,String content)throws Exception{
		// The parameters travel in the body, so the URL only gains a trailing question mark.
		URL url = new URL(server_url + "?");
		JavaUtil.debugPrint(server_url) ;
		JavaUtil.debugPrint(content) ;
       HttpURLConnection conn = (HttpURLConnection)url.openConnection();
       conn.setDoOutput(true);
       conn.setRequestMethod("POST");
       OutputStream os = conn.getOutputStream();
       // The body bytes use the platform default charset, but the percent-encoded parts are plain
       // ASCII already.
       os.write(content.getBytes());
       os.close();
       conn.connect();
       InputStream io = conn.getInputStream();
       StringBuffer re = new StringBuffer();
       int b ;
       // Each byte becomes one char, so the reply is not decoded with any charset.
       while ((b = io.read()) != -1) {
           re.append((char) b);
       }
       io.close();
       return re.toString();
	}
	public static String sendHtmlEmail(String to,String from ,
	           String subject,
	           String htmlConent,String app,
	           String server_url)throws Exception{
		return sendEmail(to,null,from,subject,htmlConent,app,server_url,true);
	}
	public static String sendTxtEmail(String to,String from ,
	           String subject,
	           String textConent,String app,
	           String server_url)throws Exception{
		return sendEmail(to,null,from,subject,textConent,app,server_url,false);
	}
	public static String sendEmail(String to,String cc,String from ,
	           String subject,
	           String msg,String app,
	           String server_url,boolean isHtml)throws Exception{
		return send(server_url,buildParam(to,cc,from,subject,msg,app,isHtml));
	}
	private static String buildParam(String to,String cc,String from ,
	           String subject,
	           String msg,String app,
	           boolean isHtml)throws UnsupportedEncodingException{
		String textmsg = URLEncoder.encode(msg,"GBK");
		// cc is added only when it is not blank. The message goes under htmlMsg or textMsg, and
		// HTML mail also gets mailType=1.
		String send="from="+from+
	          "&to="+to+(StringUtils.isBlank(cc)?"":("&cc="+cc))+
	          "&subject="+URLEncoder.encode(subject,"GBK")+
	          (isHtml?"&htmlMsg=":"&textMsg=")+textmsg+
	          (isHtml?"&mailType=1":"")+
	          "&app="+app+"";
		return send;
	}
	private static String buildParams()throws UnsupportedEncodingException{
		StringBuilder sb = new StringBuilder() ;
		sb.append("from=noreply@mail.example") ;
		sb.append("&to=user@mail.example") ;
		sb.append("&subject=ok") ;
		sb.append("&htmlMsg=<html><body><div><a href=\"http://www.portal.example/\" target=\"_blank\"><img src=\"http://image.portal.example/styles/email/logo.gif\" alt=\"示例网\" border=\"0\" /></a></div></body></html>") ;
		sb.append("&textMsg=").append(URLEncoder.encode("abcd我是a&示例", "GBK")) ;
		sb.append("&charset=GBK") ;
		sb.append("&mailType=0") ;
		sb.append("&app=1") ;
		return sb.toString() ;
	}
}

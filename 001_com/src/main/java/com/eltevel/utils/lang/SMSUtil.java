/*
 * Sends an SMS through an HTTP GET carrying the phone number and the content. It picks the test or
 * production gateway from TudouUtil.isTestEnv, read once when the class loads.
 */
package com.eltevel.utils.lang;

import java.io.IOException;

public class SMSUtil {

	private static boolean isTestEnv = false;


	public static String sendSms(String phonenum, String content)
			throws IOException {
		JavaUtil.debugPrint("isTestEnv:" + isTestEnv);
		String result = "";
		HttpClient hc = new HttpClient();

		if (isTestEnv) {
			hc.setUrl(testEnvSmsUrl);
		} else {
			hc.setUrl(wwwSmsUrl);
		}
		hc.Param.put("phone", phonenum);
		hc.Param.put("con", content);
		result = hc.get();
		return result;
	}

	static {
		// Static initialization runs in text order: isTestEnv is set here, and then the two URL
		// fields below get their values.
		isTestEnv = TudouUtil.isTestEnv();
	}
	
	
	
	/**
	 * Production gateway, used whenever isTestEnv is false.
	 */
	private static String wwwSmsUrl = "http://sms-gateway.intranet.example:9080/sms_send.jsp";
	private static String testEnvSmsUrl = "http://10.5.22.144:7080/sms_send.jsp";



}

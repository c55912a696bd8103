/*
 * Asks a login service whether a user id is online. The service is reached over HTTP, and the
 * endpoint is chosen at class load time by TudouUtil.isTestEnv.
 */
package com.eltevel.utils.lang;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOnlineUtil
{
	private static final Logger	logger		= Logger.getLogger(UserOnlineUtil.class);
	private static String		isOnlineUrl	= "http://login.intranet.example/isonline.do";

	static
	{
		init();
	}

	/**
	 * Runs from the static block, so the URL is chosen before the first isOnline call.
	 */
	static void init()
	{
		if (TudouUtil.isTestEnv())
		{
			isOnlineUrl = "http://reg.corp.example:8085/passport/isonline.do";
		}
	}

	public static boolean isOnline(int uid) throws IOException, JSONException
	{
		try
		{
			HttpClient hc = new HttpClient();
			hc.setUrl(isOnlineUrl + "?id=" + uid);
			// 2000 is the timeout argument passed to the HTTP client.
			String json = hc.get(2000);
			JSONObject jo = new JSONObject(json);
			// Only a "res" value of exactly "1" means online. A missing key throws, and that is
			// caught below.
			boolean result = jo.getString("res").equals("1");
			return result;
		}
		catch (Exception e)
		{
			// Any failure, including network or JSON errors, is logged and reported as offline.
			logger.error("", e);
		}
		return false;
	}
}

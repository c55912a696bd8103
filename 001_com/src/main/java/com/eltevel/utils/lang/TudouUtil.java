/*
 * Network and environment helpers. The test-environment flag is fixed once when the class loads,
 * from init.
 */
package com.eltevel.utils.lang;

import javax.servlet.http.HttpServletRequest;

public class TudouUtil
{
	public static boolean isFromOutWeb(HttpServletRequest request)
	{
		// Only requests that carry a client_ip header are candidates for being external. For
		// those, a host header is required.
		String client_ip = request.getHeader("client_ip");
		if (client_ip != null)
		{
			String host = request.getHeader("host");
			// indexOf returns -1 when the suffix is missing and 0 when the host starts with it,
			// and both count as external.
			return host.indexOf(".intranet.example") <= 0; // 外网
		}
		else
		{
			return false; // 内网
		}
	}

	public static boolean isTestEnv()
	{
		return isTestEnv;
	}

	public static boolean init()
	{
		// Always false, so isTestEnv is false and every caller uses its production branch.
		return false;
	}

	private static boolean	isTestEnv = false;

	static
	{
		isTestEnv = init();
	}
}

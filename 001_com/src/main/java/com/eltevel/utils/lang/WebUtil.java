/*
 * Returns the directory that contains the deployed web application, for example /srv/webapps/app
 * gives /srv/webapps.
 */
package com.eltevel.utils.lang;

import java.io.File;

import javax.servlet.ServletContext;

public class WebUtil {
	public static String getWebAppsPath(ServletContext servletContext) {
		String webAppsPath = servletContext.getRealPath("");

		File fwebAppsPath = new File(webAppsPath);

		return fwebAppsPath.getParent();
	}

}

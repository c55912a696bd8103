/*
 * Loads jdbc.properties from a given directory once, at construction. Both methods pass those
 * properties and a caller's key prefix to AppGlobalUtil to build a DataSource.
 */
package com.eltevel.utils.lang;

import java.io.FileInputStream;
import java.util.Properties;

public class JDBCConfig {

	private Properties jdbcProp = new Properties() ;

	public JDBCConfig (String conf_path) throws java.io.IOException {
		String filename = conf_path + "/jdbc.properties" ;
		
		// Replaces the field initializer's instance. The file is read at once, so a missing file
		// makes the constructor throw.
		jdbcProp = new Properties() ;
		FileInputStream fis = new FileInputStream(filename) ;
		jdbcProp.load(fis) ;
		fis.close() ;
	}

	/**
	 * 根据properties创建DBSource
	 *
	 * @param prefix
	 * @throws java.beans.PropertyVetoException
	 */
	public javax.sql.DataSource getDataSource(String prefix) throws java.beans.PropertyVetoException {
		return AppGlobalUtil.createDBSource(jdbcProp, prefix) ;
	}

	public javax.sql.DataSource createApacheDBSource(String prefix) throws java.beans.PropertyVetoException {
		return AppGlobalUtil.createApacheDBSource(jdbcProp, prefix) ;
	}
	
}

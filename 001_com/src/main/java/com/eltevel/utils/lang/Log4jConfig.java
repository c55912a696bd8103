/*
 * Builds log4j 1.x settings as properties and hands them to PropertyConfigurator or
 * DOMConfigurator. An instance gathers appenders into prop through the add methods, each under its
 * own name R0, R1 and so on. Nothing takes effect until doConfig is called, and each call
 * reconfigures log4j from the accumulated set. The static helpers either build a one-appender
 * setup or load a configuration file and replace ${key} placeholders with caller-supplied values
 * before configuring.
 */
package com.eltevel.utils.lang;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jConfig {
	/**
	 * log4j conversion patterns: %d date, %l caller location, %F:%L file and line, %p level, %t
	 * thread, %c logger name, %m message, %n line separator.
	 */
	public static String DETAIL_PATTERN    = "%d{yyyy-M-d HH:mm:ss} %l %p %t %c - %m%n" ;
	public static String COMMON_PATTERN    = "%d{HH:mm:ss} (%F:%L) %p %t %m%n" ;
	public static String SIMPLE_TIME_PATTERN = "%d{yyyy-M-d HH:mm:ss} %m%n" ;
	public static String BLANK_PATTERN     = "%m%n" ;
	
	public static String LEVEL_INFO			= "INFO" ;
	public static String LEVEL_DEBUG		= "DEBUG" ;
	public static String LEVEL_FATAL		= "FATAL" ;
	public static String LEVEL_WARN			= "WARN" ;
	public static String LEVEL_ALL			= "" ;
	
	Properties prop = new Properties() ;
	/**
	 * Suffix for the next appender name; each add method uses it and then increments it, so names
	 * do not repeat within one instance.
	 */
	int index = 0 ;
	
	public void printConfig(){
		prop.list(System.out) ;
	}
	
	public static void LogAlltoConsole(String level){
		Log4jConfig cfg = new Log4jConfig() ;
		cfg.addConsoleAppenderConfig("", level, COMMON_PATTERN) ;
		cfg.doConfig() ;
	}
	
	public static void LogAlltoConsole(){
		Log4jConfig cfg = new Log4jConfig() ;
		cfg.addConsoleAppenderConfig("", LEVEL_INFO, COMMON_PATTERN) ;
		cfg.doConfig() ;
	}
	
	public static void LogAlltoFile(String logFile){
		Log4jConfig cfg = new Log4jConfig() ;
		cfg.addFileConfig("", LEVEL_INFO, logFile, COMMON_PATTERN) ;
		cfg.doConfig() ;
	}
	
	public void doConfig(){
		PropertyConfigurator.configure(prop) ;
	}
	
	public void addDailyRollingFileConfig(String appenderClass, String level, String filename, String pattern){
		//appenderClass = logger name, or "" for root
		//level = INFO or fatal.debug
		String layoutName = "R"+index ;
		// An empty name targets the root logger, whose value collects appenders. The first call
		// stores "INFO,R0" and a later one appends to give "INFO,R0,R1", so the level from the
		// first call is the one kept.
		if(appenderClass.length() == 0){
			String rootValue = (String)prop.get("log4j.rootLogger") ;
			if(rootValue == null){
				prop.put("log4j.rootLogger", level+","+layoutName) ;
			}else{
				prop.put("log4j.rootLogger", rootValue+","+layoutName) ;
			}
		}else{
			// A named logger gets its level and this one appender; a second call for the same name
			// overwrites the earlier entry.
			prop.put("log4j.logger."+appenderClass, level+","+layoutName) ;
		}
		prop.put("log4j.appender."+layoutName, "org.apache.log4j.DailyRollingFileAppender") ;
		prop.put("log4j.appender."+layoutName+".File", filename) ;
		prop.put("log4j.appender."+layoutName+".layout", "org.apache.log4j.PatternLayout") ;
		prop.put("log4j.appender."+layoutName+".layout.ConversionPattern", pattern) ;
		this.index ++ ;
	}
	
	public void addFileConfig(String appenderClass, String level, String filename, String pattern){
		//appenderClass = logger name, or "" for root
		//level = INFO or fatal.debug
		String layoutName = "R" + index ;
		if(appenderClass.length() == 0){
			String rootValue = (String)prop.get("log4j.rootLogger") ;
			if(rootValue == null){
				prop.put("log4j.rootLogger", level+","+layoutName) ;
			}else{
				prop.put("log4j.rootLogger", rootValue+","+layoutName) ;
			}
		}else{
			prop.put("log4j.logger."+appenderClass, level+","+layoutName) ;
		}
		// Same keys as the daily rolling variant, but with a plain FileAppender.
		prop.put("log4j.appender."+layoutName, "org.apache.log4j.FileAppender") ;
		prop.put("log4j.appender."+layoutName+".File", filename) ;
		prop.put("log4j.appender."+layoutName+".layout", "org.apache.log4j.PatternLayout") ;
		prop.put("log4j.appender."+layoutName+".layout.ConversionPattern", pattern) ;
		this.index ++ ;
	}
	
	public void addConsoleAppenderConfig(String appenderClass, String level, String pattern){
		//appenderClass = logger name, or "" for root
		//level = INFO or fatal.debug
		String layoutName = "R" + index ;
		if(appenderClass.length() == 0){
			String rootValue = (String)prop.get("log4j.rootLogger") ;
			if(rootValue == null){
				prop.put("log4j.rootLogger", level+","+layoutName) ;
			}else{
				prop.put("log4j.rootLogger", rootValue+","+layoutName) ;
			}
		}else{
			prop.put("log4j.logger."+appenderClass, level+","+layoutName) ;
		}
		// No File key, as console output needs no target file.
		prop.put("log4j.appender."+layoutName, "org.apache.log4j.ConsoleAppender") ;
		prop.put("log4j.appender."+layoutName+".layout", "org.apache.log4j.PatternLayout") ;
		prop.put("log4j.appender."+layoutName+".layout.ConversionPattern", pattern) ;
		this.index ++ ;
	}

	/**
	 * 打开配置文件流，并进行过滤
	 *
	 * @param filter  :过滤内容的特征
	 * @param configfile :配置文件内容
	 */
	public static InputStream openConfigFilterStream(Properties filter, String configfile, String encoding) throws IOException {
		HashMap hashMap = new HashMap();
		Enumeration enumKey = filter.keys();
		while (enumKey.hasMoreElements()) {
			String key = (String) enumKey.nextElement();
			// Placeholders are matched in ${key} form, so the filter key logpath replaces the text
			// ${logpath}.
			hashMap.put("${" + key + "}", filter.getProperty(key));
		}
		ByteArrayOutputStream destStream = new ByteArrayOutputStream();
		FileInputStream fs = new FileInputStream(configfile);
		InputStreamReader reader = new InputStreamReader(fs, encoding);
		BufferedReader br = new BufferedReader(reader);
		while (true) {
			String line = br.readLine();
			if (line == null) {
				break;
			}
			line = StringUtil.replaceAll(line, hashMap);

			// Each line is re-encoded in the same charset and ended with CRLF, and the whole
			// filtered file is held in memory.
			destStream.write(line.getBytes(encoding));
			destStream.write("\r\n".getBytes(encoding));
		}
		br.close();
		reader.close();
		fs.close();
		return new ByteArrayInputStream(destStream.toByteArray());
	}

	public static void doXmlConfig(String filename, Properties params) throws java.io.IOException {
		// The XML file is read as GBK regardless of the platform charset.
		InputStream is = openConfigFilterStream(params,  filename, "GBK") ;
		DOMConfigurator domc = new DOMConfigurator() ;
		domc.doConfigure(is, LogManager.getLoggerRepository()) ;
	}

	/**
	 * 执行参数配置
	 *
	 * @param configFile log4j配置文件
	 * @param params :参数配置文件
	 *
	 * @throws IOException
	 */
	public static void doConfig(String configFile, Properties params) throws java.io.IOException{
		HashMap hashMap = new HashMap();
		Enumeration enumKey = params.keys();
		while (enumKey.hasMoreElements()) {
			String key = (String) enumKey.nextElement();
			hashMap.put("${" + key + "}", params.getProperty(key));
		}
		// Unlike openConfigFilterStream, substitution runs on each property value after loading,
		// so keys are left untouched.
		Properties proper = PropertyUtil.loadFromFile(configFile);
		Properties temp = new Properties();
		for (Iterator iterator = proper.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String value = proper.getProperty(key);
			value = StringUtil.replaceAll(value, hashMap);
			temp.put(key, value);
		}
		PropertyConfigurator.configure(temp);
	}

	public static void initLog4j(String proFilePath,String logpath){
		File file=new File( proFilePath);
		// A missing file is reported on stderr and log4j is left as it was.
		if(!file.exists()){
			System.err.println(proFilePath+" File Not Exist. ");
			return;
		}
		JavaUtil.debugPrint("init log4j ... "+proFilePath);
		FileInputStream is;
		try {
			is = new FileInputStream(file);
		     Properties proper=new Properties();
		     proper.load(is);

		     Enumeration en = proper.keys();
		     Properties prop=new Properties();
		     while (en.hasMoreElements()) {
		         String strKey = (String) en.nextElement();
		         String value = proper.getProperty(strKey);
		         // Only the literal ${logpath} is replaced; other placeholders stay in the values
		         // as written.
		         value = value.replace("${logpath}", logpath);
		         prop.put(strKey, value);
		     }

		     is.close();
		     PropertyConfigurator.configure(prop);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}

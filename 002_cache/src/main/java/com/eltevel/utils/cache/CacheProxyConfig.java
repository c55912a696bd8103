/*
 * Reads a cache configuration XML document into a cache-center URL, poll interval and mode, plus
 * per-name local cache settings and remote cache settings grouped by server group. The three
 * loadFromXml overloads all end in the Document version. It walks the root's CacheCenter,
 * LocalCache and RemoteCache children in that order and fills the shared maps through
 * addLocalCache and addMemCache. The fields and maps are package-visible and are read directly by
 * other classes in the package, such as the clear-cache thread, so loading must finish before they
 * are used.
 */
package com.eltevel.utils.cache;

import com.eltevel.utils.lang.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CacheProxyConfig {
	private static Logger logger = Logger.getLogger(CacheProxyConfig.class); 
	String cacheCenterUrl;
	/**
	 * Seconds between cache-center polls; the clear-cache thread sleeps this long and looks back
	 * twice this span on its first query.
	 */
	int cacheCenterConnectSpeed;
	/**
	 * Stays at the NONE constant until a document is loaded; any Type text other than Local or All
	 * also maps back to NONE.
	 */
	int cacheCenterType = CacheConstants.CACHE_CENTER_TYPE_NONE;
	/**
	 * Settings for one in-process cache: a size limit, an eternal flag, expiry and idle times in
	 * seconds, and the IsNotCache flag.
	 */
	public static class LocalChacheConfig{
		int maxElementsInMemory;
		boolean eternal;
		long expireSecond ;
		long timeToIdleSeconds; 
		boolean isNotCache;
		public boolean isNotCache() {
			return isNotCache;
		}

		public void setNotCache(boolean isNotCache) {
			this.isNotCache = isNotCache;
		}

		public boolean isEternal() {
			return eternal;
		}

		public void setEternal(boolean eternal) {
			this.eternal = eternal;
		}
		public int getMaxElementsInMemory() {
			return maxElementsInMemory;
		}
		public void setMaxElementsInMemory(int maxElementsInMemory) {
			this.maxElementsInMemory = maxElementsInMemory;
		}
		public long getTimeToIdleSeconds() {
			return timeToIdleSeconds;
		}
		public void setTimeToIdleSeconds(long timeToIdleSeconds) {
			this.timeToIdleSeconds = timeToIdleSeconds;
		}
		public long getExpireSecond() {
			return expireSecond;
		}
		public void setExpireSecond(long expireSecond) {
			this.expireSecond = expireSecond;
		}		
	}
	/**
	 * Settings for one remote cache name: expiry in seconds, the IsNotCache flag and the IsUseJson
	 * flag.
	 */
	public static class RemoteChacheConfig{
		int expireSec;
		boolean isNotCache;
		boolean isUseJSon;

		public int getExpireSec() {
			return expireSec;
		}
		public void setExpireSec(int expireSec) {
			this.expireSec = expireSec;
		}
		public boolean isNotCache() {
			return isNotCache;
		}
		public void setNotCache(boolean isNotCache) {
			this.isNotCache = isNotCache;
		}
		public boolean isUseJSon() {
			return isUseJSon;
		}
		public void setUseJSon(boolean isUseJSon) {
			this.isUseJSon = isUseJSon;
		}
	}
	/**
	 * Local cache settings keyed by cache name; the TreeMap keeps names sorted, and a repeated
	 * name replaces the earlier entry.
	 */
	TreeMap<String,LocalChacheConfig> localCaches=new TreeMap<String, LocalChacheConfig>();
	/**
	 * Remote settings keyed first by server group and then by cache name; the inner map is created
	 * the first time a group is used.
	 */
	HashMap<String,HashMap<String,RemoteChacheConfig>> remoteCaches=new HashMap<String, HashMap<String,RemoteChacheConfig>>();
	public void loadFromXml(InputStream ins) throws ParserConfigurationException, SAXException, IOException{
		Document doc=XmlUtil.loadXml(ins);
		loadFromXml(doc);
	}
	public void loadFromXml(String filepath) throws ParserConfigurationException, SAXException, IOException{
		logger.info("filepath:"+filepath);
		Document doc=XmlUtil.loadXml(filepath);
		loadFromXml(doc);
	}
	/**
	 * Nothing is rolled back, so a NumberFormatException from any numeric text leaves the fields
	 * and entries set by earlier steps in place. Loading a second document merges its caches into
	 * the existing maps.
	 */
	public void loadFromXml(Document doc) throws ParserConfigurationException, SAXException, IOException{
		Node cacheCenter= XmlUtil.getChildNodeByName(doc.getDocumentElement(),"CacheCenter");
		Node urlNd= XmlUtil.getChildNodeByName(cacheCenter,"Url");
		Node connectSpeedNd= XmlUtil.getChildNodeByName(cacheCenter,"ConnectSpeed");	
		Node typeNd= XmlUtil.getChildNodeByName(cacheCenter,"Type");
		
		cacheCenterUrl=XmlUtil.getNodeValue(urlNd);
		String strConnectSpeed=XmlUtil.getNodeValue(connectSpeedNd);
		// ConnectSpeed must be plain integer text; for example, "30 " with a trailing space fails
		// to parse here.
		cacheCenterConnectSpeed=Integer.parseInt(strConnectSpeed);
		
		
		String strType=XmlUtil.getNodeValue(typeNd);
		logger.info("strType:"+strType);
		// The match is case-sensitive, so "local" falls through to NONE.
		if (strType.equals("Local")){
			cacheCenterType=CacheConstants.CACHE_CENTER_TYPE_LOCAL;
		}else if (strType.equals("All")){
			cacheCenterType=CacheConstants.CACHE_CENTER_TYPE_ALL;
		}else{
			cacheCenterType=CacheConstants.CACHE_CENTER_TYPE_NONE;
		}
						
		Node localCache= XmlUtil.getChildNodeByName(doc.getDocumentElement(),"LocalCache");
		// This local variable hides the localCaches field. Only element children named Cache are
		// processed, so whitespace text and comments between them are skipped.
		NodeList localCaches=localCache.getChildNodes();
		int len=localCaches.getLength();
		for(int i=0;i<len;i++){
			Node nd= localCaches.item(i);
			if (!nd.getNodeName().equals("Cache")) continue;
			Node nameNd= XmlUtil.getChildNodeByName(nd,"Name");
			String strName=XmlUtil.getNodeValue(nameNd);
			
			Node maxElementsInMemoryNd= XmlUtil.getChildNodeByName(nd,"MaxElementsInMemory");
			String strMaxElementsInMemory=XmlUtil.getNodeValue(maxElementsInMemoryNd);
						
			Node eternalNd= XmlUtil.getChildNodeByName(nd,"Eternal");
			String strEternal=XmlUtil.getNodeValue(eternalNd);
			
			Node expireSecondNd= XmlUtil.getChildNodeByName(nd,"ExpireSecond");
			String strExpireSecond=XmlUtil.getNodeValue(expireSecondNd);
			
			Node timeToIdleSecondsNd= XmlUtil.getChildNodeByName(nd,"TimeToIdleSeconds");
			String strTimeToIdleSeconds=XmlUtil.getNodeValue(timeToIdleSecondsNd);
			Node isNotCacheNd=XmlUtil.getChildNodeByName(nd,"IsNotCache");
			// IsNotCache is optional and defaults to false; only the text true, in any case, turns
			// it on.
			boolean isNotCache=false;
			if (isNotCacheNd!=null){
				String strIsNotCache=XmlUtil.getNodeValue(isNotCacheNd);
				if (strIsNotCache.equalsIgnoreCase("true")) isNotCache=true;
			}
			LocalChacheConfig config=new LocalChacheConfig();
			// Eternal is compared ignoring case, so any other text yields false rather than an
			// error, while the three numeric settings below must parse.
			config.setEternal("true".equalsIgnoreCase(strEternal));
			config.setExpireSecond(Long.parseLong(strExpireSecond));
			config.setMaxElementsInMemory(Integer.parseInt(strMaxElementsInMemory));
			config.setTimeToIdleSeconds(Long.parseLong(strTimeToIdleSeconds));			
			config.setNotCache(isNotCache);
			addLocalCache(strName, config);
		}
		Node remoteCache= XmlUtil.getChildNodeByName(doc.getDocumentElement(),"RemoteCache");
		NodeList remoteCaches=remoteCache.getChildNodes();
		len=remoteCaches.getLength();
		for(int i=0;i<len;i++){
			Node nd= remoteCaches.item(i);
			if (!nd.getNodeName().equals("Cache")) continue;
			Node nameNd= XmlUtil.getChildNodeByName(nd,"Name");
			String strName=XmlUtil.getNodeValue(nameNd);
			
			Node serverGroupNd= XmlUtil.getChildNodeByName(nd,"ServerGroup");
			String strServerGroup=XmlUtil.getNodeValue(serverGroupNd);
						
			Node expireSecondNd= XmlUtil.getChildNodeByName(nd,"ExpireSecond");
			String strExpireSecond=XmlUtil.getNodeValue(expireSecondNd);
			Node isNotCacheNd=XmlUtil.getChildNodeByName(nd,"IsNotCache");
			boolean isNotCache=false;
			if (isNotCacheNd!=null){
				String strIsNotCache=XmlUtil.getNodeValue(isNotCacheNd);
				if(strIsNotCache.equalsIgnoreCase("true")) isNotCache=true;
			}
			
			Node isUseJsonNd=XmlUtil.getChildNodeByName(nd,"IsUseJson");
			// IsUseJson is optional and defaults to true; when it is present, only text equal to
			// true in any case keeps it true, so "yes" turns it off.
			boolean isUseJson=true;
			if (isUseJsonNd!=null){
				String strIsUseJsonNd=XmlUtil.getNodeValue(isUseJsonNd);
				if(strIsUseJsonNd.equalsIgnoreCase("true")) isUseJson=true;
				else isUseJson=false;
			}
			
			// ExpireSecond is parsed as an int here, unlike the long used for local caches.
			addMemCache(strServerGroup, strName, Integer.parseInt(strExpireSecond),isNotCache,isUseJson);
		}		
	}
	/**
	 * Can also be called directly to register a cache without XML; it replaces any config already
	 * stored under that name.
	 */
	public void addLocalCache(String name,LocalChacheConfig cacheConfig){
		localCaches.put(name, cacheConfig);
	}
	/**
	 * Builds a new RemoteChacheConfig on each call, so a second call with the same group and name
	 * overwrites the first.
	 */
	public void addMemCache(String srvGroup,String name,int expireSec,boolean isNotCache,boolean isUseJSon){		
		HashMap<String, RemoteChacheConfig> configMap=this.remoteCaches.get(srvGroup);
		if (configMap==null){			
			configMap=new HashMap<String, RemoteChacheConfig>();
			this.remoteCaches.put(srvGroup, configMap);			
		}
		RemoteChacheConfig config=new RemoteChacheConfig();
		config.setExpireSec(expireSec);
		config.setNotCache(isNotCache);
		config.setUseJSon(isUseJSon);
		configMap.put(name, config);
	}
}

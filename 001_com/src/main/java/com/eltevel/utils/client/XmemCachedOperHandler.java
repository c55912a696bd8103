/*
 * Logs and counts cache operations. Each handleOn* method writes a debug line joining the remote
 * name, command and key(s) with "||". When isAll is true or the command's MemCmd is in
 * needStatMemCmds, it also passes the remote name and command to
 * MemcachedStatisticsTool.callStatistics. getStatistics reads the counters back per command using
 * memName, while recording uses the memRemote argument, so callers must pass the same name for
 * reports to reflect their calls.
 */
package com.eltevel.utils.client;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 记录缓存所有的正常操作数据Handler
 *
 */
public class XmemCachedOperHandler {
	
	private static final Logger logger = Logger.getLogger(XmemCachedOperHandler.class);

	/**
	 * Produces debug lines such as "cacheA||get||user:1".
	 */
	private static final String SEPERATOR="||";
	
	/**
	 * 内存名称
	 */
	private String memName;
	
	/**
	 * 需要统计的缓存操作
	 */
	private Set<MemCmd> needStatMemCmds=new HashSet<MemCmd>(7);
	
	/**
	 * When true, every command is counted and reported, whatever needStatMemCmds holds.
	 */
	private boolean isAll=false;
	
	/**
	 * 获取所有统计汇报
	 * @return
	 */
	public List<StatisticsReport> getStatistics(){
		
		// With isAll false and no configured commands, nothing is ever counted, so an empty
		// immutable list is returned without querying the tool.
		if(!isAll &&  CollectionUtils.isEmpty(needStatMemCmds)){
			return Collections.emptyList();
		}
		
		List<StatisticsReport> rtn=new LinkedList<StatisticsReport>();
		// isAll walks every MemCmd constant in declaration order; otherwise only the configured
		// ones, in HashSet iteration order, which is unspecified.
		for(MemCmd item:isAll ? EnumSet.allOf(MemCmd.class) : needStatMemCmds){
			StatisticsReport report=new StatisticsReport();
			report.setStatisticsName(item.getCmd());
			report.setRemoteAddr(memName);
			// The counter is looked up by this handler's memName plus the command string, not by
			// the remote passed to the handleOn* methods.
			report.setCounter(MemcachedStatisticsTool.getCallStatisticsInfo(memName, item.getCmd()));
			rtn.add(report);
		}
		
		return rtn;
	}
	
	/**
	 * 缓存delete操作调用
	 * @param memRemote
	 * @param key
	 */
	public void handleOnDelete(String memRemote,String key){
		
		if(logger.isDebugEnabled()){
			logger.debug(memRemote+SEPERATOR+MemCmd._delete.getCmd()+SEPERATOR+key);
		}
		
		if(isAll || needStatMemCmds.contains(MemCmd._delete)){
			MemcachedStatisticsTool.callStatistics(memRemote, MemCmd._delete.getCmd());
		}
	}
	/**
	 * get操作单个key，调用
	 * @param memRemote
	 * @param key
	 */
	public void handleOnGet(String memRemote,String key){
		
		if(logger.isDebugEnabled()){
			logger.debug(memRemote+SEPERATOR+MemCmd._get.getCmd()+SEPERATOR+key);
		}
		
		if(isAll || needStatMemCmds.contains(MemCmd._get)){
			MemcachedStatisticsTool.callStatistics(memRemote, MemCmd._get.getCmd());
		}
	}
	
	/**
	 * get操作调用，多key形式（仅记录日志，不计入统计）
	 * @param memRemote
	 * @param keys
	 */
	public void handleOnGet(String memRemote,String[] keys){
		
		if(logger.isDebugEnabled()){
			logger.debug(memRemote+SEPERATOR+MemCmd._get.getCmd()+SEPERATOR+StringUtils.join(keys,","));
		}
	}
	
	/**
	 * set操作调用
	 * @param memRemote
	 * @param cmd
	 * @param key
	 */
	public void handleOnSet(String memRemote,String cmd,String key){
		if(logger.isDebugEnabled()){
			logger.debug(memRemote+SEPERATOR+cmd+SEPERATOR+key);
		}
		// The cmd string is mapped to a MemCmd only for the membership test; the raw string is
		// what gets counted, e.g. "replace" from the adapter.
		if(isAll || needStatMemCmds.contains(MemCmd.valueOfCmd(cmd))){
			MemcachedStatisticsTool.callStatistics(memRemote, cmd);
		}
	}
	
	/**
	 * incr、decr操作调用
	 * @param memRemote
	 * @param cmd
	 * @param key
	 */
	public void handleOnIncrdecr(String memRemote,String cmd,String key){
		if(logger.isDebugEnabled()){
			logger.debug(memRemote+SEPERATOR+cmd+SEPERATOR+key);
		}
		if(isAll || needStatMemCmds.contains(MemCmd.valueOfCmd(cmd))){
			MemcachedStatisticsTool.callStatistics(memRemote, cmd);
		}
	}
	
	public Set<MemCmd> getNeedStatMemCmds() {
		return needStatMemCmds;
	}

	/**
	 * Replaces the set reference itself, so later addNeedStatMemCmds calls mutate the caller's
	 * set, and the getter hands out the live set.
	 */
	public void setNeedStatMemCmds(Set<MemCmd> needStatMemCmds) {
		this.needStatMemCmds = needStatMemCmds;
	}
	
	public void addNeedStatMemCmds(MemCmd item){
		this.needStatMemCmds.add(item);
	}

	public boolean isAll() {
		return isAll;
	}

	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}

	public String getMemName() {
		return memName;
	}

	public void setMemName(String memName) {
		this.memName = memName;
	}
}

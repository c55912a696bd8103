/*
 * Maps configuration strings to new xmemcached client components: a command factory that sets the
 * wire protocol, a transcoder that converts values to and from stored bytes, and a session locator
 * that picks the server for a key. All three methods are static and keep no state. Each compares
 * the name exactly and case-sensitively, and each returns a fresh instance per call, so callers
 * may invoke them in any order.
 */
package com.eltevel.utils.client;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.KestrelCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.impl.ArrayMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.ElectionMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.LibmemcachedMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.PHPMemcacheSessionLocator;
import net.rubyeye.xmemcached.impl.RandomMemcachedSessionLocaltor;
import net.rubyeye.xmemcached.impl.RoundRobinMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.IntegerTranscoder;
import net.rubyeye.xmemcached.transcoders.LongTranscoder;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.StringTranscoder;
import net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.transcoders.WhalinTranscoder;
import net.rubyeye.xmemcached.transcoders.WhalinV1Transcoder;

/**
 * 根据XmeCached框架属于初始化一些配置信息的一个工厂方法
 *
 */
public class XmemcachedConfigureFactory {

	/**
	 * 根据名称获取命令工厂，未匹配时默认BinaryCommandFactory
	 * @param name
	 * @return
	 */
	public static CommandFactory  getCommandFactory(String name){
		// The default is built before matching, so a null or unknown name yields the binary
		// protocol; a matching name discards it and builds a second instance.
		CommandFactory rtn = new BinaryCommandFactory();
		if("binaryCommandFactory".equals(name)){
			rtn = new BinaryCommandFactory();
		}else if("kestrelCommandFactory".equals(name)){
			rtn = new KestrelCommandFactory();
		}else if("textCommandFactory".equals(name)){
			rtn = new TextCommandFactory();
		}
		return rtn;
	}
	
	/**
	 * 根据名称获取转码器，未匹配时默认StringTranscoder
	 * @param name
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Transcoder getTranscoder(String name){
		// Null or unrecognised names, including differently cased ones such as StringTranscoder,
		// fall back to the string transcoder; calling equals on the literal keeps a null name from
		// throwing.
		Transcoder rtn = new StringTranscoder(); 
		if("stringTranscoder".equals(name)){
			rtn = new StringTranscoder();
		}else if("integerTranscoder".equals(name)){
			rtn = new IntegerTranscoder();
		}else if("longTranscoder".equals(name)){
			rtn = new LongTranscoder();
		}else if("serializingTranscoder".equals(name)){
			rtn = new SerializingTranscoder();
		}else if("whalinTranscoder".equals(name)){
			rtn = new WhalinTranscoder();
		}else if("whalinV1Transcoder".equals(name)){
			rtn = new WhalinV1Transcoder();
		}else if("tokyoTyrantTranscoder".equals(name)){
			rtn = new TokyoTyrantTranscoder();
		}		
		return rtn;
	}

	/**
	 * 根据名称获取会话定位器，未匹配时默认KetamaMemcachedSessionLocator
	 * @param name
	 * @return
	 */
	public static MemcachedSessionLocator getSessionLocator(String name){
		// Consistent-hashing Ketama is the fallback for null or unknown names, as with the other
		// two methods.
		MemcachedSessionLocator rtn = new KetamaMemcachedSessionLocator();
		if("ketamaMemcachedSessionLocator".equals(name)){
			rtn = new KetamaMemcachedSessionLocator();
		}else if("electionMemcachedSessionLocator".equals(name)){
			rtn = new ElectionMemcachedSessionLocator();
		}else if("arrayMemcachedSessionLocator".equals(name)){
			rtn = new ArrayMemcachedSessionLocator();
		}else if("libmemcachedMemcachedSessionLocator".equals(name)){
			rtn = new LibmemcachedMemcachedSessionLocator();
		}else if("phpMemcacheSessionLocator".equals(name)){
			rtn = new PHPMemcacheSessionLocator();
		}else if("randomMemcachedSessionLocaltor".equals(name)){
			// The key string keeps the class's own spelling, so configuration must spell it the
			// same way to select this locator.
			rtn = new RandomMemcachedSessionLocaltor();
		}else if("roundRobinMemcachedSessionLocator".equals(name)){
			rtn = new RoundRobinMemcachedSessionLocator();
		}
		return rtn;
	}
}

package com.eltevel.utils.lang;

import java.io.IOException;

public class JMSUtil {
	/**
	 * 通过HTTP JMS Agent发送消息队列
	 * 
	 * @param jmsAgentUrl
	 * @param topic
	 * @param message
	 * @return
	 * @throws IOException
	 */
	public static boolean sendByJmsAgent(String jmsAgentUrl, String topic, String message) throws IOException {
		HttpClient hc = new HttpClient();
		hc.Param.put("act", "send");
		hc.Param.put("topic", topic);
		String str = JavaUtil.encodeBase64(message.getBytes("UTF-8"));
		hc.Param.put("msg", str);
		hc.Param.put("msg_type", "base64");
		hc.setUrl(jmsAgentUrl);
		hc.get(1000);
        return true;
	}
}

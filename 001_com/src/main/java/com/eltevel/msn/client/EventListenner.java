package com.eltevel.msn.client;

import com.eltevel.msn.model.MimeMessage;
import com.eltevel.msn.model.MsnFriend;

public interface EventListenner {
	
	/**
	 * 正在登陆
	 * @param source
	 */
	void logining(Messenger source);
	
	/**
	 * 登陆错误
	 * @param source
	 */
	void loginError(Messenger source,String error);
	
	/**
	 * 登陆成功
	 * @param source
	 */
	void loginComplete(Messenger source,MsnFriend friend);
	
	/**
	 * 列出对线好友信息
	 * @param source
	 */
	void listOnline(Messenger source,MsnFriend friend);
	
	/**
	 * 好友登陆
	 * @param source
	 */
	void friendOnline(Messenger source,MsnFriend friend);
	
	/**
	 * 好友下线
	 * @param source
	 */
	void friendOffline(Messenger source,String account);
	
	/**
	 * 某人添加我为好友的消息
	 * @param source
	 */
	void whoAddedMe(Messenger source,MsnFriend friend);
	
	/**
	 * 某人删除我
	 * @param source
	 */
	void whoRemovedMe(Messenger source,MsnFriend friend);
	
	
	/** 某人加入聊天窗口 */
	void joinChatSession(Messenger source,SwitchboardSession session,MsnFriend friend);
	
	/** 某人正在输入信息 */
	void progressTyping(Messenger source,SwitchboardSession session,MsnFriend friend,String file);
	
	/** 我收到一个MIME消息 */
	void instantMessageReceived(Messenger source,SwitchboardSession session,MsnFriend friend,MimeMessage message);
	
	/** 某人退出聊天窗口 */
	void whoQuitChat(Messenger source,SwitchboardSession session,String account);
	
	
	/** 当某一好友登陆在其他地方 */
	void logoutNotify(Messenger source);
	
	void friendChange(Messenger source,MsnFriend friend);
	
	void fireSendMSG(Messenger source,MsnFriend friend);
	
}

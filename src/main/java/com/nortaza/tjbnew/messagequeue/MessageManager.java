package com.nortaza.tjbnew.messagequeue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 消息管理器
 * 
 *
 */
public class MessageManager {

	public static final int COMMAND_SUCESS = 1;//消息被处理，停止发送消息
	public static final int COMMAND_CONTINUE = 0;//消息没有被处理，继续发送消息
	
	// 客户端的注册列表
	private static List<MessageClient> clientList = new ArrayList<MessageClient>();

	// 返回客户端列表
	public static List<MessageClient> getClientList() {
		return clientList;
	}
	
	/**
	 * 把注册的客户端增加到列表中
	 * 
	 * @param client
	 */
	public synchronized static void registerClient(MessageClient client) {
		Log.i("MessageManager ", Thread.currentThread().getName()+" registerClient");
		if (!clientList.contains(client)) {
			clientList.add(client);
		}
	}

	/**
	 * 反注册客户端，把客户端从列表中删除
	 * 
	 * @param client
	 */
	public synchronized static void removeClient(MessageClient client) {
		if (clientList != null && clientList.contains(client)) {
			clientList.remove(client);
		}
	}

	/**
	 * 将消息依次投递到客户的postMessage方法中，由客户决定如何处理消息
	 * @param cmd 传递的消息
	 */
	public static void postMessage(Command cmd) {
		try {
			synchronized (MessageManager.class) {
				// Delivery walks a copy, so a client that registers or removes clients while
				// handling a message does not break this loop.
				ArrayList<MessageClient> tempList = new ArrayList<MessageClient>(clientList);
				for (MessageClient client : tempList) {
						// Only clients whose type equals the command type are offered the message;
						// the first one returning COMMAND_SUCESS ends delivery.
						if (client != null && client.getClientType() == cmd.getCommandType()) {
							if (client.postMessage(cmd) == COMMAND_SUCESS) {
							break;
						}
					}
				}				
			}
		} catch (Exception e) {
			Log.e("MessageManager.postMessage",e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * 将消息依次投递到客户的revocationMessage方法中，由客户决定如何处理消息
	 * @param cmd 传递的消息
	 */
	public synchronized static void revocationMessage(Command cmd) {
		try {
			// This walks a copy with no type filter, so every client is offered the message in
			// registration order, even when one removes itself while handling it.
			Iterator<MessageClient> it = new ArrayList<MessageClient>(clientList).iterator();
			while (it.hasNext()) {
				MessageClient client = it.next();
				if (client != null) {
					if (client.revocationMessage(cmd) == COMMAND_SUCESS) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager.revocationMessage",e.toString());
		}
	}
	
}

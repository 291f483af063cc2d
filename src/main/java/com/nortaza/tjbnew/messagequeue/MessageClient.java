package com.nortaza.tjbnew.messagequeue;

/**
 * 消息客户端的访问实体类
 *
 */
public class MessageClient {
	
	// 界面处理
	public static final int UICLIENT = 0;
	// 逻辑处理
	public static final int LOGICCLIENT = 1;
	
	// 客户端的类型标识 
	private int clientType;
	
	/**
	 * 构造函数，给clientType赋值
	 * @param type 
	 */
	public MessageClient(int type){
		this.clientType = type;
	}

	/**
	 * 返回客户端实体类的类型
	 * @return
	 */
	public int getClientType(){
		return clientType;
	}
	
	/**
	 * 消息投递方法，由子类重写以处理消息
	 *
	 * @param cmd
	 * @return
	 */
	public int postMessage(Command cmd){
		// The default reply is COMMAND_CONTINUE, so a client that does not override this never
		// stops delivery to later clients.
		return MessageManager.COMMAND_CONTINUE;
	}
	

	public int revocationMessage(Command cmd){
		return MessageManager.COMMAND_CONTINUE;
	}
	

}

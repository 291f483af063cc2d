/*
 * Carries one message through the message queue: an id, a data object of any type, and a client
 * type that starts as MessageClient.UICLIENT and has no setter.
 */
package com.nortaza.tjbnew.messagequeue;

/**
 * 消息实体: 消息id, 数据, 以及接收它的客户端类型 (默认界面客户端)
 *
 */
public class Command {

	private int commandId;
	private Object commandData;
	private int commandType = MessageClient.UICLIENT;

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public Object getCommandData() {
		return commandData;
	}

	public void setCommandData(Object commandData) {
		this.commandData = commandData;
	}

	public int getCommandType() {
		return commandType;
	}
}

/*
 * Pairs a message with its UTF-8 body bytes, built once in the constructor from the message's
 * toString, so later changes to the message leave the body unchanged.
 */
package com.youzan.push.protocol.message;

import com.youzan.push.protocol.util.ByteUtil;

public class MessageWrap {
	
	private byte[] body;
	
	private Message message;

    public MessageWrap(Message message) {
        this.message = message;
        this.body = ByteUtil.getBytes(message.toString()).array();
    }
	
    public byte[] getBodyBytes() {
        return body;
    }

	public byte[] getTypeBytes() {
	    return ByteUtil.getBytes(message.getMessageType()).array();
	}
	
	public short getType() {
	    return message.getMessageType();
	}
	
	public Message getMessage() {
		return message;
	}
}

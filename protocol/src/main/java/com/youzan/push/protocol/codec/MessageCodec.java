/*
 * Frames messages for the wire and back. Each frame holds a 4-byte big-endian length, then a
 * 2-byte type code, then a UTF-8 JSON body, and the length counts the type plus the body. encode
 * takes the type and the prepared body bytes from a MessageWrap. decode turns the body into text
 * through ByteUtil and picks the Message class by its type code.
 */
package com.youzan.push.protocol.codec;

import com.alibaba.fastjson.JSON;
import com.youzan.push.protocol.message.Message;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.MessageWrap;
import com.youzan.push.protocol.message.business.goods.Goods;
import com.youzan.push.protocol.message.business.trade.Trade;
import com.youzan.push.protocol.message.system.ErrorMessage;
import com.youzan.push.protocol.message.system.Heartbeat;
import com.youzan.push.protocol.message.system.Register;
import com.youzan.push.protocol.util.ByteUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 按消息体编解码
 * 
 */
public class MessageCodec {
	
	public static MessageWrap decode(ByteBuffer byteBuffer) {
		// Length and type are read before any check, so a buffer with fewer than six bytes fails
		// here with BufferUnderflowException. When the body is short, those six bytes have already
		// been consumed from the position.
		int length = byteBuffer.getInt();
		short type = byteBuffer.getShort();
		if (length < 2) {
			throw new IllegalArgumentException("invalid message length: " + length);
		}
		if (length - 2 > byteBuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bodyData = new byte[length - 2];
        byteBuffer.get(bodyData);
        String body = ByteUtil.getString(bodyData);
		return getMessage(type, body);
	}

    /**
     * 按消息类型将 JSON 消息体反序列化为对应的消息
     */
	private static MessageWrap getMessage(short type, String body) {
        Message message = null;
		switch (type) {
		case MessageType.REGISTER:
			message =  JSON.parseObject(body, Register.class);
			break;
		case MessageType.ERROR:
			message = JSON.parseObject(body, ErrorMessage.class);
			break;
		case MessageType.HEARTBEAT:
			message = JSON.parseObject(body, Heartbeat.class);
			break;
		case MessageType.TRADE:
			message = JSON.parseObject(body, Trade.class);
			break;
		case MessageType.GOODS:
			message = JSON.parseObject(body, Goods.class);
			break;
		default:
			throw new IllegalArgumentException("unknown message type: " + type);
		}
        return new MessageWrap(message);
    }

	public static ByteBuffer encode(MessageWrap messageWrap) {
		short type = messageWrap.getType();
		byte[] body = messageWrap.getBodyBytes();
		// For a 10-byte body the length is 12, and the buffer below is 16 bytes because the length
		// field adds 4.
		int length = 2 + body.length;
		ByteBuffer buffer = ByteBuffer.allocate(6 + body.length);
		buffer.putInt(length);
		buffer.putShort(type);
		buffer.put(body);
		return buffer;
	}
}

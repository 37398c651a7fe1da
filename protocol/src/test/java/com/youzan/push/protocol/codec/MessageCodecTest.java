/*
 * Checks MessageCodec's frame layout: a 4-byte length counting the bytes after it, a 2-byte type
 * at offset 4, then the body. It also checks that decode rebuilds the right class and fields for
 * each message type, and that decode rejects a length too small for the type and a body shorter
 * than its length.
 */
package com.youzan.push.protocol.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.youzan.push.protocol.message.Message;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.MessageWrap;
import com.youzan.push.protocol.message.business.BusinessEvent;
import com.youzan.push.protocol.message.business.goods.Goods;
import com.youzan.push.protocol.message.business.trade.Trade;
import com.youzan.push.protocol.message.system.ErrorConstants;
import com.youzan.push.protocol.message.system.ErrorMessage;
import com.youzan.push.protocol.message.system.Heartbeat;
import com.youzan.push.protocol.message.system.Register;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;

public class MessageCodecTest {

	private static Message roundTrip(Message message) {
		ByteBuffer frame = MessageCodec.encode(new MessageWrap(message));
		// The length does not count itself: a 20-byte frame holds 16 in its first int.
		assertEquals(frame.capacity() - 4, frame.getInt(0));
		assertEquals(message.getMessageType(), frame.getShort(4));
		// flip rewinds to 0 and puts the limit at the old position, which must be the end of the
		// frame for decode to read all of it.
		frame.flip();
		Message decoded = MessageCodec.decode(frame).getMessage();
		// The type short decides which class decode builds, so a wrong mapping fails here.
		assertEquals(message.getClass(), decoded.getClass());
		assertEquals(message.getMessageType(), decoded.getMessageType());
		return decoded;
	}

	@Test
	public void everyTypeSurvivesEncodeThenDecode() {
		Register register = new Register();
		register.setMessageType(MessageType.REGISTER);
		register.setApps(Collections.singletonMap("shop", "k1"));
		register.setVersion("v1");
		Register r = (Register) roundTrip(register);
		assertEquals(register.getApps(), r.getApps());
		assertEquals("v1", r.getVersion());

		ErrorMessage error = new ErrorMessage();
		error.setMessageType(MessageType.ERROR);
		error.setCode(ErrorConstants.REGISTER_SUCCESS);
		// Non-ASCII text checks that the body's character encoding survives the round trip.
		error.setMsg("注册成功");
		ErrorMessage e = (ErrorMessage) roundTrip(error);
		assertEquals(ErrorConstants.REGISTER_SUCCESS, e.getCode());
		assertEquals("注册成功", e.getMsg());

		Heartbeat heartbeat = new Heartbeat();
		heartbeat.setMessageType(MessageType.HEARTBEAT);
		// Heartbeat sets no fields here, so only its class and type are checked.
		roundTrip(heartbeat);

		Trade trade = new Trade();
		trade.setMessageType(MessageType.TRADE);
		trade.setKdt_id(42L);
		// An enum field checks that fastjson writes and reads BusinessEvent values by name or
		// ordinal consistently.
		trade.setBussiness_event(BusinessEvent.UPDATE);
		Trade t = (Trade) roundTrip(trade);
		assertEquals(Long.valueOf(42), t.getKdt_id());
		assertEquals(BusinessEvent.UPDATE, t.getBussiness_event());

		Goods goods = new Goods();
		goods.setMessageType(MessageType.GOODS);
		goods.setKdt_id(7L);
		assertEquals(Long.valueOf(7), ((Goods) roundTrip(goods)).getKdt_id());
	}

	@Test
	public void decodeRefusesShortLengthAndPartialBody() {
		// A length of 1 cannot cover the 2-byte type, so decode must throw
		// IllegalArgumentException.
		ByteBuffer tooShort = ByteBuffer.allocate(6).putInt(1).putShort(MessageType.HEARTBEAT);
		tooShort.flip();
		try {
			MessageCodec.decode(tooShort);
			fail("length 1 accepted");
		} catch (IllegalArgumentException expected) {
		}
		// A length of 10 promises 8 body bytes after the 2-byte type, but only 2 follow, so
		// reading the body underflows.
		ByteBuffer partial = ByteBuffer.allocate(8).putInt(10).putShort(MessageType.HEARTBEAT).put((byte) '{').put((byte) '}');
		partial.flip();
		try {
			MessageCodec.decode(partial);
			fail("partial body accepted");
		} catch (BufferUnderflowException expected) {
		}
	}
}

/*
 * Runs MessageDecoder and MessageHandler in an EmbeddedChannel, so inbound writes pass through the
 * pipeline at once on the test thread and replies show up as outbound buffers. Each case checks
 * what MessageSource publishes, what is written back, and what ConnectorState and the
 * MessageConnector report.
 */
package com.youzan.push.client.remoting.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.youzan.push.client.event.EventType;
import com.youzan.push.client.event.MessageEvent;
import com.youzan.push.client.event.MessageSource;
import com.youzan.push.client.remoting.ConnectorState;
import com.youzan.push.client.remoting.MessageConnector;
import com.youzan.push.protocol.codec.MessageCodec;
import com.youzan.push.protocol.message.Message;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.MessageWrap;
import com.youzan.push.protocol.message.business.trade.Trade;
import com.youzan.push.protocol.message.system.ErrorConstants;
import com.youzan.push.protocol.message.system.ErrorMessage;
import com.youzan.push.protocol.message.system.Heartbeat;
import com.youzan.push.protocol.message.system.Register;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;

public class MessageHandlerTest {

    /**
     * Every setUp adds a new listener for this instance's queue and none are removed, so listeners
     * from earlier tests still receive events, each into its own queue.
     */
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<>();

    private MessageConnector connector;

    private EmbeddedChannel channel;

    @Before
    public void setUp() {
        Register register = new Register();
        register.setMessageType(MessageType.REGISTER);
        // The connector is handed to the handler so that the idle case can check it was shut down.
        connector = new MessageConnector("localhost", 0, register);
        MessageSource.addListener(events::add);
        // Activating the channel makes the handler write one frame; it is released right away so
        // later readOutbound calls see only replies.
        channel = new EmbeddedChannel(new MessageDecoder(Integer.MAX_VALUE, 0, 4, 0, 0),
                new MessageHandler(register, connector));
        ((ByteBuf) channel.readOutbound()).release();
        // Events published during activation are dropped so that every case starts from an empty
        // queue.
        events.clear();
    }

    private static ByteBuf frame(Message message) {
        return Unpooled.wrappedBuffer(MessageCodec.encode(new MessageWrap(message)).array());
    }

    private static ErrorMessage status(int code) {
        ErrorMessage error = new ErrorMessage();
        error.setMessageType(MessageType.ERROR);
        error.setCode(code);
        return error;
    }

    @Test
    public void statusFrameInTwoPiecesStartsAndShutdownFlagsReconnect() {
        ByteBuf whole = frame(status(ErrorConstants.REGISTER_SUCCESS));
        // readRetainedSlice(5) delivers the 4-byte length and one more byte, which is not a whole
        // frame, and moves the reader index of whole past them. Writing whole afterwards then
        // sends exactly the rest.
        channel.writeInbound(whole.readRetainedSlice(5));
        assertTrue(events.isEmpty());
        channel.writeInbound(whole);
        assertEquals(EventType.CONNECTION_START, events.poll().getEventType());
        // The status frame yields CONNECTION_START and nothing more.
        assertTrue(events.isEmpty());

        // ConnectorState is static and shared across tests, so the flag is cleared first;
        // otherwise an earlier test could make the next assertion pass.
        ConnectorState.unReconnect();
        channel.writeInbound(frame(status(ErrorConstants.SERVER_SHUTDOWN)));
        assertTrue(ConnectorState.isReconnect());
        // SERVER_SHUTDOWN only flags a reconnect, and the handler leaves the channel open.
        assertTrue(channel.isOpen());
    }

    @Test
    public void heartbeatIsPublishedAndAnswered() {
        Heartbeat heartbeat = new Heartbeat();
        heartbeat.setMessageType(MessageType.HEARTBEAT);
        channel.writeInbound(frame(heartbeat));
        assertEquals(EventType.HEARTBEAT, events.poll().getEventType());
        // The handler answers a heartbeat by writing a HEARTBEAT frame outbound, which the test
        // decodes and then releases.
        ByteBuf answer = channel.readOutbound();
        assertEquals(MessageType.HEARTBEAT, MessageCodec.decode(answer.nioBuffer()).getType());
        answer.release();
    }

    @Test
    public void tradeIsPublishedAsBusiness() {
        Trade trade = new Trade();
        trade.setMessageType(MessageType.TRADE);
        trade.setKdt_id(42L);
        channel.writeInbound(frame(trade));
        MessageEvent event = events.poll();
        assertEquals(EventType.BUSINESS, event.getEventType());
        assertEquals(Long.valueOf(42), ((Trade) event.getMessage()).getKdt_id());
    }

    @Test
    public void readerIdleClosesAndShutsTheConnectorDown() {
        // Fires a reader-idle event directly, as an IdleStateHandler would after a read timeout;
        // the handler must close the channel, publish CONNECTION_CLOSE and shut the connector
        // down.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.FIRST_READER_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());
        assertEquals(EventType.CONNECTION_CLOSE, events.poll().getEventType());
        assertTrue(connector.isShutDown());
    }
}

/*
 * Last inbound handler of a connection: on activation it sends the Register message, then sorts
 * each decoded MessageWrap by type into error codes, heartbeats, which it answers, and business
 * messages, publishing each as a MessageEvent through MessageSource. Every close, whether from a
 * read timeout, an exception or the server dropping the link, ends in channelInactive, which shuts
 * down the connector and, unless the close was requested, flags a reconnect in ConnectorState.
 */
package com.youzan.push.client.remoting.handler;

import com.youzan.push.client.event.EventType;
import com.youzan.push.client.event.MessageEvent;
import com.youzan.push.client.event.MessageSource;
import com.youzan.push.client.remoting.ConnectorState;
import com.youzan.push.client.remoting.MessageConnector;
import com.youzan.push.protocol.codec.MessageCodec;
import com.youzan.push.protocol.message.Message;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.MessageWrap;
import com.youzan.push.protocol.message.system.ErrorConstants;
import com.youzan.push.protocol.message.system.ErrorMessage;
import com.youzan.push.protocol.message.system.Heartbeat;
import com.youzan.push.protocol.message.system.Register;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MessageHandler.class);

    private Register registerInfo;

    private MessageConnector connector;

    public MessageHandler(Register registerInfo, MessageConnector connector) {
        this.registerInfo = registerInfo;
        this.connector = connector;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        // A new channel has registered, so any pending reconnect request is cleared before the
        // listener thread can act on it.
        ConnectorState.unReconnect();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        log.info("Client Init Handler worked.");
        // Register is the first message sent on each new connection, carrying the app keys and
        // version the connector was built with.
        writeMessage(ctx, registerInfo);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // A connector already shut down was closed on purpose and is not reconnected. Shut down
        // first so that isClose() reads true before listeners get CONNECTION_CLOSE. The flag then
        // lets the listener thread connect the client again.
        boolean closedOnPurpose = connector.isShutDown();
        connector.shutdown();
        MessageSource.notifyEvent(new MessageEvent(EventType.CONNECTION_CLOSE));
        if (!closedOnPurpose) {
            ConnectorState.reconnect();
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast expects the decoder ahead of this handler to produce MessageWrap objects;
        // anything else throws here and reaches exceptionCaught, which closes the channel.
        Message message = ((MessageWrap) msg).getMessage();
        short type = message.getMessageType();

        if (MessageType.ERROR == type) {
            ErrorMessage errorInfo = (ErrorMessage) message;
            int errorCode = errorInfo.getCode();
            log.info("read error info:{}", errorCode);
            // SERVER_SHUTDOWN flags a reconnect without closing this channel; a full or partial
            // register success publishes CONNECTION_START.
            if (errorCode == ErrorConstants.SERVER_SHUTDOWN) {
                ConnectorState.reconnect();
            } else if (errorCode == ErrorConstants.REGISTER_SUCCESS
                    || errorCode == ErrorConstants.REGISTER_PARTIAL_SUCCESS) {
                MessageSource.notifyEvent(new MessageEvent(EventType.CONNECTION_START));
            }
            // Codes other than the three checked above only reach this log line.
            log.info("register result info: code:{}, info:{}",errorInfo.getCode(), errorInfo.getMsg());
        } else if (MessageType.HEARTBEAT == type) {
            log.info("read heartbeat");
            // Listeners see the heartbeat before the reply is written.
            MessageSource.notifyEvent(new MessageEvent(EventType.HEARTBEAT));
            Heartbeat heartbeatInfo = new Heartbeat();
            // Every server heartbeat is answered with one of the client's own.
            heartbeatInfo.setMessageType(MessageType.HEARTBEAT);
            writeMessage(ctx, heartbeatInfo);
        } else {
            // Any other type, including REGISTER, is handed to listeners as business.
            log.info("read business");
            MessageSource.notifyEvent(new MessageEvent(message, EventType.BUSINESS));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // Only reader idleness is configured, 30 seconds in the connector's IdleStateHandler,
            // so regular server heartbeats keep this from firing; disconnect then leads to
            // channelInactive and a reconnect.
            if (event.state() == IdleState.READER_IDLE) {
                log.error("client read timeout. (default 30s)");
                ctx.disconnect();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable t) throws Exception {
        log.error("push client connection close by:{}", t);
        // Closing also goes through channelInactive, and as the connector was not shut down it
        // schedules a reconnect.
        ctx.close();
    }

    /**
     * Encodes into a heap ByteBuffer, sizes the Netty buffer to its limit and copies the backing
     * array in; writeAndFlush releases the buffer once written, and the write's result is not
     * checked.
     */
    private void writeMessage(ChannelHandlerContext ctx, Message message) {
        ByteBuffer bytes = MessageCodec.encode(new MessageWrap(message));
        ByteBuf buf = ctx.alloc().buffer(bytes.limit());
        buf.writeBytes(bytes.array());
        ctx.writeAndFlush(buf);
    }
}

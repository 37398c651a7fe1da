/*
 * Netty's length-field logic uses the constructor's parameters to find where a frame ends. Each
 * complete frame is then parsed by MessageCodec.decode, and the MessageWrap it returns is passed
 * on to the next handler.
 */
package com.youzan.push.client.remoting.handler;

import com.youzan.push.protocol.codec.MessageCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Cuts the stream into whole frames and turns each into the MessageWrap that MessageHandler reads.
 */
public class MessageDecoder extends LengthFieldBasedFrameDecoder {

    /**
     * MessageHandlerTest passes (Integer.MAX_VALUE, 0, 4, 0, 0): the first 4 bytes count the bytes
     * that follow them, which matches MessageCodec's header, and nothing is stripped.
     */
    public MessageDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength,
                          int lengthAdjustment, int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        // Null means a whole frame has not arrived yet; ByteToMessageDecoder keeps the bytes and
        // calls decode again when more come, as the split-frame case in MessageHandlerTest shows.
        if (frame == null) {
            return null;
        }
        try {
            // The frame still holds its length and type, which MessageCodec.decode reads.
            return MessageCodec.decode(frame.nioBuffer());
        } finally {
            // The frame from super.decode belongs to this method, and releasing it in finally
            // frees it even when MessageCodec.decode throws.
            frame.release();
        }
    }
}

/*
 * Codes written as each frame's 2-byte type field, and MessageCodec maps codes 1 to 5 to message
 * classes.
 */
package com.youzan.push.protocol.message;

/**
 * 消息类型
 */
public class MessageType {

    /*
     * ----------- 系统消息 -----------
     */
    public static final short REGISTER = 1;
    public static final short ERROR    = 2;
    public static final short HEARTBEAT = 3;

    /*
     * ----------- 业务消息 -----------
     */
    public static final short TRADE = 4;
    public static final short GOODS = 5;
}

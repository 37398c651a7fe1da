/*
 * Integer status codes from 1000 to 1004 for a refused connection, registration outcomes and
 * server shutdown.
 */
package com.youzan.push.protocol.message.system;

/**
 * 异常/状态码
 *
 */
public class ErrorConstants {
	
	public static final int CONNECT_REJECTED = 1000;
	public static final int REGISTER_SUCCESS = 1001;
	public static final int REGISTER_PARTIAL_SUCCESS = 1002;
	public static final int REGISTER_FAILURE = 1003;
	public static final int SERVER_SHUTDOWN = 1004;
	
}

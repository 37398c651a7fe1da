/*
 * Codes for the insert, update or delete that a business message reports.
 */
package com.youzan.push.protocol.message.business;

/**
 * 业务操作类型
 * 
 */
public class BusinessEvent {
	
	public static final short INSERT = 1;
	public static final short UPDATE = 2;
	public static final short DELETE = 3;

}

/*
 * Adds a nullable Long identifier and a short event code for the BusinessEvent values to the base
 * message type.
 */
package com.youzan.push.protocol.message.business;

import com.youzan.push.protocol.message.Message;

public class BusinessMessage extends Message {

	/**
	 * 店铺ID
	 */
	protected Long kdt_id;

	/**
	 * 业务操作类型
	 * 
	 */
	protected short bussiness_event;

	public Long getKdt_id() {
		return kdt_id;
	}

	public void setKdt_id(Long kdt_id) {
		this.kdt_id = kdt_id;
	}

	public short getBussiness_event() {
		return bussiness_event;
	}

	public void setBussiness_event(short bussiness_event) {
		this.bussiness_event = bussiness_event;
	}
}

/*
 * Business message for goods, adding nothing to BusinessMessage except JSON output from toString.
 */
package com.youzan.push.protocol.message.business.goods;

import com.alibaba.fastjson.JSON;
import com.youzan.push.protocol.message.business.BusinessMessage;

public class Goods extends BusinessMessage {

	/**
	 * fastjson writes values from inherited getters, so kdt_id appears in the body.
	 */
	@Override
	public String toString() {
		// This JSON string becomes the frame body through MessageWrap.
		return JSON.toJSONString(this);
	}
}

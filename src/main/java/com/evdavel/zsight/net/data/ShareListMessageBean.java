package com.evdavel.zsight.net.data;

import java.util.List;

/**
 * Holds the result value, an addition value and the list of share entries.
 */
public class ShareListMessageBean {
	public String result;
	public int addition;
	public List<ShareMessageItem> data;

	/**
	 * Static, so items can be created without an outer instance.
	 */
	public static class ShareMessageItem {

		/** 共享 id */
		public String id;
		/** 设备 id */
		public String physical_id;
		/** 分享方 email */
		public String from_email;
		/** 被分享方 email */
		public String to_email;
		/** 分享方 用户 id */
		public String user_id;
		/** 用户是否是拥有者 0: false, 1: true */
		public int is_owner;
	}
}

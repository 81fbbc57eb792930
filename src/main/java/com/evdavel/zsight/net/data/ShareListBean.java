/*
 * Serializable holder of one share record: device, both emails, user id and an owner flag.
 */
package com.evdavel.zsight.net.data;

import java.io.Serializable;

public class ShareListBean implements Serializable {
	public String id;
	public String physical_id;
	public String from_email;
	public String to_email;
	public String user_id;
	public int is_owner;
}

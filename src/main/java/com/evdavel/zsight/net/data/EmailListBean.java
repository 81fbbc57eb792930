/*
 * Serializable, logic-free holder for one sharing record: ids, an owner flag and the from and to
 * emails.
 */
package com.evdavel.zsight.net.data;

import java.io.Serializable;

public class EmailListBean implements Serializable{

    public int is_owner;
    public String id;
    public String from_email;
    public String user_id;
    public String physical_id;
    public String to_email;

}

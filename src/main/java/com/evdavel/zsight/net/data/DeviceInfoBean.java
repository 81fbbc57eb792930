/*
 * Logic-free holder for a device-list response: a result string, an addition number and a list of
 * DeviceItem records, with public fields named in snake_case.
 */
package com.evdavel.zsight.net.data;

import java.util.List;

public class DeviceInfoBean {

    public String result;
    public int addition;
    public List<DeviceItem> data;

    /**
     * One device entry. Some names match DeviceInfo fields, but types differ: device_ioalarm and
     * device_mdalarm are strings here and longs there, and device_videolostalarm is an int here
     * while DeviceInfo has a long videolostalarm.
     */
    public static class DeviceItem {

        public String idc_type;
        public String user_id;
        public String device_name;
        public String access_password;
        public String aes_key;
        public long create_time;
        public String device_model;
        public String device_ioalarm;
        public String device_version;
        public String access_name;
        public int device_upgrade;
        public String physical_id;
        public int device_channel;
        public int device_type;
        public String owner_id;
        public String device_ionum;
        public int device_online;
        public String time_zone;
        public String device_mdalarm;
        public String id;
        public String device_description;
        public String device_scene;
        public int device_record;
        public String to_email;
        public String from_email;
        public int device_pilot;
        public int device_capacity;
        public int device_extend_capacity;
        public int device_videolostalarm;
        public int is_owner;
        public int no_read_num;
    }
}

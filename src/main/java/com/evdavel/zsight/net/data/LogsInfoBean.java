package com.evdavel.zsight.net.data;

import java.util.List;

/**
 * One alarm log record of the server's message list, with the JSON field names. Every field
 * arrives as a string; create_time is in seconds.
 */
public class LogsInfoBean {
    public String type;
    public String channel;
    public String create_time;
    public String from_id;
    public String video_file_name;
    public String url;
    public String if_read;
    public String id;
    public List<String> image_url;
    public int imageCount;

    public String getType() {
        return type;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * The creation time in milliseconds, from create_time in seconds.
     */
    public long getCreate_time() {
        return Long.parseLong(create_time.trim()) * 1000L;
    }

    public String getIf_read() {
        return if_read;
    }

    public String getId() {
        return id;
    }

    public List<String> getImage_url() {
        return image_url;
    }
}

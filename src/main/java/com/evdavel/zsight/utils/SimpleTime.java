/*
 * Holds a time of day whose fields the setters and factories keep within 00:00:00 to 23:59:59.
 * Values come in through fromString, fromHMS or fromSeconds, which return null for out-of-range
 * input, and go out as seconds since midnight or as zero-padded text. addSecond goes through the
 * seconds form, so arithmetic that crosses midnight fails instead of wrapping.
 */
package com.evdavel.zsight.utils;

import android.text.TextUtils;

import java.io.Serializable;

public class SimpleTime implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public static final String TIME_FORMAT = ":";

    int hour;
    int minute;
    int second;
    
    public SimpleTime () {
        second = hour = minute = 0;
    }
    
    /**
     * A null source yields 00:00:00, the same as the no-argument constructor.
     */
    public SimpleTime (SimpleTime time) {
        if (null != time) {
            hour = time.hour;
            minute = time.minute;
            second = time.second;
        } else {
            second = hour = minute = 0;
        }
    }
    
    public void resetEmpty() {
        hour = minute = second = 0;
    }
    
    /**
     * Midnight cannot be told apart from an unset time, so 00:00:00 always reports empty.
     */
    public boolean isEmpty () {
        return 0 == hour && 0 == minute && 0 == second;
    }
    
    public int hour () { return hour; }
    public int minute () { return minute; }
    public int second () { return second; }
    
    /**
     * An out-of-range value is ignored, and the previous hour is returned whether or not the new
     * one was accepted; the minute and second setters follow the same rule.
     */
    public int setHour (int value) {
        int old = hour;
        if (value >= 0 && value < 24) hour = value;
        return old;
    }
    
    public int setMinute (int value) {
        int old = minute;
        if (value >= 0 && value < 60) minute = value;
        return old;
    }

    public int setSecond (int value) {
        int old = second;
        if (value >= 0 && value < 60) second = value;
        return old;
    }
    
    /**
     * For 01:02:03 this is 3600 + 120 + 3 = 3723; the largest possible result is 86399.
     */
    public int getSeconds () {
        return hour * 60 * 60 + minute * 60 + second;
    }
    
    /**
     * The fields are copied back only when fromSeconds accepts the new total. For 23:59:30 plus 45
     * the total is 86415, whose hour is 24, so false is returned and the time is unchanged; a
     * negative total fails the same way.
     */
    public boolean addSecond (int add) {
        SimpleTime tmp = SimpleTime.fromSeconds(getSeconds() + add);
        boolean result = false;
        if (null != tmp) {
            result = true;
            hour = tmp.hour;
            minute = tmp.minute;
            second = tmp.second;
        }
        return result;
    }
    
    // -2 = error, -1 = less, 0 = equal, 1 = greater
    public int compareTo (SimpleTime to) {
        int ret = -2;
        if (null != to) {
            if (this.hour < to.hour ) ret = -1;
            else if (this.hour > to.hour) ret = 1;
            else {
                if (this.minute < to.minute) ret = -1;
                else if (this.minute > to.minute) ret = 1;
                else {
                    if (this.second < to.second) ret = -1;
                    else if (this.second > to.second) ret = 1;
                    else ret = 0;
                }
            }
        }
        return ret;
    }
    
    @Override
    public boolean equals (Object o) {
        boolean res = false;
        if (null != o && o instanceof SimpleTime) {
            SimpleTime st = (SimpleTime)o;         
            res = st.hour == hour && st.minute == minute && st.second == second;
        }
        return res;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();
        // Each field is padded to two digits, so hour 9, minute 5 and second 7 print as 09:05:07.
        sb.append (9 < hour ? hour + TIME_FORMAT  : "0" + hour + TIME_FORMAT);
        sb.append (9 < minute ? minute + TIME_FORMAT : "0" + minute + TIME_FORMAT);
        sb.append (9 < second ? second + "" : "0" + second);
        return sb.toString();
    }
    
    /**
     * Accepts h:m:s, or h:m with the second set to 0, so "7:30" becomes 07:30:00. Empty input, any
     * other count of parts or an out-of-range field gives null, and a part that is not an integer
     * throws NumberFormatException.
     */
    public static SimpleTime fromString (String timeStr) {
        if (!TextUtils.isEmpty(timeStr)) {
            String[] ts = timeStr.split(TIME_FORMAT);
            if  (3 == ts.length) {
                int h = Integer.valueOf(ts[0]);
                int m = Integer.valueOf(ts[1]);
                int s = Integer.valueOf(ts[2]);
                return SimpleTime.fromHMS(h, m, s);
            } else if (2 == ts.length) {
                int h = Integer.valueOf(ts[0]);
                int m = Integer.valueOf(ts[1]);
                return SimpleTime.fromHMS(h, m, 0);
            }
        }
        return null;
    }
    
    public static SimpleTime fromHMS (int h, int m, int s) {
        return isValidTime (h, m, s) ? new SimpleTime(h, m, s) : null;
    }
    
    public static SimpleTime fromSeconds (int s) {
        // For 3723 this gives hour 1, minute 62 % 60 = 2 and second 3; any total of 86400 or more
        // has hour 24 and gives null.
        int h = (s / 60) / 60;
        return (s < 0 || 24 <= h) ? null : new SimpleTime(h, s / 60 % 60, s % 60);
    }
    
    /**
     * Stores its arguments unchecked, so each caller validates them first.
     */
    private SimpleTime(int h, int m, int s) {
        hour = h; minute = m; second = s;
    }
    
    private static boolean isValidTime (int h, int m, int s) {
        return h >= 0 && h < 24 && m >= 0 && m < 60 && s >= 0 && s < 60;
    }
    
}

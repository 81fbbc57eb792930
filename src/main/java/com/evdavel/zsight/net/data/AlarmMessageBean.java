/*
 * Pairs an int addition with a list of LogsInfoBean entries through plain getters and setters; the
 * list is stored and returned by reference.
 */
package com.evdavel.zsight.net.data;

import java.util.List;

public class AlarmMessageBean {
    public int addition;
    public List<LogsInfoBean> alarmBeans;

    public int getAddition() {
        return addition;
    }

    public void setAddition(int addition) {
        this.addition = addition;
    }

    public List<LogsInfoBean> getAlarmBeans() {
        return alarmBeans;
    }

    public void setAlarmBeans(List<LogsInfoBean> alarmBeans) {
        this.alarmBeans = alarmBeans;
    }
}

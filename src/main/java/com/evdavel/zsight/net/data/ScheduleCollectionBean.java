package com.evdavel.zsight.net.data;

import java.util.List;

/**
 * The schedules of a device as the server lists them, and the reply's addition value.
 */
public class ScheduleCollectionBean {
    public int addition;
    public List<ScheduleItem> scheduleList;

    public List<ScheduleItem> getScheduleList() {
        return scheduleList;
    }

    public void setScheduleList(List<ScheduleItem> scheduleList) {
        this.scheduleList = scheduleList;
    }

    public void setAddition(int addition) {
        this.addition = addition;
    }
}

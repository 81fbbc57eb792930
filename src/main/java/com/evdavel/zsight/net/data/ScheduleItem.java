/*
 * Holds one on/off schedule entry (an id, an off time, an on time and a bit set of the weekdays it
 * repeats on) and turns it into display text. Items start from today's weekday, from a given flag
 * set, or from a JSON object whose times arrive as "HH:mm" strings. Times are then changed through
 * setCloseTime, setOpenTime or setTime. getTimeInterval builds its text from getCloseTime and
 * getOpenTime, which route to formatTime or formatTime1, and then adds localized labels. When both
 * times are empty, the entry counts as off all day.
 */
package com.evdavel.zsight.net.data;

import android.content.Context;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.SimpleTime;
import com.evdavel.zsight.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Weekday bits with Sunday lowest; repeat_day ORs any of them together, so 0x03 means Sunday
	 * and Monday and 0 means no day.
	 */
	public static final int FLAG_SUN	= 0x00000001;
	public static final int FLAG_MON	= 0x00000002;
	public static final int FLAG_TUE	= 0x00000004;
	public static final int FLAG_WED	= 0x00000008;
	public static final int FLAG_THU	= 0x00000010;
	public static final int FLAG_FRI	= 0x00000020;
	public static final int FLAG_SAT	= 0x00000040;

	public String schedule_id = "";
	public SimpleTime off_at = new SimpleTime();
	public SimpleTime on_at = new SimpleTime();
	public int repeat_day;

	private static final int HOURS_IN_HALF_DAY = 12;
	public static final String TIME_FORMAT = ":";
	public static final String AM = "AM";
	public static final String PM = "PM";
	public static final String zh_PM = "下午";
	public static final String zh_AM = "上午";

	/**
	 * Starts with only today's weekday bit set; a day value outside 0 to 6 leaves repeat_day at 0.
	 */
	public ScheduleItem() {
		// day of week counts from 0 (Sunday) to 6 (Saturday)
		switch (Utils.getCurrentDayOfWeek()) {
		case 0:
			repeat_day = FLAG_SUN;
			break;
		case 1:
			repeat_day = FLAG_MON;
			break;
		case 2:
			repeat_day = FLAG_TUE;
			break;
		case 3:
			repeat_day = FLAG_WED;
			break;
		case 4:
			repeat_day = FLAG_THU;
			break;
		case 5:
			repeat_day = FLAG_FRI;
			break;
		case 6:
			repeat_day = FLAG_SAT;
			break;
		default:
			repeat_day = 0;
			break;
		}
	}

	public ScheduleItem(int repeat_day_) {
		repeat_day = repeat_day_;
	}

	@Override
	public ScheduleItem clone() {
		// Builds fresh SimpleTime objects from this item's times, so setting hours on the clone
		// leaves this item's times alone.
		ScheduleItem aSchedule = new ScheduleItem(repeat_day);
		aSchedule.schedule_id = schedule_id;
		aSchedule.off_at = new SimpleTime(off_at);
		aSchedule.on_at = new SimpleTime(on_at);
		return aSchedule;
	}

	public boolean isOffAllday() {
		return off_at.isEmpty() && on_at.isEmpty();
	}

	/**
	 * Joins the localized names of the set bits, Sunday to Saturday, inside brackets. For example,
	 * repeat_day 0x22 gives "[Mon, Fri]" and 0 gives "[]". The Saturday branch needs no isFirst
	 * update because nothing follows it.
	 */
	public String stringOfRepeatday(Context aContext) {
		boolean isFirst = true;
		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append("[");
		if ((repeat_day & FLAG_SUN) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.sun));
			isFirst = false;
		}
		if ((repeat_day & FLAG_MON) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.mon));
			isFirst = false;
		}
		if ((repeat_day & FLAG_TUE) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.tue));
			isFirst = false;
		}

		if ((repeat_day & FLAG_WED) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.wed));
			isFirst = false;
		}

		if ((repeat_day & FLAG_THU) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.thu));
			isFirst = false;
		}

		if ((repeat_day & FLAG_FRI) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.fri));
			isFirst = false;
		}

		if ((repeat_day & FLAG_SAT) != 0) {
			String aInfix = isFirst ? "" : ", ";
			aBuilder.append(aInfix + aContext.getResources().getString(R.string.sat));
		}
		aBuilder.append("]");
		return aBuilder.toString();
	}

	/**
	 * formatTime writes hour 0 as "00" with the AM marker, so the checks below turn "00:00 AM" (or
	 * its Chinese form) into "12:00". When the off time is later than the on time, e.g. off 22:00
	 * and on 06:00, the next-day label goes before the on time.
	 */
	public String getTimeInterval(Context aContext) {
		String aCloseTime = getCloseTime(aContext, false);
		String aOpenTime = getOpenTime(aContext, false);
		if (aCloseTime.equals("00" + TIME_FORMAT + "00 " + AM)) {
			aCloseTime = "12" + TIME_FORMAT + "00 " + AM;
		}
		if (aOpenTime.equals("00" + TIME_FORMAT + "00 " + AM)) {
			aOpenTime = "12" + TIME_FORMAT + "00 " + AM;
		}

		if (aCloseTime.equals("00" + TIME_FORMAT + "00 " + PM)) {
			aCloseTime = "12" + TIME_FORMAT + "00 " + PM;
		}
		if (aOpenTime.equals("00" + TIME_FORMAT + "00 " + PM)) {
			aOpenTime = "12" + TIME_FORMAT + "00 " + PM;
		}
		if (aCloseTime.equals("00" + TIME_FORMAT + "00 " + zh_AM)) {
			aCloseTime = "12" + TIME_FORMAT + "00 " + zh_AM;
		}
		if (aOpenTime.equals("00" + TIME_FORMAT + "00 " + zh_AM)) {
			aOpenTime = "12" + TIME_FORMAT + "00 " + zh_AM;
		}
		if (aCloseTime.equals("00" + TIME_FORMAT + "00 " + zh_PM)) {
			aCloseTime = "12" + TIME_FORMAT + "00 " + zh_PM;
		}
		if (aOpenTime.equals("00" + TIME_FORMAT + "00 " + zh_PM)) {
			aOpenTime = "12" + TIME_FORMAT + "00 " + zh_PM;
		}
		if (off_at.isEmpty() && on_at.isEmpty()) {
			return aContext.getString(R.string.offallday).toLowerCase();
		} else if (off_at.compareTo(on_at) > 0) {
			return aContext.getString(R.string.offat) + aCloseTime + "-" + aContext.getString(R.string.nextday)
					+ aContext.getString(R.string.onat) + aOpenTime;
		} else {
			return aContext.getString(R.string.offat) + aCloseTime + "-" + aContext.getString(R.string.onat) + aOpenTime;
		}
	}

	/**
	 * isformat true gives 24-hour "HH:mm" text from formatTime1 with no marker; false gives
	 * 12-hour text with a marker from formatTime.
	 */
	public String getCloseTime(Context context, boolean isformat) {
		return isformat ? formatTime1(context, off_at, isformat) : formatTime(context, off_at, isformat);
	}

	public String getOpenTime(Context context, boolean isformat) {
		return isformat ? formatTime1(context, on_at, isformat) : formatTime(context, on_at, isformat);
	}

	public void setCloseTime(int aHour, int aMinute) {
		off_at.setHour(aHour);
		off_at.setMinute(aMinute);
	}

	public void setOpenTime(int aHour, int aMinute) {
		on_at.setHour(aHour);
		on_at.setMinute(aMinute);
	}

	/**
	 * Copies only hours and minutes into this item's own time objects; schedule_id and repeat_day
	 * stay as they are.
	 */
	public void setTime(ScheduleItem oSchedule) {
		off_at.setHour(oSchedule.off_at.hour());
		off_at.setMinute(oSchedule.off_at.minute());
		on_at.setHour(oSchedule.on_at.hour());
		on_at.setMinute(oSchedule.on_at.minute());
	}

	public void resetTime() {
		off_at.resetEmpty();
		on_at.resetEmpty();
	}

	/**
	 * schedule_id is not compared, so items with the same days and times but different ids are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof ScheduleItem) {
			ScheduleItem oSchedule = (ScheduleItem) o;
			return (repeat_day == oSchedule.repeat_day) && off_at.equals(oSchedule.off_at)
					&& on_at.equals(oSchedule.on_at);
		}
		return false;
	}

	/**
	 * Hours 12 to 23 take the PM marker and are reduced mod 12, with 0 turned into 12, so 12:30
	 * gives "12:30 PM" and 13:05 gives "01:05 PM". Hours below 12 keep their value, so 0:00 gives
	 * "00:00 AM". Hour and minute are zero-padded to two digits. The marker is added only when
	 * isformat is false, and it is in Chinese when ZsightApp.isZh is set.
	 */
	public static String formatTime(Context context, SimpleTime time, boolean isformat) {
		StringBuilder builder = new StringBuilder();
		boolean isAM = true;
		int aHour = time.hour();
		if (HOURS_IN_HALF_DAY <= aHour) {
			isAM = false;

			aHour %= HOURS_IN_HALF_DAY;
			if (aHour == 0) {
				aHour = HOURS_IN_HALF_DAY;
			}
		}

		String aHourStr = (10 <= aHour) ? (aHour + TIME_FORMAT) : ("0" + aHour + TIME_FORMAT);
		builder.append(aHourStr);
		String aMinuteStr = (10 <= time.minute()) ? (time.minute() + "") : ("0" + time.minute());
		builder.append(aMinuteStr);
		if (!isformat)
			if (ZsightApp.isZh) {
				builder.append(isAM ? (" " + zh_AM) : (" " + zh_PM));
			} else {
				builder.append(isAM ? " AM" : " PM");
			}
		return builder.toString();
	}

	/**
	 * getCloseTime and getOpenTime call this only with isformat true, which keeps the hour
	 * unchanged and adds no marker, giving 24-hour text such as "13:05".
	 */
	public static String formatTime1(Context context, SimpleTime time, boolean isformat) {
		StringBuilder builder = new StringBuilder();
		boolean isAM = true;
		int aHour = time.hour();
		if (HOURS_IN_HALF_DAY <= aHour) {
			isAM = false;

			if (!isformat) {
				aHour %= HOURS_IN_HALF_DAY;
			}
		}

		String aHourStr = (10 <= aHour) ? (aHour + TIME_FORMAT) : ("0" + aHour + TIME_FORMAT);
		builder.append(aHourStr);
		String aMinuteStr = (10 <= time.minute()) ? (time.minute() + "") : ("0" + time.minute());
		builder.append(aMinuteStr);
		if (!isformat)
			if (ZsightApp.isZh) {
				builder.append(isAM ? (" " + zh_AM) : (" " + zh_PM));
			} else {
				builder.append(isAM ? " AM" : " PM");
			}
		return builder.toString();
	}

	/**
	 * Reads repeat_day as a decimal string and off_at/on_at as "HH:mm"; for example, "22:30"
	 * splits into hour 22 and minute 30. Any failure is printed and swallowed, so the returned
	 * item keeps what was set before the failing step and defaults (today's weekday bit, fresh
	 * times) for the rest.
	 */
	public static ScheduleItem createFromJsonObj(JSONObject oObj) {
		ScheduleItem retInfo = new ScheduleItem();
		try {
			retInfo.schedule_id = oObj.getString("schedule_id");
			retInfo.repeat_day = Integer.valueOf(oObj.getString("repeat_day"));
			String aCloseTime = oObj.getString("off_at");
			String aOpenTime = oObj.getString("on_at");
			String[] aCloseItem = aCloseTime.split(":");
			String[] aOpenItem = aOpenTime.split(":");
			retInfo.setCloseTime(Integer.valueOf(aCloseItem[0]), Integer.valueOf(aCloseItem[1]));
			retInfo.setOpenTime(Integer.valueOf(aOpenItem[0]), Integer.valueOf(aOpenItem[1]));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retInfo;
	}
}

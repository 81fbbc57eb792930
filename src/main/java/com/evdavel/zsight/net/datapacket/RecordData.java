/*
 * Holds one channel's recording schedule: week, enable flag, delay and exactly four TimeTblSection
 * entries, which getByte joins in order into one array. setTimeTblSection must run before getByte,
 * or the list is still null.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.TimeTblSection;

import java.util.List;

public final class RecordData {
	public int channel;
	public byte week;
	public boolean isEnable;
	public byte delay;
	private List<TimeTblSection> timeTblSections;
	public byte[] getByte() {
		final byte[] b1 = timeTblSections.get(0).toArray();
		final byte[] b2 = timeTblSections.get(1).toArray();
		final byte[] b3 = timeTblSections.get(2).toArray();
		final byte[] b4 = timeTblSections.get(3).toArray();
		return DataUtils.build(b1, b2, b3, b4);
	}
	public void setTimeTblSection(List<TimeTblSection> aList) {
		// The list is kept as given, not copied, so later changes to it show up here.
		if (null == aList || aList.size() != 4)
			throw new IllegalArgumentException("The argument must not be null and argument'size must be 4!");
		timeTblSections = aList;
	}
	public RecordData() {
		channel = 0;
		week = 0;
		isEnable = false;
		delay = 0;
	}
	public List<TimeTblSection> getTimeTblSections() {
		return timeTblSections;
	}
	
}

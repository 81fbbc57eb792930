/*
 * Models the 16-channel recording schedule and converts it to and from little-endian bytes.
 * GroupRecordTask holds one RecordTask per channel, and each RecordTask holds eight
 * RecScheduleParameter entries plus 12 tail bytes. Each entry is 136 bytes, each channel 1100 and
 * all channels 17600; toArray appends changeinfo after them. parse must run before the query
 * methods, which read chTask without a null check.
 */
package com.evdavel.zsight.net.data;

import com.evdavel.zsight.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GroupRecordTask {

	/** MD报警 */
	public static final int ALARM_TYPE = 2;
	/** 定时 */
	public static final int RECORD_TYPE = 0;
	/** 手动 */
	public static final int MD_TYPE = 1;
	/** 所有 */
	public static final int MD_ALARM_TYPE = 3;

	public RecordTask[] chTask;
	public int changeinfo;

	public static final int LENGTH = 17604;

	public GroupRecordTask() {

	}

	/**
	 * Expects chTask to hold 16 non-null tasks, so that changeinfo lands at byte 17600 of the
	 * 17604-byte buffer.
	 */
	public byte[] toArray() {
		ByteBuffer mBb = ByteBuffer.allocate(LENGTH);
		// 采用小端序
		mBb.order(ByteOrder.LITTLE_ENDIAN);
		for (RecordTask Task : chTask) {
			mBb.put(Task.toArray());
		}
		mBb.putInt(changeinfo);
		return mBb.array();
	}

	/** 解析16个通道的录像计划 */
	public void parse(byte[] bytes) {
		// Only an exact 17600-byte block is accepted, which covers the channel tasks but not
		// changeinfo; any other input is logged and chTask keeps its previous value.
		if (bytes != null && bytes.length == 17600) {
			chTask = new RecordTask[16];
			for (int i = 0; i < 16; i++) {
				chTask[i] = new RecordTask();
				chTask[i].parse(getBytes(bytes, i * RecordTask.LENGTH, RecordTask.LENGTH));
			}
		} else {
			LogUtils.e(true, " bytes is bad data! ");
		}
	}

	/**
	 * Copies length bytes starting at Offset; throws if the source is shorter than Offset+length.
	 */
	private byte[] getBytes(byte[] bytes, int Offset, int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = bytes[Offset + i];
		}
		return b;
	}

	/**
	 * Collects day entries for every set channel bit (0–15) and day bit (0–6), channel first. For
	 * example, channel=0b101 and day=0b11 give ch0 day0, ch0 day1, ch2 day0, ch2 day1. Channels
	 * without a parsed task are skipped.
	 */
	public List<RecScheduleParameter> getRecScheduleParameter(int channel,
			int day) {
		List<RecScheduleParameter> list = new ArrayList<RecScheduleParameter>();
		for (int i = 0; i < 16; i++) {
			if ((channel & (1 << i)) != 0) {
				for (int j = 0; j < 7; j++) {
					if ((day & (1 << j)) != 0) {
						if(chTask[i] != null)
						list.add(chTask[i].timerTask[j]);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the task of the lowest set channel bit, so channel=0b1100 gives chTask[2]; returns
	 * null when none of bits 0–15 is set.
	 */
	public RecordTask getRecordTask(int channel) {
		for (int i = 0; i < 16; i++) {
			if ((channel & (1 << i)) != 0) {
				return chTask[i];
			}
		}
		return null;
	}

	/**
	 * Scans the selected days in ascending order and returns the table shared by all selected
	 * channels on the first day where they agree. Otherwise it falls back to the first usable
	 * channel's table on the last selected day, and failing that builds four sections of (0, 1439,
	 * 0, 0). An unknown type makes every lookup null, so it ends with those defaults.
	 */
	public TimeTblSection[] getSingleTimeTblSection(int channel, int day,
			int type) {
		int channel_default = -1;
		int day_default = -1;
		TimeTblSection[] tblSections = null;
		for (int j = 0; j < 7; j++) {
			if ((day & (1 << j)) != 0) {
				channel_default = -1;
				for (int i = 0; i < 16; i++) {
					if ((channel & (1 << i)) != 0) {
						if (chTask[i] != null 
								&& chTask[i].timerTask[j] != null) {
							TimeTblSection[] temp = getTimeTblSection(i, j,
									type);
							if (channel_default == -1) {
								channel_default = i;
								day_default = j;
								tblSections = temp;
							} else {
								if (isSame(temp, tblSections)) {
									tblSections = temp;
								} else {
									tblSections = null;
									break;
								}
							}
						}else{
							// A missing task or day entry stops this day's scan, so only the
							// channels checked before it decide the result.
							break;//跳出通道循环
						}
					}
				}
				// A non-null table here means every checked channel matched on this day, so the
				// day loop ends.
				if(tblSections != null)break;
			}
		}
		
		if(tblSections == null){
			if(channel_default != -1 && day_default != -1){
				tblSections = getTimeTblSection(channel_default, day_default, type);
			}
			if(tblSections == null){
				tblSections = new TimeTblSection[4];
				for(int i=0;i<4;i++){
					tblSections[i] = new TimeTblSection((short) 0, (short) 1439,
							(byte) 0, (short) 0);
				}
			}
			return tblSections;
		}else{
			return tblSections;
		}
	}

	/**
	 * RECORD_TYPE (0) selects timeTbl, MD_TYPE (1) mdTbl, ALARM_TYPE (2) alarmTbl and
	 * MD_ALARM_TYPE (3) aorMTbl; any other value yields null.
	 */
	private TimeTblSection[] getTimeTblSection(int channel, int day, int type) {
		TimeTblSection[] timeTbl = null;
		switch (type) {
		case RECORD_TYPE:
			timeTbl = chTask[channel].timerTask[day].timeTbl;
			break;
		case MD_TYPE:
			timeTbl = chTask[channel].timerTask[day].mdTbl;
			break;
		case ALARM_TYPE:
			timeTbl = chTask[channel].timerTask[day].alarmTbl;

			break;
		case MD_ALARM_TYPE:
			timeTbl = chTask[channel].timerTask[day].aorMTbl;
			break;
		default:
			break;
		}
		return timeTbl;
	}

	/**
	 * Compares section by section through their serialized bytes; null arrays, null items or
	 * differing lengths count as different.
	 */
	private boolean isSame(TimeTblSection[] temp, TimeTblSection[] tbl) {
		if (temp == null || tbl == null || temp.length != tbl.length)
			return false;
		for (int i = 0; i < tbl.length; i++) {
			if(temp[i] == null || tbl[i] == null)return false;
				
			if (!Arrays.equals(temp[i].toArray(), tbl[i].toArray())) {
				return false;
			}
		}
		return true;
	}

  /**
   * One channel is eight schedule entries followed by 12 bytes of flags and reserved data:
   * 8*136+12 = 1100 bytes, with the tail starting at byte 1088.
   */
  public final class RecordTask{
	public RecScheduleParameter[] timerTask;
	public byte timerSwitch;
	public byte powerRecEnable;
	public byte preRecordTime;
	public byte recordDelay;
	public byte preRecordTimeValid;
	public byte recordDelayValid;

	public byte[] reserved;
	public static final int LENGTH_TASK = 8;
	public static final int LENGTH_RESERVED = 6;
	public static final int LENGTH = LENGTH_TASK
			* RecScheduleParameter.LENGTH
			+ 12;

	public RecordTask() {
		;
	}

	public RecordTask(RecScheduleParameter[] timerTask, byte timerSwitch,
			byte powerRecEnable, byte preRecordTime, byte recordDelay,
			byte preRecordTimeValid, byte recordDelayValid, byte[] reserved) {
		this.timerTask = timerTask;
		this.timerSwitch = timerSwitch;
		this.powerRecEnable = powerRecEnable;
		this.preRecordTime = preRecordTime;
		this.recordDelay = recordDelay;
		this.preRecordTimeValid = preRecordTimeValid;
		this.recordDelayValid = recordDelayValid;
		this.reserved = reserved;
	}

	/**
	 * timerTask must hold 8 entries and reserved 6 bytes for the output to match the 1100-byte
	 * layout that parse reads.
	 */
	public byte[] toArray() {
		ByteBuffer mBb = ByteBuffer.allocate(LENGTH);
		// 采用小端序
		mBb.order(ByteOrder.LITTLE_ENDIAN);
		// 注意 结构体内成员得顺序 上面很清楚, 不要写错了
		for (RecScheduleParameter Rsp : timerTask) {
			mBb.put(Rsp.toArray());
		}

		mBb.put(timerSwitch);
		mBb.put(powerRecEnable);
		mBb.put(preRecordTime);
		mBb.put(recordDelay);
		mBb.put(preRecordTimeValid);
		mBb.put(recordDelayValid);
		mBb.put(reserved);

		return mBb.array();

	}

	public void parse(byte[] bytes) {
		timerTask = new RecScheduleParameter[LENGTH_TASK];
		for (int i = 0; i < LENGTH_TASK; i++) {
			timerTask[i] = new RecScheduleParameter();
			timerTask[i]
					.parse(getBytes(bytes, i * RecScheduleParameter.LENGTH,
							RecScheduleParameter.LENGTH));
		}
		int Offset = LENGTH_TASK * RecScheduleParameter.LENGTH;
		int length = 12;
		ByteBuffer buf = ByteBuffer.allocate(length);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(bytes, Offset, length);
		buf.position(0);
		timerSwitch = buf.get();
		powerRecEnable = buf.get();
		preRecordTime = buf.get();
		recordDelay = buf.get();
		preRecordTimeValid = buf.get();
		recordDelayValid = buf.get();
		reserved = new byte[LENGTH_RESERVED];
		buf.get(reserved);
	}

}

/**
 * One day entry of 136 bytes: four tables of four 8-byte sections (128 bytes), then weekDay,
 * trigeType and six reserved bytes.
 */
public final class RecScheduleParameter {
	/** 每星期中每天的定时子计划: "星期日、星期一、星期二、...、 星期六" */
	public TimeTblSection[] timeTbl;
	/** 每星期中每天的移动侦测子计划: "星期日、星期一、星期二、...、 星期六" */
	public TimeTblSection[] mdTbl;
	/** 每星期中每天的Alarm子计划: "星期日、星期一、星期二、...、 星期六" */
	public TimeTblSection[] alarmTbl;
	/** 每星期中每天的AorMD子计划: "星期日、星期一、星期二、...、 星期六" */
	public TimeTblSection[] aorMTbl;
	/** 星期值: "星期日,星期一:BIT0,BIT1,...星期六:BIT6" */
	public byte weekDay;
	/** 录像触发类型 0-->定时录像 1-->移动侦测录像 2-->报警录像 3-->移动侦测或者报警录像 */
	public byte trigeType;
	/** 保留 */
	public byte[] reserved;

	/** 长度: 16个时间段 * 8字节 + 8字节 */
	public static final int LENGTH = 136;
	public static final int LENGTH_TIMETBL = 4;

	/** 保留长度 */
	public static final int LENGTH_RESERVED = 6;

	public RecScheduleParameter() {
		super();
	}

	public RecScheduleParameter(TimeTblSection[] timeTbl,
			TimeTblSection[] mdTbl, TimeTblSection[] alarmTbl,
			TimeTblSection[] aorMTbl, byte weekDay, byte trigeType,
			byte[] reserved) {
		this.timeTbl = timeTbl;
		this.mdTbl = mdTbl;
		this.alarmTbl = alarmTbl;
		this.aorMTbl = aorMTbl;
		this.weekDay = weekDay;
		this.trigeType = trigeType;
		this.reserved = reserved;
	}

	/**
	 * Each table must hold four non-null sections and reserved six bytes to fill exactly 136 bytes
	 * in the order parse expects.
	 */
	public byte[] toArray() {
		ByteBuffer mBb = ByteBuffer.allocate(LENGTH);

		mBb.order(ByteOrder.LITTLE_ENDIAN);

		for (TimeTblSection timetbl : timeTbl) {
			mBb.put(timetbl.toArray());
		}

		for (TimeTblSection mdtbl : mdTbl) {
			mBb.put(mdtbl.toArray());
		}

		for (TimeTblSection alarmtbl : alarmTbl) {
			mBb.put(alarmtbl.toArray());
		}

		for (TimeTblSection aormtbl : aorMTbl) {
			mBb.put(aormtbl.toArray());
		}

		mBb.put(weekDay);
		mBb.put(trigeType);
		mBb.put(reserved);

		return mBb.array();
	}

	/**
	 * Tables lie back to back: timeTbl at bytes 0–31, mdTbl at 32–63, alarmTbl at 64–95 and
	 * aorMTbl at 96–127, with the tail at 128. For example, alarmTbl[1] is read at (1+8)*8 = 72.
	 */
	public void parse(byte[] mData) {
		timeTbl = new TimeTblSection[LENGTH_TIMETBL];
		for (int i = 0; i < LENGTH_TIMETBL; i++) {
			timeTbl[i] = new TimeTblSection();
			timeTbl[i].parse(mData, i * 8,
					8);
		}

		mdTbl = new TimeTblSection[LENGTH_TIMETBL];
		for (int i = 0; i < LENGTH_TIMETBL; i++) {
			mdTbl[i] = new TimeTblSection();
			mdTbl[i].parse(mData, (i + LENGTH_TIMETBL)
					* 8, 8);
		}

		alarmTbl = new TimeTblSection[LENGTH_TIMETBL];
		for (int i = 0; i < LENGTH_TIMETBL; i++) {
			alarmTbl[i] = new TimeTblSection();
			alarmTbl[i].parse(mData, (i + LENGTH_TIMETBL * 2)
					* 8, 8);
		}

		aorMTbl = new TimeTblSection[LENGTH_TIMETBL];
		for (int i = 0; i < LENGTH_TIMETBL; i++) {
			aorMTbl[i] = new TimeTblSection();
			aorMTbl[i].parse(mData, (i + LENGTH_TIMETBL * 3)
					* 8, 8);
		}

		int Offset = LENGTH_TIMETBL * 4 * 8;
		int length = 8;
		ByteBuffer buf = ByteBuffer.allocate(length);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(mData, Offset, length);
		buf.position(0);
		weekDay = buf.get();
		trigeType = buf.get();
		reserved = new byte[LENGTH_RESERVED];
		buf.get(reserved);
	}
}
}

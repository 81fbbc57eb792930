/*
 * Decodes a directory listing of recorded files from a ByteBuffer. parseData reads an int count,
 * then that many fixed 124-byte RecDirent entries, each reading its own fields from the same
 * buffer position. putToList filters the entries by file name pattern. Each RecDirent maps between
 * times, a percent scaled to 0-10000 and byte offsets, or converts itself into a PlaybackNode.
 * mDuta is set only in RecDirent.parseData, so the time and offset methods depend on parseData
 * having run.
 */
package com.evdavel.zsight.net.data;

import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.nio.ByteBuffer;
import java.util.List;

public class RecordFileName {
    /**
     * Minimum remaining bytes parseData needs; with exactly 128, the 4-byte count leaves room for
     * one 124-byte entry.
     */
    public static final int LENGTH = 128;

    public int fileNb;
    /**
     * Stays null until parseData sees a positive count or takes the fallback path; the fallback
     * allocates 10 slots even when fewer get filled.
     */
    public RecDirent[] namelist = null;
    public static final int DISPLAY_MAX_NUM = 10;

    private Boolean flag=false;
    /**
     * Appends to the given list without clearing it, scanning the first fileNb slots, so fileNb
     * must not exceed the filled slots; parseData sets both together.
     */
    public void putToList(List<RecDirent> aList) {

        if (namelist != null && namelist.length > 0) {
            int i;
            for (i = 0; i < fileNb; i++) {
                if (namelist[i].IsValidateFileName()) {
                    aList.add(namelist[i]);
                }
            }
        }
    }

    public void parseData(ByteBuffer aBuffer) {
        if (aBuffer != null && aBuffer.remaining() >= LENGTH) {
            fileNb = aBuffer.getInt() & 0xFFFFFFFF;
            LogUtils.e("parseData fileNb" + fileNb);
            // The count is trusted only up to what the remaining bytes hold: a claimed 5 with 372
            // bytes left gives 372/124 = 3 entries.
            int nMaxCount = aBuffer.remaining() / RecDirent.LENGTH;
            if (fileNb > nMaxCount) {
                fileNb = nMaxCount;
            }
            // A zero or negative count goes to the else branch, which parses as many whole entries
            // as fit, up to DISPLAY_MAX_NUM, and sets fileNb to the number parsed.
            if (fileNb > 0) {
                namelist = new RecDirent[fileNb];
                for (int i = 0; i < fileNb; ++i) {
                    namelist[i] = new RecDirent();
                    namelist[i].parseData(aBuffer);
                }
            }else{
                try {
                    namelist = new RecDirent[DISPLAY_MAX_NUM];
                    int nCount = 0;
                    while (aBuffer.remaining() >= RecDirent.LENGTH && nCount < DISPLAY_MAX_NUM) {
                        try {
                            namelist[nCount] = new RecDirent();
                            namelist[nCount].parseData(aBuffer);
                            nCount++;
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fileNb = nCount;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder tStringBuilder = new StringBuilder();
        for (int i = 0; i < fileNb; i++) {
            // Only the first DISPLAY_MAX_NUM entries are printed even when fileNb is larger.
            if (i < DISPLAY_MAX_NUM) {
                tStringBuilder.append(namelist[i].toString());
            }
        }
        return tStringBuilder.toString();
    }

    //-----RecDirent---------start
    public class RecDirent {
        /**
         * 2 shorts, 6 ints and a 96-byte name give 124 bytes per entry, matching what parseData
         * consumes.
         */
        public static final int LENGTH = 2 * 2 + 4 * 6 + 96;

        public short d_ino;
        public short lock;//文件锁定
        public int start_time;
        public int end_time;
        public int filesize;
        public int channel;//通道号
        public int m_filetype;//录像类型
        public int m_alarmtype;//录像子类型
        public byte[] d_name = new byte[96];
        /**
         * Playback position on the 0-10000 scale used by GetTime and setCurrPercentByTime; each
         * parseData resets it to 0.
         */
        public int mPercent = 0;
        public int mDuta;
        @Override
        public String toString() {
            String tValue = " d_ino=" + (int)d_ino;
            tValue += " lock=" + (int)lock;
            tValue += " start_time=" + start_time;
            tValue += " end_time=" + end_time;
            tValue += " filesize=" + filesize;
            tValue += " channel=" + channel;
            tValue += " m_filetype=" + m_filetype;
            tValue += " m_alarmtype=" + m_alarmtype;
            tValue += " d_name=" + GetFileName();
            return tValue;
        }

        // first digit of the fifth '-'-separated part of the short file name, 5 if absent
        public int getReFileVideoSize(){
            int Type = 5;
            String str = GetShortFileName();
            String[] strings = str.split("-");
            if (strings != null && strings.length >= 5) {
                try {
                    // A fifth part that is empty or starts with a non-digit throws inside the try
                    // and leaves the default 5.
                    Type = Integer.valueOf(strings[4].substring(0, 1));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return Type;
        }

        /**
         * Rejects names with fewer than five '-' parts or with equal third and fourth parts:
         * a-b-10-10-3 fails and a-b-10-11-3 passes. Any exception, such as splitting a null short
         * name, counts as valid.
         */
        public boolean IsValidateFileName() {
            boolean tIsValidate = true;
            try {
                String str = GetShortFileName();
                String[] strings = str.split("-");
                if (strings != null && strings.length >= 5) {
                    if (strings[2].equals(strings[3])) {
                        tIsValidate = false;
                    } else {
                        tIsValidate = true;
                    }
                } else {
                    tIsValidate = false;
                }
            }catch (Exception e) {
                tIsValidate = true;
                e.printStackTrace();
            }
            return tIsValidate;
        }

        public void parseData(ByteBuffer aBuffer) {
            d_ino = (short) (aBuffer.getShort() & 0xFFFF);
            lock = (short) (aBuffer.getShort() & 0xFFFF);
            start_time = aBuffer.getInt() & 0xFFFFFFFF;
            end_time = aBuffer.getInt() & 0xFFFFFFFF;
            filesize = aBuffer.getInt() & 0xFFFFFFFF;
            channel = aBuffer.getInt() & 0xFFFFFFFF;
            m_filetype = aBuffer.getInt() & 0xFFFFFFFF;
            m_alarmtype = aBuffer.getInt() & 0xFFFFFFFF;
            mPercent = 0;
            // int subtraction, so an end_time before start_time gives a negative duration.
            mDuta = end_time - start_time;

            aBuffer.get(d_name);
        }

        public int GetTime(int aPercent) {
            // Start 1000, mDuta 600 and aPercent 5000 give 1000 + 600*5000/10000 = 1300; the
            // product is int arithmetic.
            return start_time + mDuta*aPercent / 10000;
        }

        public long GetOffset(int aPercent) {
            // Multiplies in long before dividing by 10: filesize 1000 and aPercent 5 give 500.
            return (long)filesize*aPercent / 10;
        }

        public long GetOffsetByTime(int aTime) {
            long tOffset = 0;
            // A zero duration returns 0 rather than dividing by zero.
            if (mDuta == 0) {
                tOffset = 0;
            } else {
                int tCurrDuta = aTime - start_time;
                // The inner quotient is integer: start 1000, mDuta 600 and aTime 1300 give
                // 300*1000/600 = 500, which is then multiplied by filesize.
                tOffset = (long)filesize*(tCurrDuta*1000/mDuta);
            }

            return tOffset;
        }

        public int GetPercentByTime(int aTime) {
            int tPercent = 0;
            if (mDuta == 0) {
                tPercent = 0;
            } else {
                int tCurrDuta = aTime - start_time;
                // mDuta is nonzero here, so this branch catches a negative duration and returns
                // 100. A positive one gives an unclamped result: 300*10000/600 = 5000, or above
                // 10000 for times past end_time.
                if (mDuta <= 0) {
                    tPercent = 100;
                } else {
                    tPercent = tCurrDuta*10000/mDuta;
                }
            }
            return tPercent;
        }

        public void setCurrPercent(int aCurrPercent) {
            mPercent = aCurrPercent;
        }

        public void setCurrPercentByTime(int aTime) {
            if (mDuta != 0) {
                int tCurrDuta = aTime - start_time;
                mPercent = tCurrDuta*10000/mDuta;
                // Clamped to 0..10000, so a time before start_time gives 0 and one after end_time
                // gives 10000; with mDuta 0 the previous mPercent is kept.
                if (mPercent < 0 || mPercent > 10000) {
                    if (mPercent < 0) {
                        mPercent = 0;
                    } else {
                        mPercent = 10000;
                    }
                }
            }
        }

        public long getCurrOffset() {
            // Same filesize*percent/10 formula as GetOffset, applied to the stored mPercent.
            return (long)filesize*mPercent / 10;
        }

        public String GetFileName() {
            return DataUtils.get264FileName(d_name);
        }

        public String GetShortFileName() {
            String tFullFileName = DataUtils.get264FileName(d_name);
            return Utils.GetShortFileName(tFullFileName);
        }

        /**
         * Starts at mode 0 and offset 0. The arraycopy moves all 96 name bytes, so
         * PlaybackNode.d_name must be at least that long or an IndexOutOfBoundsException is
         * thrown.
         */
        public PlaybackNode toPlayBackNdoe() {
            PlaybackNode nPlayBackNode = new PlaybackNode();
            nPlayBackNode.p_mode = 0;
            nPlayBackNode.p_offset = 0;
            nPlayBackNode.start_time = start_time;
            nPlayBackNode.end_time = end_time;
            nPlayBackNode.filesize = filesize;
            nPlayBackNode.m_filetype = m_filetype;
            System.arraycopy(d_name, 0, nPlayBackNode.d_name, 0, d_name.length);
            return nPlayBackNode;
        }
    }
    //-----RecDirent---------end
}

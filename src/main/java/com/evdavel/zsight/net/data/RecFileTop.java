/*
 * Decodes a fixed 512-byte little-endian record file header into nested objects. parseHeader
 * copies the bytes into a ByteBuffer and passes it to VideoFileInfo.parseData. That method reads
 * its own fields and calls VideoParam, AudioParam and ChannelParam parseData as it reaches them,
 * all advancing one shared buffer position. Because of that shared position, the call order inside
 * VideoFileInfo.parseData fixes the byte layout. The 112 bytes decoded this way are followed by
 * 400 raw bytes kept in recv, which together fill exactly LENGTH.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecFileTop {
    /**
     * Size of the header in bytes; parseHeader ignores shorter input and reads only the first
     * LENGTH bytes of longer input.
     */
    public static final int LENGTH = 512;


    /**
     * Trailing bytes kept undecoded; its 400 bytes plus the 112 read by VideoFileInfo.parseData
     * add up to LENGTH, so the final get consumes the buffer exactly.
     */
    public byte[] recv = new byte[400];
    /**
     * The nested param objects are inner-class instances created by field initializers, so they
     * exist before any parse.
     */
    public VideoFileInfo mVideoFileInfo = new VideoFileInfo();


    /**
     * Null or short input leaves every field at its prior value and raises no error, so nothing
     * tells the caller the parse was skipped.
     */
    public void parseHeader(byte[] aRecFileTop){
        if (aRecFileTop != null && aRecFileTop.length >= LENGTH) {
            // Copying into a fresh buffer sets the byte order without touching the caller's array
            // and caps reads at LENGTH bytes.
            ByteBuffer nBuff = ByteBuffer.allocate(LENGTH);
            nBuff.order(ByteOrder.LITTLE_ENDIAN);
            nBuff.put(aRecFileTop, 0, LENGTH);
            // put left the position at 512; without rewinding to 0 the first getInt would throw
            // BufferUnderflowException.
            nBuff.position(0);

            mVideoFileInfo.parseData(nBuff);
            // Runs after VideoFileInfo.parseData has moved the position to 112, so recv receives
            // bytes 112 to 511.
            nBuff.get(recv);
        }
    }


    @Override
    public String toString() {
        return mVideoFileInfo.toString();
    }
    //-----VideoParam---------start
    public class VideoParam {
        public int m_size ;
        public int m_magic;

        @Override
        public String toString() {
            String tValue = " m_magic=" + m_magic ;
            tValue += " m_size=" + m_size;
            return tValue;
        }

        public void parseData(ByteBuffer aBuffer) {
            // Masking an int with 0xFFFFFFFF leaves it unchanged, so values with the top bit set
            // stay negative.
            m_magic = aBuffer.getInt() & 0xFFFFFFFF;
            m_size = aBuffer.getInt() & 0xFFFFFFFF;
        }
    }
    //-----VideoParam---------end


    //-----AudioParam---------start
    public class AudioParam {
        public byte m_bitswidth;
        public byte[] m_reserved1 = new byte[3];
        public int m_bitRate;//音频码率
        public int m_sampleRate;

        @Override
        public String toString() {
            String tValue = " m_bitswidth=" + (int)m_bitswidth ;
            tValue += " m_bitRate=" + m_bitRate ;

            tValue += " m_sampleRate=" + m_sampleRate ;
            return tValue;
        }

        /**
         * Consumes 12 bytes: one width byte, three reserved bytes and two little-endian ints.
         */
        public void parseData(ByteBuffer aBuffer) {
            // The mask and byte cast keep the raw signed byte, so a stored 0xC8 is held, and
            // printed by toString, as -56.
            m_bitswidth = (byte) (aBuffer.get() & 0xFF);
            aBuffer.get(m_reserved1);
            m_bitRate = aBuffer.getInt() & 0xFFFFFFFF;
            m_sampleRate = aBuffer.getInt() & 0xFFFFFFFF;
        }
    }
    //-----AudioParam---------end

    //-----ChannelParam---------start
    public class ChannelParam {
        public byte chlIndex;
        public byte frameRate;//录像帧率
        public byte resolution;//分辨率
        public byte reserved1;
        public byte[] chlName = new byte[16];

        @Override
        public String toString() {
            String tValue = " chlIndex=" + (int) chlIndex;
            tValue += " frameRate=" + (int) frameRate;
            tValue += " resolution=" + (int) resolution;
            // new String decodes all 16 bytes with the platform default charset, so any zero
            // padding stays in the text as NUL characters.
            tValue += " chlName=" + new String(chlName);
            return tValue;
        }

        /**
         * Consumes 20 bytes: four single bytes, then the 16-byte name.
         */
        public void parseData(ByteBuffer aBuffer) {
            chlIndex = (byte) (aBuffer.get() & 0xFF);
            frameRate = (byte) (aBuffer.get() & 0xFF);
            resolution = (byte) (aBuffer.get() & 0xFF);
            reserved1 = (byte) (aBuffer.get() & 0xFF);
            aBuffer.get(chlName);
        }
    }
    //-----ChannelParam---------end


    //-----VideoFileInfo---------start
    public class VideoFileInfo {
        public VideoParam mVideoParams = new VideoParam();
        public byte[] m_VerDev = new byte[28];//视屏版本
        public byte m_VerFile;//视频文件版本

        public byte m_BegYear;//开始时间的年、月、日、时、分、秒；
        public byte m_BegMonth;
        public byte m_BegDay;
        public byte m_BegHour;
        public byte m_BegMinute;
        public byte m_BegSecond;

        public byte m_EndYear;//结束时间的年、月、日、时、分、秒。
        public byte m_EndMonth;
        public byte m_EndDay;
        public byte m_EndHour;
        public byte m_EndMinute;
        public byte m_EndSecond;

        public byte m_ChlCount;//录像通道数
        public byte m_RecType;//录像类型
        public byte m_FileProtected;//文件锁定
        public byte m_Reserved3;
        public byte m_VideoType;
        public short m_DevNo;//当前录像的盘号
        public AudioParam mAudioParams = new AudioParam();
        public int m_IndexTblOffset;//索引表偏移
        public int m_MovieOffset;//媒体数据偏移
        public short m_nDevType;//设备类型
        public byte m_DateShowFmt;
        public byte m_pad0;
        public byte[] m_cDevType = new byte[12];//设备类型
        public ChannelParam mChannelParams = new ChannelParam();

        @Override
        public String toString() {
            String tValue = " mVideoParams=" + mVideoParams.toString();
            tValue += " m_VerDev=" + new String(m_VerDev);
            tValue += " m_VerFile=" + (int)m_VerFile;
            // Each date part is one byte widened with its sign, with no padding or calendar check,
            // so a stored 0xC8 prints as -56.
            tValue += " StartTime="+(int)m_BegYear + "-"+(int)m_BegMonth+"-"+(int)m_BegDay+" "+(int)m_BegHour+":"
                    +(int)m_BegMinute+":"+(int)m_BegSecond;
            tValue += " EndTime="+(int)m_EndYear + "-"+(int)m_EndMonth+"-"+(int)m_EndDay+" "+(int)m_EndHour+":"
                    +(int)m_EndMinute+":"+(int)m_EndSecond;
            tValue += " m_ChlCount=" + (int)m_ChlCount;
            tValue += " m_RecType=" + (int)m_RecType;
            tValue += " m_FileProtected=" + (int)m_FileProtected;
            tValue += " m_VideoType=" + (int)m_VideoType;
            tValue += " m_DevNo=" + (int)m_DevNo;
            tValue += " mAudioParams=" + mAudioParams.toString();
            tValue += " m_IndexTblOffset=" + m_IndexTblOffset;
            tValue += " m_MovieOffset=" + m_MovieOffset;
            tValue += " m_nDevType=" + (int)m_nDevType;
            tValue += " m_cDevType=" + new String(m_cDevType);
            tValue += " mChannelParams=" + mChannelParams.toString();
            return tValue;
        }

        /**
         * Reads 112 bytes; only read order matters, not declaration order: the byte after
         * m_FileProtected goes to m_pad0, and m_Reserved3 is read after m_nDevType. Offsets:
         * VideoParam 0-7, m_VerDev 8-35, m_VerFile 36, start time 37-42, end time 43-48, m_DevNo
         * 54-55, AudioParam 56-67, the two offsets 68-75, m_cDevType 80-91, ChannelParam 92-111.
         */
        public void parseData(ByteBuffer aBuffer) {
            mVideoParams.parseData(aBuffer);
            aBuffer.get(m_VerDev);
            m_VerFile = (byte) (aBuffer.get() & 0xff);

            m_BegYear = (byte) (aBuffer.get() & 0xff);
            m_BegMonth = (byte) (aBuffer.get() & 0xff);
            m_BegDay = (byte) (aBuffer.get() & 0xff);
            m_BegHour= (byte) (aBuffer.get() & 0xff);
            m_BegMinute = (byte) (aBuffer.get() & 0xff);
            m_BegSecond = (byte) (aBuffer.get() & 0xff);

            m_EndYear = (byte) (aBuffer.get() & 0xFF);
            m_EndMonth = (byte) (aBuffer.get() & 0xFF);
            m_EndDay = (byte) (aBuffer.get() & 0xFF);
            m_EndHour = (byte) (aBuffer.get() & 0xFF);
            m_EndMinute = (byte) (aBuffer.get() & 0xFF);
            m_EndSecond = (byte) (aBuffer.get() & 0xFF);

            m_ChlCount = (byte) (aBuffer.get() & 0xFF);
            m_RecType= (byte) (aBuffer.get() & 0xFF);
            m_FileProtected= (byte) (aBuffer.get() & 0xFF);
            m_pad0 = (byte) (aBuffer.get() & 0xFF);
            m_VideoType = (byte) (aBuffer.get() & 0xFF);
            // Two little-endian bytes; the mask and short cast keep the signed value.
            m_DevNo = (short) (aBuffer.getShort() & 0xFFFF);

            mAudioParams.parseData(aBuffer);
            m_IndexTblOffset = aBuffer.getInt() & 0xFFFFFFFF;
            m_MovieOffset = aBuffer.getInt() & 0xFFFFFFFF;

            m_nDevType = (short) (aBuffer.getShort()  & 0xFFFF);
            m_Reserved3 = (byte) (aBuffer.get() & 0xFF);
            m_DateShowFmt = (byte) (aBuffer.get() & 0xFF);
            aBuffer.get(m_cDevType);

            mChannelParams.parseData(aBuffer);
        }
    }
    //-----VideoFileInfo---------end
}

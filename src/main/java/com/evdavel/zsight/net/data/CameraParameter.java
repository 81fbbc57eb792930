/*
 * Converts per-channel encoding and overlay settings for 16 channels to and from a 580-byte
 * little-endian record. parse slices the input into 16 ChannelParameter records of 36 bytes and
 * decodes each, and toArray writes them back followed by changeinfo. getChannelParameter maps a
 * channel bit mask to one parsed record. setTitle and getTitle convert the fixed 17-byte GBK
 * title.
 */
package com.evdavel.zsight.net.data;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 查询通道参数
 *
 */
public final class CameraParameter
{
    /**
     * 每路的信息
     */
    public ChannelParameter[] channelParameter;
    
    /**
     * 哪一个bit位为1，代表哪一个通道发生了变化。
     * 当客户端调用命令设置候，根据channel里相同的内容，判断哪个bit位为1，
     * 就是哪个通道发生了变化。
     */
    public int changeinfo;
    
    /**
     * 结构长度
     */
    public static final int LENGTH = 580;
    
    /**
     * android结构体序列化
     * @return
     */
    public byte[] toArray()
    {
        // 580 is 16 records of 36 bytes plus 4 for changeinfo, so channelParameter must hold 16
        // entries, each with a 17-byte title and a 3-byte reserved array.
        ByteBuffer buff = ByteBuffer.allocate(LENGTH);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        
        for(ChannelParameter aParameter : channelParameter)
        {
            buff.put(aParameter.toArray());
        }
        buff.putInt(this.changeinfo);
        return buff.array();
    }
    

    /**
     * 根据通道号获得
     * @param appChannel 通道号
     * @return
     */
    public ChannelParameter getChannelParameter(int appChannel)
    {
        ChannelParameter param = null;
        // Returns the record for the lowest set bit: appChannel 8 gives channelParameter[3], and 0
        // or only bits above 15 give null.
        for(int i = 0; i < 16; i++)
        {
            if((appChannel&(1<<i)) != 0)
            {
                param = channelParameter[i];
                break;
            }
        }
        return param;
    }
    
    /**
     * 反序列化Android结构体
     * @param aData
     */
    public void parse(byte[] aData)
    {
        // aData needs at least 576 bytes, or put throws IndexOutOfBoundsException. Record i starts
        // at i × 36 (record 2 at 72), and the trailing changeinfo is not read.
        channelParameter = new ChannelParameter[16];
        for(int i = 0; i < 16; i++)
        {
            // A fresh buffer per record restarts each parse at position 0.
            ByteBuffer buff = ByteBuffer.allocate(ChannelParameter.LENGTH);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(aData, i * ChannelParameter.LENGTH, ChannelParameter.LENGTH);
            buff.position(0);
            
            channelParameter[i] = new ChannelParameter();
            channelParameter[i].parse(buff);
        }
        
    }
    
    /**
     * 每一路通道信息
     * 
     */
    public static final class ChannelParameter
    {
        /**
         * 视频开关0-关闭，1-打开
         */
        public byte videoSwitch;
        public static final byte SWITCH_OFF = 0;
        public static final byte SWITCH_ON = 1;
        
        /**
         * 音频开关0-关闭，1-打开
         */
        public byte audioSwitch;
        
        /**
         * 子码流编码开关
         */
        public byte subEncSwitch;
        
        /**
         * 子码流音频编码开关
         */
        public byte subAudioEncSwitch;
        
        /**
         * 通道名称，GBK编码方式，共17字节
         */
        public byte[] title;
        /**
         * Fixed title size; setTitle always yields exactly this many bytes, which toArray needs to
         * keep the record at 36 bytes.
         */
        public static final int LENGTH_TITLE = 17;
        
        /**
         * 帧率，范围1至30，NTSC（N制）1至30，PAL（P制）1至25
         */
        public byte frameRate;
        /**
         * Frame-rate limits are not applied by parse, toArray or any setter here; the byte is
         * stored as received.
         */
        public static final byte FRAMERATE_MIN = 1;
        public static final byte FRAMERATE_NTSC_MAX = 30;
        public static final byte FRAMERATE_PAL_MAX = 25;
        
        /**
         * 分辨率，具体值请参考录像分辨率。D1(0)，HD1(1)，CIF(2)，QCIF(3)，1080P(4)，720P(5)，VGA(6)，QVGA(7)
         */
        public byte definition;
        /**
         * Resolution codes are stored raw in definition; values outside 0 to 7 pass through
         * unchanged.
         */
        public static final byte DEFINITION_D1 = 0;
        public static final byte DEFINITION_HD1 = 1;
        public static final byte DEFINITION_CIF = 2;
        public static final byte DEFINITION_QCIF = 3;
        public static final byte DEFINITION_1080P = 4;
        public static final byte DEFINITION_720P = 5;
        public static final byte DEFINITION_VGA = 6;
        public static final byte DEFINITION_QVDA = 7;
        
        
        /**
         * 录像画质0-最好，1-较好，2-好，3-一般，4-差
         */
        public byte quality;
        public static final byte QUALITY_BEST = 0;
        public static final byte QUALITY_BETTER = 1;
        public static final byte QUALITY_GOOD = 2;
        public static final byte QUALITY_GENERAL = 3;
        public static final byte QUALITY_LACK = 4;
        
        /**
         * 编码类型，0-VBR，1-CBR
         */
        public byte encType;
        public static final byte ENCTYPE_VBR = 0;
        public static final byte ENCTYPE_CBR = 1;
        /////////////////////////////////////////////////////////////////////////////
        
        /**
         * 子码流分辨率
         */
        public byte subDefinition;
        
        /**
         * 子码流画质
         */
        public byte subQuality;
        
        /**
         * 子码流帧率
         */
        public byte subFrameRate;
        
        /**
         * 子码流编码类型
         */
        public byte subEncType;
        
        /**
        * 以下是四字节对齐
        */
        
        /**
         * 录像延时
         */
        public byte recDelay;
        
        /**
         * 预录时长
         */
        public byte preRecTime;
        
        /**
         * 通道名开关 ，0-关闭，1-打开
         */
        public byte titleSwitch;
        
        /**
         * 时间开关，0-关闭，1-打开
         */
        public byte timeSwitch;
        
        /**
         * 保留字段[3]
         */
        public static final int LENGTH_RESERVED = 3;
        /**
         * Must be three bytes when toArray runs; parse allocates exactly that.
         */
        public byte[] reserved;
        
        /**
         *结构体长度 
         */
        public static final int LENGTH = 36;
        
        /**
         * android结构体序列化
         * @return
         */
        public byte[] toArray()
        {
            // Record offsets are: switches 0–3, title 4–20, main stream 21–24, sub-stream 25–28,
            // recDelay to timeSwitch 29–32, reserved 33–35. A title longer than 17 bytes overflows
            // the buffer, and a shorter one shifts every later field.
            ByteBuffer buff = ByteBuffer.allocate(LENGTH);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            
            buff.put(this.videoSwitch);
            buff.put(this.audioSwitch);
            buff.put(this.subEncSwitch);
            buff.put(this.subAudioEncSwitch);
            buff.put(this.title);
            buff.put(this.frameRate);
            buff.put(this.definition);
            buff.put(this.quality);
            buff.put(this.encType);
            buff.put(this.subDefinition);
            buff.put(this.subQuality);
            buff.put(this.subFrameRate);
            buff.put(this.subEncType);
            buff.put(this.recDelay);
            buff.put(this.preRecTime);
            buff.put(this.titleSwitch);
            buff.put(this.timeSwitch);
            buff.put(this.reserved);
            
            return buff.array();
        }
        
        /**
         * 获取title内容
         * @return
         */
        public String getTitle()
        {
            // Decodes all 17 stored bytes, so title must be set by parse or setTitle first.
            return DataUtils.bytesToString(this.title, "GBK");
        }
        
        /**
         * 设置title内容
         * @param aStr
         */
        public void setTitle(String aStr)
        {
            // The title is reset to 17 zero bytes before encoding, so shorter names are
            // zero-padded and an encoding failure leaves it blank. A name over 17 GBK bytes is cut
            // to its first 17 bytes; e.g. eight Chinese characters take 16 bytes and fit, nine do
            // not.
            try
            {
                this.title = null;
                this.title = new byte[LENGTH_TITLE];
                // A null aStr throws NullPointerException here, after title has already been
                // replaced by zeros.
                byte[] nData = aStr.getBytes("GBK");
                System.arraycopy(nData, 0, this.title, 0, Math.min(nData.length, LENGTH_TITLE));                
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * 反序列化android结构体
         * @param buff
         */
        public void parse(ByteBuffer buff)
        {
           // Reads exactly 36 bytes from the current position; only single bytes are read, so the
           // buffer's byte order does not matter.
           this.videoSwitch = buff.get();
           this.audioSwitch = buff.get();
           this.subEncSwitch = buff.get();
           this.subAudioEncSwitch = buff.get();
           
           // New arrays on each parse, so arrays returned earlier are not overwritten.
           this.title = new byte[LENGTH_TITLE];
           buff.get(title);
           
           // Main-stream settings sit at offsets 21 to 24: frame rate, definition code, quality
           // code and encoding type.
           this.frameRate = buff.get();
           this.definition = buff.get();
           this.quality = buff.get();
           this.encType = buff.get();
           
           // Sub-stream settings sit at 25 to 28, but in the order definition, quality, frame
           // rate, encoding type, unlike the main stream.
           this.subDefinition = buff.get();
           this.subQuality = buff.get();
           this.subFrameRate = buff.get();
           this.subEncType = buff.get();

           this.recDelay = buff.get();
           this.preRecTime = buff.get();
           this.titleSwitch = buff.get();
           this.timeSwitch = buff.get();
           
           // Bytes 33 to 35, kept so toArray can write them back unchanged.
           this.reserved = new byte[LENGTH_RESERVED];
           buff.get(reserved);
        }
        
    }
}

/*
 * Carries a channel's brightness, contrast, saturation and hue as four 32-bit values and converts
 * them to and from a 16-byte little-endian record. The byte-array parse checks bounds, copies 16
 * bytes into its own buffer and hands off to the ByteBuffer parse. backcode is neither written nor
 * read in either direction.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AnalogChannel
{
    /**
     * 设置命令
     */
    public static final short SET_ANA_COMMAND = -24305;
    
    /**
     * 设置模拟量命令
     */
    public static final short SET_ANALOG_COMMAND = -24304;
    
    /**
     * 查询模拟量命令
     */
    public static final short GET_ANALOG_COMMAND = -24303;

    /**
     * 色度下限值
     */
    public static final int HUE_MIN = -128;
    
    /**
     * 色度上限值
     */
    public static final int HUE_MAX = 127;
    
    /**
     * 亮度、对比度、饱和度模式的下限值
     */
    public static final int MODE_MIN = 0;
    
    /**
     * 亮度、对比度、饱和度模式的上限值
     */
    public static final int MODE_MAX = 255;
    
    /**
     * 结构体长度
     */
    public static final int LENGTH = 16;
    
    /**
     * 该参数只在服务器回复设置亮度、色彩对比度、饱和度、色度命令时有效，
     * 其值是一个结构NC_ANALOG_CHANNEL_INFO1，代表该四项参数中已修改的信息，值为1表示已修改。
     */
    public int backcode;
    public int brightness; // 亮度 取值范围最小值0x00，最大值0xff
    public int contrast; // 对比度取值范围最小值0x00，最大值0xff
    public int saturation; // 饱和度取值范围最小值0x00，最大值0xff
    public int hue; // 色度取值范围（有符号整型）最小值0x80（-128），最大值0x7f（127）

    
    public AnalogChannel()
    {
    }
    
    /**
     * 
     * @param brightness
     * @param contrast
     * @param saturation
     * @param hue
     */
    public AnalogChannel(int brightness, int contrast, int saturation, int hue)
    {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
    }
    
    /**
     * Android结构体序列化
     * @return
     */
    public byte[] toArray()
    {
        // Values are written as given; HUE_MIN through MODE_MAX are not enforced here.
        ByteBuffer buff = ByteBuffer.allocate(LENGTH);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(this.brightness);
        buff.putInt(this.contrast);
        buff.putInt(this.saturation);
        buff.putInt(this.hue);
        return buff.array();
    }
    
    /**
     * 反序列化Android结构体
     * @param aData
     * @param aDataOffSet
     */
    public void parseAnalogChannel(byte[] aData, int aDataOffSet)
    {
        // Bad input does nothing and leaves the fields as they were; with a 20-byte array, offsets
        // 0 to 4 are accepted.
        if((aData != null) && (aData.length >= LENGTH) && (aDataOffSet <= aData.length - LENGTH) && (aDataOffSet >= 0))
        {
            ByteBuffer buff = ByteBuffer.allocate(LENGTH);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(aData, aDataOffSet, LENGTH);
            buff.position(0);
            
            parseAnalogChannel(buff);
        }
    
    }
    /**
     * Reads 16 bytes from the current position in the buffer's own byte order, so callers must set
     * little-endian first.
     */
    public void parseAnalogChannel(ByteBuffer buff)
    {
        // Masking an int with 0xFFFFFFFF leaves it unchanged, so values keep their signed form; a
        // hue stored as 0xFFFFFF80 reads as -128.
        this.brightness = buff.getInt() & 0xFFFFFFFF;
        this.contrast = buff.getInt() & 0xFFFFFFFF;
        this.saturation = buff.getInt() & 0xFFFFFFFF;
        this.hue = buff.getInt() & 0xFFFFFFFF;
    }

    /**
     * 重写toString方法
     * @return
     */
    public String toString()
    {
        return "brightness = " + this.brightness + "  contrast = " + this.contrast + " saturation = " + this.saturation + " hue = " + this.hue;
        
    }
}

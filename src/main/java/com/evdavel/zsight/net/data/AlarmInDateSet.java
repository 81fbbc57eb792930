/*
 * Holds one 36-byte arming schedule record of four time sections, a weekday byte and three
 * reserved bytes. parse fills it from a shared buffer. toArray writes it back little-endian and
 * needs tBLSection and reserved to be non-null.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AlarmInDateSet
{
    /**
     * 布防的时间组信息，共4个时间组，32字节
     */
    public TimeTblSection[] tBLSection;
    
    /**
     * 显示指定一周的时间段
     */
    public byte weekDay;
    
    public static final int LENGTH_RESERVED = 3;
    
    /**
     * 结构体长度
     */
    public static final int LENGTH = 36;
    
    /**
     * 保留字段[3]
     */
    public byte[] reserved;
    
    /**
     * android结构体序列化
     * @return
     */
    public byte[] toArray()
    {
        // The parts must total exactly 36 bytes; an overrun throws BufferOverflowException.
        ByteBuffer buff = ByteBuffer.allocate(LENGTH);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        
        for(TimeTblSection tts : tBLSection)
        {
            buff.put(tts.toArray());
        }
        
        buff.put(weekDay);
        buff.put(reserved);
        return buff.array();
    }
    
    /**
     * 反序列化android结构体
     * @param buff
     */
    public void parse(java.nio.ByteBuffer buff, int addition)
    {
        tBLSection = new TimeTblSection[4];
        
        for(int i = 0 ; i < 4 ; i++)
        {
            tBLSection[i] = new TimeTblSection();
            tBLSection[i].parse(buff, addition + i * 8);
        }
        
        // Read at the current position, so the section parses must already have moved past their
        // bytes.
        weekDay = buff.get();
        reserved = new byte[LENGTH_RESERVED];
        buff.get(reserved);
        
    }
}

/*
 * Packs serial PTZ settings for 16 channels into one 132-byte little-endian record. toArray
 * appends each PTZInfo's own 8-byte toArray in array order, then the 4-byte changeinfo. PTZInfo is
 * an inner class, so entries are made through a PTZParameter, as in param.new PTZInfo().
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**@brief The PTZParameter struct*/
public final class PTZParameter{
	/**
	 * 8*16 + 4 = 132 bytes; the 16 matches CHANNEL.
	 */
	public static final int LENGTH = PTZInfo.LENGTH * 16 + 4;
	public static final int CHANNEL = 16;

	public PTZInfo[] channel;
    public int changeinfo;
    
    public PTZParameter(){
  		
  	}
    public byte[] toArray(){
		ByteBuffer aBuffer = ByteBuffer.allocate(PTZParameter.LENGTH);
	    aBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    // Expects exactly 16 non-null entries: a null one throws, a 17th overflows the buffer, and
	    // fewer move changeinfo forward and leave zeros at the end.
	    for(PTZInfo i:this.channel){
	    	aBuffer.put(i.toArray());
	    }
	    aBuffer.putInt(this.changeinfo);
	    return aBuffer.array();
	}
    
    public final class PTZInfo{
    	
    	public static final byte PROTOCOL_PELCOD = 0;
    	public static final byte PROTOCOL_PELCOP = 1;
    	
    	/**
    	 * Baud rates are sent as indexes 0 to 7, not as the rates themselves; for example, 9600 is
    	 * sent as 3.
    	 */
    	public static final byte BAUTRATE_1200 = 0;
    	public static final byte BAUTRATE_2400 = 1;
    	public static final byte BAUTRATE_4800 = 2;
    	public static final byte BAUTRATE_9600 = 3;
    	public static final byte BAUTRATE_19200 = 4;
    	public static final byte BAUTRATE_38400 = 5;
    	public static final byte BAUTRATE_57600 = 6;
    	public static final byte BAUTRATE_115200 = 7;

    	public static final byte PARITY_NO = 0;
    	public static final byte PARITY_ODD = 1;
    	public static final byte PARITY_EVEN = 2;
    	
    	public static final int LENGTH = 8;

    	public byte channel;
        public byte addr;        
        public byte protocol;  // PTZ protocol,0:PelcoD;
        public byte bautRate;  // baud rate ,0:1200,1:2400,2:4800,3:9600, 4:19200 5:38400 6:57600 7:115200
        public byte speed;     // PTZ speed
        public byte databit;   // data bit
        public byte stopbit;   // stop bit
        public byte parity;    // parity   none,Odd,Even
      
        public PTZInfo(){
        	
        }
        /**
         * One byte per field in declaration order, 8 in all.
         */
        public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(PTZInfo.LENGTH);
    	    aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	    aBuffer.put(this.channel);
    	    aBuffer.put(this.addr);
    	    aBuffer.put(this.protocol);
    	    aBuffer.put(this.bautRate);
    	    aBuffer.put(this.speed);
    	    aBuffer.put(this.databit);
    	    aBuffer.put(this.stopbit);
    	    aBuffer.put(this.parity);
    	    
    	    return aBuffer.array();
    	}
    }
  
}

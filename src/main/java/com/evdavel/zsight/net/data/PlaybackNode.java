/*
 * Serializes one playback record, six ints followed by a 96-byte name, either into a caller's
 * buffer or into a fresh 120-byte little-endian array.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**@brief The REPLAY_NODE struct*/
public class PlaybackNode {
	/**
	 * 96 + 6*4 = 120. The qualified name lets this constant use LENGTH_D_NAME before its
	 * declaration.
	 */
	public final static int LENGTH =  PlaybackNode.LENGTH_D_NAME + 6 * 4;
	private final static int LENGTH_D_NAME = 96;
	
	public int p_mode = 0;
	public int p_offset = 0;
	public int start_time;
	public int end_time;
	public int filesize;
	public int m_filetype = 0;
	
	public byte[] d_name = new byte[LENGTH_D_NAME];
	
	/**
	 * Writes using whatever byte order and position the given buffer already has; it does not set
	 * little-endian itself.
	 */
	public void putByteBuffer(ByteBuffer aBuffer){
		aBuffer.putInt(p_mode);
		aBuffer.putInt(p_offset);
		aBuffer.putInt(start_time);
		aBuffer.putInt(end_time);
		aBuffer.putInt(filesize);
		aBuffer.putInt(m_filetype);
    		
		DataUtils.putByteBuffer(this.d_name, LENGTH_D_NAME, aBuffer);	
	}
	
	public byte[] toArray(){
		ByteBuffer aBuffer = ByteBuffer.allocate(PlaybackNode.LENGTH);
	    aBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    aBuffer.putInt(p_mode);
		aBuffer.putInt(p_offset);
		aBuffer.putInt(start_time);
		aBuffer.putInt(end_time);
		aBuffer.putInt(filesize);
		aBuffer.putInt(m_filetype);
    	
		DataUtils.putByteBuffer(this.d_name, LENGTH_D_NAME, aBuffer);	
	    return aBuffer.array();
	}
	@Override
	public String toString(){
		// d_name is decoded with the platform default charset, trailing zero bytes included.
		String re = " p_mode=" + p_mode + " p_offset=" + p_offset + " start_time=" + start_time;
		re += " end_time=" + end_time + " filesize=" + filesize + " m_filetype=" + m_filetype + 
				" d_name=" + new String(d_name);
		return re;
	}
	
}

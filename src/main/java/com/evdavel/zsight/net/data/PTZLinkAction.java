/*
 * Packs one PTZ link action into 8 little-endian bytes: six single-byte settings followed by the
 * reserved bytes.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**@brief The CONSTITUTION_PTZ_LIKNAGE struct*/
public final class PTZLinkAction{

	public static final int LENGTH_RESERVED = 2;
	
	/**
	 * 6 one-byte fields plus 2 reserved bytes = 8.
	 */
	public static final int LENGTH = 6 + LENGTH_RESERVED;
	
	public static final byte OFF = 0;
	public static final byte ON = 1;
	
	public byte presetEn;//ON or OFF 
	public byte presetId;    	
	public byte cruiseEn;
	public byte trackEn;//ON or OFF 
	public byte trackId;
	public byte cruiseId;
	public byte[] reserved;
	public PTZLinkAction(){
		
	}

	/**
	 * Bytes go out in declaration order, so cruiseId comes last, after trackId; reserved must be
	 * non-null and at most 2 bytes, or put throws.
	 */
	public byte[] toArray(){
		ByteBuffer aBuffer = ByteBuffer.allocate(PTZLinkAction.LENGTH);
	    aBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    aBuffer.put(this.presetEn);
	    aBuffer.put(this.presetId);
	    aBuffer.put(this.cruiseEn);
	    aBuffer.put(this.trackEn);
	    aBuffer.put(this.trackId);
	    aBuffer.put(this.cruiseId);
	    aBuffer.put(this.reserved);
	    
	    return aBuffer.array();
	}
}

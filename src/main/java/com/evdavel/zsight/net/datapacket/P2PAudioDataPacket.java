/*
 * Wraps raw audio bytes in a 20-byte big-endian header (magic, version, type, command 0x7918,
 * sequence number, payload length) and returns header plus audio as one array. It stands apart
 * from BaseDataPacket, and every packet carries sequence number 0.
 */
package com.evdavel.zsight.net.datapacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class P2PAudioDataPacket {
    public ByteBuffer mBuff;

    /**
     * 4+2+2+4+4+4 bytes, the fields putHead writes.
     */
    private static int HeadLength = 20;

    private int length;
    
    private static final int MAGIC = 0xFFFF559F;
    private static final short VERSION = 0x0000;
    private static final short CMD_TYPE = 0x0000;
    private static final int CMD=0x00007918;
    /*序列号*/
    private static final int SEQNUM=0x00000000;
    
    public P2PAudioDataPacket(byte[] aAudioData) {
    	length = 0;
        length = aAudioData.length;

        // E.g. 320 bytes of audio give a 340-byte buffer, which the constructor fills completely.
        mBuff = ByteBuffer.allocate(HeadLength + aAudioData.length);
        mBuff.order(ByteOrder.BIG_ENDIAN);
        putHead();
        mBuff.put(aAudioData);
    }

    private void putHead() {
        mBuff.putInt(MAGIC);
        mBuff.putShort(VERSION);
        mBuff.putShort(CMD_TYPE);
        mBuff.putInt(CMD);
        mBuff.putInt(SEQNUM);
        mBuff.putInt(length);
    }
    

    public int getArrayLen() {
        return mBuff.limit();
    }

    public byte[] toArrayByte() {
        // Limits the buffer to what was written and rewinds it, so the copy holds the header and
        // the audio.
        int pos = mBuff.position();
        ((Buffer) mBuff).limit(pos);
        ((Buffer) mBuff).position(0);
        byte[] nData = new byte[mBuff.remaining()];
        mBuff.get(nData);
        return nData;
    }
}

/*
 * Describes the 8-byte audio codec and volume record exchanged with the device. parse reads it
 * from a buffer or falls back to defaults, and toArray writes it back. getFrequency and getBit
 * turn the rate and width codes into values for Android audio setup.
 */
package com.evdavel.zsight.net.data;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 设备与手机间传输音频数据的编码信息，以及语音对讲时的播放音量、采集音量参数。
 */
public class AudioCoderParam {
	/**
	 *  0: 8KHZ; 1：12KHZ; 2: 11025HZ; 3: 16KHZ;
		4: 22050KHZ; 5: 24KHZ; 6: 32KHZ; 7: 48KHZ; 
	 */
	/** 0: 8KHZ */
	public static final byte SAMPLERATE_8K = 0;
	/** 1：12KHZ */
	public static final byte SAMPLERATE_12K = 1;
	/** 2: 11025HZ */
	public static final byte SAMPLERATE_11025K = 2;
	/** 3: 16KHZ */
	public static final byte SAMPLERATE_16K = 3;
	/** 4: 22050KHZ */
	public static final byte SAMPLERATE_22050K = 4;
	/** 5: 24KHZ */
	public static final byte SAMPLERATE_24K = 5;
	/**  6: 32KHZ */
	public static final byte SAMPLERATE_32K = 6;
	/**  7: 48KHZ */
	public static final byte SAMPLERATE_48K = 7;
	public byte sampleRate; ///< audio sample rate 0:8K; 3:16K
	
	/**
	 * 帧长度
	 */
	public short framelen;
	
	/**
	 *  0: G711; 1: 2726
	 */
	public static final byte AUDIOTYPE_G711 = 0;
	public static final byte AUDIOTYPE_2726 = 1;
	public byte audioType;
	
	/**
	 * 0: 8bit; 1:16bit 2:32 bit
	 */
	public static final byte ENBITWIDTH_8 = 0;
	public static final byte ENBITWIDTH_16 = 1;
	public static final byte ENBITWIDTH_32 = 2;
	public byte enBitwidth;

	/**
	 * 播放音量
	 */
	public byte speakVolume;
	
	/**
	 * 录制音量
	 */
	public byte recordVolume;

	/**
	 * 保留字段
	 */
	private static final int LENGTH_RESERVED = 3;
	public byte reserved;
	
	/**
	 * 结构体长度
	 */
	public static final int LENGTH = 8;

	
	/**
	 * 取得音频采样频率
	 * @return
	 */
	public int getFrequency()
	{
		// Each documented rate code is mapped; an unknown code returns 8000.
		int frequency = 8000;
		if(sampleRate == SAMPLERATE_12K)
		{
			frequency = 12000;
		}
		else if(sampleRate == SAMPLERATE_11025K)
		{
			frequency = 11025;
		}
		else if(sampleRate == SAMPLERATE_16K)
		{
			frequency = 16000;
		}
		else if(sampleRate == SAMPLERATE_22050K)
		{
			frequency = 22050;
		}
		else if(sampleRate == SAMPLERATE_24K)
		{
			frequency = 24000;
		}
		else if(sampleRate == SAMPLERATE_32K)
		{
			frequency = 32000;
		}
		else if(sampleRate == SAMPLERATE_48K)
		{
			frequency = 48000;
		}
		return frequency;
	}
	
	/**
	 * 取得音频位深度
	 * @return
	 */
	public int getBit()
	{
		// Only an 8-bit width gives 8-bit PCM. Otherwise the 11025 Hz rate code gives
		// ENCODING_DEFAULT, and anything else, a 32-bit width included, gives 16-bit PCM.
		int bit = AudioFormat.ENCODING_PCM_16BIT;
		if (enBitwidth == ENBITWIDTH_8)
		{
			bit = AudioFormat.ENCODING_PCM_8BIT;
		}
		else if (sampleRate == SAMPLERATE_11025K)
		{
			bit = AudioFormat.ENCODING_DEFAULT;
		}
		return bit;
	}
	
	
	/**
	 * Android结构体序列化
	 * 
	 * @return
	 */
	public byte[] toArray() {
		ByteBuffer buff = ByteBuffer.allocate(LENGTH);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		// Wire order differs from field order: recordVolume is written before speakVolume, and
		// framelen fills bytes 5 and 6.
		buff.put(sampleRate);
		buff.put(audioType);
		buff.put(enBitwidth);
		buff.put(recordVolume);
		buff.put(speakVolume);
		buff.putShort(framelen);
		buff.put(reserved);
		return buff.array();
	}

	/**
	 * 反序列化Android结构体
	 * 
	 * @param buff
	 */
	public void parse(ByteBuffer buff) {
		// Null, or fewer than 8 remaining bytes, yields defaults: rate code 0 (8000 Hz from
		// getFrequency), G711, 16-bit, both volumes 31 and framelen 0; reserved keeps its old
		// value.
		if(buff == null || buff.limit() - buff.position()  < LENGTH)
		{//默认值
			sampleRate = 0;
			audioType = AUDIOTYPE_G711;
			enBitwidth = ENBITWIDTH_16;
			recordVolume = 31;
			speakVolume = 31;
			framelen = 0;
		}
		else
		{
			// Reads in the caller's byte order, which matters only for framelen; toArray writes it
			// little-endian.
			sampleRate = buff.get();
			audioType = buff.get();
			enBitwidth = buff.get();
			recordVolume = buff.get();
			speakVolume = buff.get();
			// Masking and casting back to short keeps the signed value, so a length above 32767
			// reads as negative.
			framelen = (short) (buff.getShort() & 0xFFFF);
			reserved = buff.get();
		}
		
	}
}

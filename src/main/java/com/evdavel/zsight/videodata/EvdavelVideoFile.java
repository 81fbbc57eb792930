/*
 * Buffers a video byte stream in a file through memory-mapped windows: WriteToBuffer appends
 * bytes, and the Read methods pull little-endian values back out at a separate read position.
 * There are three constructors. One records into a named file and writes a header. One downloads
 * into a temporary file of known size. One reopens a recorded file read-only, taking its length
 * from the header and seeking to an offset. Each side keeps its position as its window's file
 * start plus the buffer position, and remaps a CHUNKSIZE window when the next request does not
 * fit. mFileLock receives the write position after every write and the read request before every
 * read.
 */
package com.evdavel.zsight.videodata;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evdavel.zsight.ui.fragment.LiveVideoFragment;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class EvdavelVideoFile
{
	/**
	 * Total stream size in bytes; the read-only constructor replaces it with the length stored at
	 * header offset 8.
	 */
	public long mFileSzie;
	public long mReadPos = 0L;
	public long mWritePos = 0L;
	/**
	 * File offsets at which mReadMapBuffer and mMapBuffer currently start.
	 */
	public long mReadStart = 0L;
	public long mWriteStart = 0L;
	public Handler mHandler;
	public boolean mIsDownLoadOver = false;
	public boolean mIsDownError = false;
	public FileLock mFileLock;
	public boolean mIsReadOver = false;
	public long mCurrOffset = 0L;
	public String mCurrFileName = "";
	public MappedByteBuffer mMapBuffer;
	public MappedByteBuffer mReadMapBuffer;
	public FileChannel mFileCh;
	public RandomAccessFile mRandFile;
	public static final String TMPFILENAME = "video.tmp";
	/**
	 * Static, so when the recording or read-only constructor sets it to 5 MiB, every instance
	 * created afterwards uses that size instead of 10 MiB.
	 */
	public static int CHUNKSIZE = 10485760;
	public int mIndexLen = 0;
	public int mRecordTime = 0;	
	public boolean mIsStop = false;
	public void setRecordTime(int time){
		mRecordTime = time;
		// Stores the first recording time into the shared LiveVideoFragment.mStartTime, but only
		// while that value is still 0.
		if(LiveVideoFragment.mStartTime==0){
			LiveVideoFragment.mStartTime = mRecordTime;
		}
		
	}
	public int StopRecord()
	{
		int nRetTime = 0;
		try
		{
			if (mFileCh != null)
			{
				// Set before taking the monitor, so any WriteToBuffer call that runs afterwards
				// skips its write; the synchronized block then waits for a write already in
				// progress.
				mIsStop = true;
				synchronized(this)
				{
					// The header is 16 bytes: the 8-byte tag (the first 8 bytes of "evdavel264") followed by a
					// little-endian long holding the total written length.
					int nHeadLen = 16;
					// A header is written only if data was appended past the 16 header bytes, and
					// only then is the record time returned; otherwise the result is 0. The stored
					// length includes the header, so 1000 payload bytes give 1016.
					if(mWritePos > nHeadLen){
						mMapBuffer = mFileCh.map(FileChannel.MapMode.READ_WRITE,
								0, nHeadLen);
						LogUtils.e(true," EvdavelFileName mFileCh.map mMapBuffer");
						mMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
						mMapBuffer.limit(nHeadLen);
						mMapBuffer.position(0);
						mMapBuffer.put("evdavel264".getBytes(), 0, 8);
						mMapBuffer.putLong(mWritePos);
						nRetTime = mRecordTime;
					}
					LogUtils.e(true,"FileLen="+Integer.toHexString((int)mWritePos));
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return nRetTime;	
	}
	
	/**
	 * Records into strName. It remaps a 5 MiB window at offset 0, writes the tag and a zero
	 * length, and leaves mWritePos at 16 so that the first payload follows the header.
	 */
	public EvdavelVideoFile(String strName, Handler hand)//不知道长度可以的
	{		
		File nFile = new File(strName);
		mIsDownError = false;
		mIsReadOver = false;
		mIsStop = false;
		LogUtils.e(true,"Record Local EvdavelFileName");
		mHandler = hand;
		CHUNKSIZE = 5242880;
		mIsDownLoadOver = true;
		try
		{
			mFileSzie = nFile.length();
			mFileLock = new FileLock(mHandler);
			LogUtils.e(true,"nFileName="+strName);
			mRandFile = new RandomAccessFile(strName, "rw");
			mFileCh = mRandFile.getChannel();
			long pos_int = 0;
			int nWriteLen = CHUNKSIZE;
			mMapBuffer = mFileCh.map(FileChannel.MapMode.READ_WRITE,
					pos_int, nWriteLen);
			LogUtils.e(true," EvdavelFileName mFileCh.map mMapBuffer");
			mMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
			mMapBuffer.limit(nWriteLen);
			mMapBuffer.position(0);
			mMapBuffer.put("evdavel264".getBytes(), 0, 8);
			mMapBuffer.putLong(0);
			mWritePos = mMapBuffer.position();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Marks the stream as finished immediately, so reads never wait for more data than has
		// been written.
		DownLoadOver();//录像页面播放完就结束了
	}
	
	/**
	 * Downloads into a scratch file. That is video.tmp in the project directory, deleted first
	 * when an SD card is present, and otherwise a new temp file in the app cache.
	 */
	public EvdavelVideoFile(long nFileSize, Handler hand, long nOffset, Context nContext)//知道长度可以的
	{		
		mIsDownError = false;
		mIsReadOver = false;
		mCurrOffset = nOffset;
		LogUtils.e(true,"new EvdavelFileName");
		mHandler = hand;
		mFileSzie = nFileSize;
		mIsDownLoadOver = false;
		try
		{
			mFileLock = new FileLock(mHandler);
			if(FileUtils.HaveSDCard())
			{
				mCurrFileName = FileUtils.GetProjectDirPath(TMPFILENAME);
				File nFile = new File(mCurrFileName);
				if(nFile.exists()){
					nFile.delete();
				}
			}else
			{
				File nTmpFile = File.createTempFile("video", ".tmp" , nContext.getCacheDir());	
				mCurrFileName = nTmpFile.getAbsolutePath();
			}
			LogUtils.e(true,"nFileName="+mCurrFileName);
			LogUtils.e(true," EvdavelFileName delete");
			mRandFile = new RandomAccessFile(mCurrFileName, "rw");
			mFileCh = mRandFile.getChannel();
			// The first window covers the whole file when it is at most CHUNKSIZE; the int cast
			// only happens in that case.
			int nWriteLen = nFileSize>CHUNKSIZE?CHUNKSIZE:(int)nFileSize;
			mMapBuffer = mFileCh.map(FileChannel.MapMode.READ_WRITE,
					0, nWriteLen);
			LogUtils.e(true," EvdavelFileName mFileCh.map mMapBuffer");

			// The reader and writer windows cover the same initial region and both start at
			// position 0.
			mReadMapBuffer = mFileCh.map(FileChannel.MapMode.READ_ONLY,
					0, nWriteLen);			
			LogUtils.e(true," EvdavelFileName mFileCh.map mReadMapBuffer");
			mReadMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
			mReadMapBuffer.limit(nWriteLen);		
			mReadMapBuffer.position(0);
			LogUtils.e(true," order mReadMapBuffer");
			mMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
			mMapBuffer.limit(nWriteLen);
			mMapBuffer.position(0);
			mReadPos = 0;
			mReadStart = 0;
			mWritePos = 0;
			LogUtils.e(true," order mMapBuffer");
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//打开已经存在的文件,这时候文件大小已经知道了，只做读操作了
	public EvdavelVideoFile(String strName, Handler hand, long nOffset)//知道长度可以的
	{
		File nFile = new File(strName);
		mIsDownError = false;
		mIsReadOver = false;
		mCurrOffset = nOffset;
		LogUtils.e(true,"Local EvdavelFileName");
		mHandler = hand;
		CHUNKSIZE = 5242880;
		mIsDownLoadOver = true;
		try
		{
			mFileLock = new FileLock(mHandler);
			LogUtils.e(true,"nFileName="+strName);
			mRandFile = new RandomAccessFile(strName, "rw");
			mFileCh = mRandFile.getChannel();
			long pos_int = 0;

			int nWriteLen = CHUNKSIZE;

			mReadMapBuffer = mFileCh.map(FileChannel.MapMode.READ_ONLY,
					pos_int, nWriteLen);
			LogUtils.e(true," EvdavelFileName mFileCh.map mReadMapBuffer");

			mReadMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
			mReadMapBuffer.limit(nWriteLen);			
			mReadMapBuffer.position(0);
			// Reads the long that StopRecord stored after the 8-byte tag, which is the recorded
			// length including the header.
			mReadMapBuffer.position(8);
			mFileSzie= mReadMapBuffer.getLong();
			LogUtils.e(true," order mReadMapBuffer");
			mReadPos = 0;
			mReadStart = 0;

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Treats the whole recorded length as already written.
		mWritePos = mFileSzie;
		DownLoadOver();//状态只是读的，所以也直接下载结束了
		
		ReadSeek(nOffset);
	}

	
	public void setIndexLen(int nLen){
		mIndexLen = nLen;
	}
	public long DragSeek(int nPosition)
	{
		// nPosition is in ten-thousandths: size 2,000,000 and 2500 give 500,000, which is then
		// converted to a local file offset.
		long nNetPos = mFileSzie *nPosition /10000L;
		return GetLocalFilePos(nNetPos);
	}
	
	
	
	public synchronized void WriteToBuffer(byte[] btData, int nOffset, int nLen){
		try
		{
			if(!mIsStop){
				// When the window cannot hold nLen bytes, a fresh CHUNKSIZE window is mapped at
				// the current write position. For example, if a window holds 880 bytes of space
				// and nLen is 1000, the new window starts where writing stopped. A single write
				// larger than CHUNKSIZE still overflows, and lands in the catch.
				if(mMapBuffer.remaining()<nLen){
					mWriteStart = mWritePos;
					mMapBuffer = mFileCh.map(FileChannel.MapMode.READ_WRITE,
							mWriteStart, CHUNKSIZE);
					mMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
					mMapBuffer.limit(CHUNKSIZE);
					mMapBuffer.position(0);
				}
				mMapBuffer.put(btData, nOffset, nLen);
				mWritePos = mMapBuffer.position()+mWriteStart;
				mFileLock.releaseLock(mWritePos);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			LogUtils.d(true,"write file error3="+ex.getMessage());

			
			// Reports the failure to the handler with what = -4.
			Message msg = mHandler.obtainMessage();
			msg.what = -4;
			mHandler.sendMessage(msg);				
		}
	}
	//本地播放位置，返回实际硬盘，可读数据的起止位
	public long GetLocalFilePos(long nCurrPos)
	{
		// Example: stream offset 5000, mCurrOffset 1000, mIndexLen 200 gives 5000 - 1000 + 200 +
		// 1024 = 5224.
		return nCurrPos - mCurrOffset +  mIndexLen+512L+512L;
	}
	//当前播放进度（万分比）
	public int GetCurrPlayPercent(){
		// Example: mReadPos 100,512, mIndexLen 0, offset 0 and size 1,001,000 give 100,000 * 10000
		// / 1,000,000 = 1000, that is 10%.
		return (int)((mReadPos-512L-mIndexLen+mCurrOffset)*10000L/(mFileSzie-1000L));
	}

	
	//服务器播放位置，返回实际服务器，可读数据的起止位
	public long GetNetFilePos()
	{
		// Clamped at 0 both before and after adding the stream offset.
		long nRet = mReadPos -512L - mIndexLen;
		nRet = nRet<0?0:nRet;
		nRet = nRet + mCurrOffset;
		if(nRet<=0) nRet = 0;
		return nRet;
	}
		
	public long GetNetWriteFilePos()
	{
		long nRet = mWritePos - 512L - mIndexLen+mCurrOffset;
		if(nRet<=0) nRet = 0;
		return nRet;
	}
	
	public long GetNetOffsetFilePos()
	{
		return mCurrOffset;
	}
	
	//快退，快进
	public boolean ReadSeek(long nPos)
	{
		boolean bRet = true;
		if(nPos<0)
		{
			bRet = false;
		}else
		{
			// Remaps only when nPos lies outside [mReadStart, mReadStart + capacity]. A position
			// exactly at the window end is kept and sets the buffer position to capacity.
			if(nPos<mReadStart || nPos>mReadStart+mReadMapBuffer.capacity())
			{	
				try
				{
					mReadMapBuffer = mFileCh.map(FileChannel.MapMode.READ_ONLY, nPos, CHUNKSIZE);
				} catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
				mReadStart = nPos;
				mReadMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
				mReadMapBuffer.limit(CHUNKSIZE);
				mReadMapBuffer.position(0);
			}
			
			mReadPos = nPos;
			mReadMapBuffer.position((int)(mReadPos-mReadStart));
			
			// The read position still moves when nPos is beyond the written data; the false result
			// only signals that.
			if(mWritePos<nPos) bRet = false;
		}
		return bRet;
	}
	
	public boolean IsHaveLock(int nLen)
	{
		// This check only logs when the buffer position no longer matches mReadPos minus
		// mReadStart; it changes nothing.
		if(mReadStart>mReadPos||(mReadMapBuffer.capacity()-mReadMapBuffer.remaining())!=(mReadPos-mReadStart))
		{
			LogUtils.e(true,"mReadStart="+mReadStart+" mReadPos="+mReadPos+" use="+(mReadMapBuffer.capacity()-mReadMapBuffer.remaining())+" (mReadPos-mReadStart)="+(mReadPos-mReadStart));
		}
		
		// Remaps so that the window starts at mReadPos. An IOException here is the only path that
		// returns false.
		if(mReadMapBuffer.remaining()<nLen)
		{
			try
			{
				mReadMapBuffer = mFileCh.map(FileChannel.MapMode.READ_ONLY, mReadPos, CHUNKSIZE);
				mReadStart = mReadPos;
				mReadMapBuffer.order(ByteOrder.LITTLE_ENDIAN);
				mReadMapBuffer.limit(CHUNKSIZE);
				mReadMapBuffer.position(0);
			} catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		// Reading counts as over within 2000 bytes of the stream size, or once a finished stream's
		// written end is reached.
		if(mReadPos>=(mFileSzie-2000L) || ((mReadPos+nLen)>=mWritePos && mIsDownLoadOver))
		{
			mIsReadOver = true;
		}		
		mFileLock.checkLock(mWritePos, mReadPos, nLen);
		
		return true;
	}	
	public void DownLoadOver()
	{
		LogUtils.e(true,"DownLoadOver");
		LogUtils.e(true,"mReadPos="+mReadPos+" filesize="+mFileSzie+" writepos="+mWritePos+" (mFileSzie-mCurrOffset)="+(mFileSzie-mCurrOffset));
		
		mIsDownLoadOver = true;
		// Both DownLoadOver and DownLoadError pass through ReleaseLockManual after setting their
		// flag.
		mFileLock.ReleaseLockManual();
	}
	
	public void DownLoadError()
	{
		LogUtils.e(true,"DownLoadError");
		LogUtils.e(true,"mReadPos="+mReadPos+" filesize="+mFileSzie+" writepos="+mWritePos+" (mFileSzie-mCurrOffset)="+(mFileSzie-mCurrOffset));		
		mIsDownError = true;
		mFileLock.ReleaseLockManual();
	}
	
	public byte[] ReadBytes(int nLen)
	{
		byte[] btRet = null;
		if(!IsHaveLock(nLen))
		{
			return btRet;
		}
		// Every read resynchronises the buffer with mReadPos, because ReadSeek and IsHaveLock can
		// move either one.
		mReadMapBuffer.position((int)(mReadPos-mReadStart));
		btRet = new byte[nLen];
		mReadMapBuffer.get(btRet);
		mReadPos = mReadMapBuffer.position()+mReadStart;
		

		return btRet;
	}
	public boolean IsReadOver()
	{
		return mIsReadOver;
	}
	
	public int ReadInt()
	{
		// Returns -1 when IsHaveLock fails, as ReadLong, ReadByte and ReadShort do too; ReadBytes
		// returns null instead.
		int nRet = 0xffffffff;
		if(!IsHaveLock(4))
		{
			return nRet;
		}
		mReadMapBuffer.position((int)(mReadPos-mReadStart));
		nRet = mReadMapBuffer.getInt() & 0xffffffff;
		mReadPos = mReadMapBuffer.position()+mReadStart;
		return nRet;
	}
	
	public long ReadLong()
	{
		long nRet = 0xffffffffffffffffl;
		if(!IsHaveLock(8))
		{
			return nRet;
		}
		mReadMapBuffer.position((int)(mReadPos-mReadStart));
		nRet = mReadMapBuffer.getLong()& 0xffffffffffffffffl;
		mReadPos = mReadMapBuffer.position()+mReadStart;
		return nRet;
	}
	public long getBufferDataSize(){
		// Bytes written but not yet read.
		return mWritePos-mReadPos;
	}
	public byte ReadByte()
	{
		byte bRet = (byte)0xff;
		if(!IsHaveLock(1))
		{
			return bRet;
		}
		mReadMapBuffer.position((int)(mReadPos-mReadStart));
		bRet = (byte)(mReadMapBuffer.get() & 0xff);
		mReadPos = mReadMapBuffer.position()+mReadStart;
		return bRet;
	}	
	

	public short ReadShort()
	{
		short sRet = (short)0xffff;
		if(!IsHaveLock(2))
		{
			return sRet;
		}
		mReadMapBuffer.position((int)(mReadPos-mReadStart));			
		sRet = (short)(mReadMapBuffer.getShort()&0xffff);
		mReadPos = mReadMapBuffer.position()+mReadStart;
		return sRet;
	}
	
	public void Close()
	{				
		// Only the download constructor sets mCurrFileName, so only its scratch file is deleted
		// here.
		File nFile = new File(mCurrFileName);
		if(nFile.exists()){
			nFile.delete();
		}				
		if (mFileCh != null)
		{
			try
			{
				mFileCh.close();
				mFileCh = null;
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}finally
			{
				// In finally, so the RandomAccessFile is closed even if closing the channel
				// throws. It is not closed when mFileCh was already null.
				if (mRandFile != null)
				{
					try
					{
						mRandFile.close();
						mRandFile = null;
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}	
			}
		}
	}
}

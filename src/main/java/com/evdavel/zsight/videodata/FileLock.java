/*
 * Holds a reader until a writer has supplied enough data. checkLock waits up to 20 seconds on
 * mLock while the write position is short of the read range, and releaseLock or ReleaseLockManual
 * wakes it. A wait lasting the full 20 seconds sends message -4 to the handler, and after
 * ReleaseLockManual checkLock returns at once.
 */
package com.evdavel.zsight.videodata;

import android.os.Handler;
import android.os.Message;

public class FileLock {
	public long mWritePos;
	public long mReadPos;
	public int mLen;
	public volatile boolean mIsLocked;
	public Object mLock;
	public volatile boolean mIsExit;
	public Handler	mHandler;

	public FileLock(Handler aHandler) {
		mWritePos = mReadPos = mLen = 0;
		mLock = new Object();
		mHandler = aHandler;
		mIsLocked = false;
		mIsExit = false;
	}

	public void checkLock(long aWritePos, long aReadPos, int aLen) {
		if(mIsExit){
			return;
		}
		
		mWritePos = aWritePos;
		mReadPos = aReadPos;
		mLen = aLen;
		
		// Waits when fewer than aLen bytes lie past the read position, for example write 1000,
		// read 900 and length 200.
		if(mWritePos < (mReadPos + mLen) && !mIsLocked) {
			synchronized (mLock) {
				try {
					mIsLocked = true;
					long lnowtime = System.currentTimeMillis();
					if (!mIsExit)
						mLock.wait(20000);
					long lnowtime1 = System.currentTimeMillis();
					if ((lnowtime1 - lnowtime) >= 20000)
					{
						Message msg = mHandler.obtainMessage();
						msg.what = -4;
						mHandler.sendMessage(msg);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				mIsLocked = false;
			}
		}else{
			mIsLocked = false;
		}
	}
	
	public synchronized void releaseLock(long aWritePos){
		mWritePos = aWritePos;
		
		// Wakes the reader only once 512 bytes beyond the needed range are written, so read 900
		// and length 200 need a write position of 1612.
		if(mWritePos >= (mReadPos + mLen + 512) && mIsLocked){
			//如果当前处于锁定状态，并且后续有足额数据，则释放锁定。即使有细微的出入也没关系，最多只是照成部分数据未能播放
			synchronized(mLock){
				mIsLocked = false;
				mLock.notifyAll();
			}
		}
	}
	
	public void ReleaseLockManual(){
		mIsExit = true;
		if(mIsLocked){
			synchronized(mLock){
				try{
					mLock.notifyAll();
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}

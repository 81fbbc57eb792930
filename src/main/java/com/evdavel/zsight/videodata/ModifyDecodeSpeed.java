/*
 * Adjusts a decode speed percentage from how the buffered packet count changes. Update averages
 * each new count with the previous value and, at most once every OBSERVETIME ms, resets speed to
 * 100 outside the min-to-max band. Inside the band it raises or lowers speed by mMinCount to the
 * power of the count change, never below 100.
 */
package com.evdavel.zsight.videodata;

public class ModifyDecodeSpeed {
	public int mMaxCount, mMinCount, mBufSize;	// 缓冲池的总容量，最小容量。 
											// 在缓冲池里的数据包数量大于最大容量时，将重置播放速度为100%。
	public int mLastBufCount, mLastBufCount2;
	public int mSpeed;	// 解码速度。 100 代表 100%。
	public long mLastObserveTime;
	public int mCurrBufCount;	// 当前的缓冲池数量。
	public int OBSERVETIME = 600;	// 隔多少毫米观察一次数量的变化

	public ModifyDecodeSpeed(int aBufSize, int aMinCount, int aMaxCount){
		mBufSize = aBufSize;
		mMinCount = aMinCount;
		mMaxCount = aMaxCount;
		mCurrBufCount = mLastBufCount = mLastBufCount2 = 0;
		mSpeed = 100;
		mLastObserveTime = System.currentTimeMillis();
	}
	
	public void Update(int aCurrBufCount){
		mCurrBufCount = (mCurrBufCount + aCurrBufCount) / 2;	// 取两次的均数作为当前的值，以减少误差
		long nNow = System.currentTimeMillis();
		if(nNow - mLastObserveTime >= OBSERVETIME){
			if(mCurrBufCount >= mMaxCount){
				mSpeed = 100;
			}else if(mCurrBufCount < mMinCount){
				mSpeed = 100;
			}else{
				int nAddCount = Math.abs(mCurrBufCount - mLastBufCount);
				// With a minimum of 2, a rise of 3 adds 8, and an unchanged count still adds 1.
				int nAddSpeed = (int)Math.pow(mMinCount, nAddCount);
				if(mCurrBufCount - mLastBufCount < 0){	// 缓冲池中数量在减少
					nAddSpeed = -nAddSpeed;
				}
				mSpeed = mSpeed + nAddSpeed;
				if(mSpeed < 100){
					mSpeed = 100;
				}
			}
			mLastBufCount = mCurrBufCount;
			mLastObserveTime = nNow;
		}
	}

	public boolean IsValidate(){
		if( mCurrBufCount < mMaxCount){
			return true;
		}
		return false;
	}
	
	public int GetCurrSpeed(){
		return mSpeed;
	}
}

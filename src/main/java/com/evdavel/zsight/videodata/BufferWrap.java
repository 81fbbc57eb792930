/*
 * Buffers incoming audio and video frames between a producer thread and a consumer thread, using a
 * bounded blocking queue of DataBuffer records. setBufferData numbers each frame and puts it in
 * the queue, blocking while the queue holds aCount frames. The getBufferData variants and
 * getCloudBufferData take frames from the head, blocking while the queue is empty. Before taking a
 * single frame, a DropFrame overload may discard queued frames ahead of the first IFrame,
 * IDRPFrame or RefPFrame, and that result is recorded in mIsDropFrame. Every put and take reports
 * the new queue size to the shared ModifyDecodeSpeed, and mIsStop, set by Stop and cleared by
 * ReStart, makes the put and get calls return early.
 */
package com.evdavel.zsight.videodata;

import com.evdavel.zsight.utils.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferWrap  {

	/**
	 * One queued frame: the payload bytes plus the type, sequence index, timing and alarm values
	 * passed to setBufferData.
	 */
	public static class DataBuffer{
        /**
         * Frame type codes. Both DropFrame overloads stop their scan at types 0 to 2, and an
         * AudioFrame at the queue head prevents any dropping.
         */
        public static final int IFrame = 0;
        public static final int IDRPFrame = 1;
        public static final int RefPFrame = 2;
        public static final int NormalPFrame = 3;
        public static final int AudioFrame = 4;
        public static final int UNKOWNFrame = -1;

        public int mFrameType = UNKOWNFrame;
		public byte[] mBuffer;
		public int mFrameIndex;//当前帧是第几帧,用于调试
		public long mPTS;
		public int mTime;
        public int mPercent;
        public int alarmInfo;

		/**
		 * Set by the get methods to the result of the DropFrame call made just before the take.
		 * DropFrame(long) with aPts 0 reports true without discarding anything.
		 */
		public boolean mIsDropFrame;

		DataBuffer () {
			Reset();
		}

		/**
		 * Copies the fields one by one. The payload array is shared by reference, not duplicated,
		 * and alarmInfo and mIsDropFrame keep their defaults.
		 */
		DataBuffer  ( DataBuffer aSrc ) {
			mBuffer		= aSrc.mBuffer;
			mFrameIndex = aSrc.mFrameIndex;
			mPTS		= aSrc.mPTS;
			mTime		= aSrc.mTime;
            mPercent	= aSrc.mPercent;
			mFrameType	= aSrc.mFrameType;
		}

		public void Reset () {
			mBuffer		= null;
			mFrameIndex = 0;
            mFrameType	= UNKOWNFrame;
            mPercent	= 0;
			mTime		= 0;
			mPTS		= 0;
		}

		/**
		 * Any type other than the first three, such as NormalPFrame or AudioFrame, is labelled
		 * PFrame. The payload is decoded with the platform default charset.
		 */
		@Override
		public String toString () {
			String nStr = "";
			if ( mFrameType == IFrame ) {
				nStr = "mFrameType==IFrame";
			}
			else if ( mFrameType == IDRPFrame ) {
				nStr = "mFrameType==IDRPFrame";
			}

			else if ( mFrameType == RefPFrame ) {
				nStr = "mFrameType==RefPFrame";
			}
			else {
				nStr = "mFrameType==PFrame";
			}
			
			return new String(mBuffer) + "*********************" + nStr;
		}
	}


	/**
	 * Scan limit for DropFrame(): the search gives up at index size minus 5, so with 12 queued
	 * frames it examines no index past 7. The value is also passed to ModifyDecodeSpeed.
	 */
	public static final int MAXFRAMECACHE = 5;
	public static final int MAXFRAMECACHETOTAL = 15;

	public ModifyDecodeSpeed mModDecodeSpeed;
    public boolean mIsStop = false;
    /**
     * Capacity of the staging buffer used by getBufferData(int). The payloads it joins must total
     * at most this many bytes, otherwise ByteBuffer.put throws BufferOverflowException.
     */
    public int   						MAXBUFFER = 6000;
    public ByteBuffer 					mBuffer;
    public LinkedBlockingQueue 		mDataBuffers;
    public int                         mCurrFrameIndex = 0;
	/**
	 * aCount is the queue capacity, so setBufferData blocks once aCount frames are waiting.
	 */
	public BufferWrap			( int aCount ) {
		mDataBuffers = new LinkedBlockingQueue(aCount);
		mModDecodeSpeed = new ModifyDecodeSpeed( aCount , MAXFRAMECACHE, 80 );

		mDataBuffers.clear();
		mBuffer = ByteBuffer.allocate( MAXBUFFER );
		((Buffer) mBuffer).limit(MAXBUFFER);
		((Buffer) mBuffer).position(0);
		mIsStop = false;
	}
	
	public void 	setBufferData    	( byte[] alinebuffer,int aFrameType, int aTime,int aPercent, long aPTS ,int alarmInfo ) {
        if ( mIsStop ) {
            return ;
        }

        // Indices run from 1 to 536870910; the next frame then gets 0 and counting resumes from
        // there.
        if ( mCurrFrameIndex < 536870910 ){
            mCurrFrameIndex ++;
        }
        else {
            mCurrFrameIndex = 0;
        }

        DataBuffer nItem = new DataBuffer();
        nItem.mBuffer       = alinebuffer;
        nItem.mFrameIndex   = mCurrFrameIndex;
        nItem.mTime			= aTime;
        nItem.mFrameType    = aFrameType;
        nItem.mPercent      = aPercent;
        nItem.mPTS			= aPTS;
        nItem.alarmInfo = alarmInfo;

        try {
            // put blocks while the queue is full; the speed helper is given the size after the
            // insert.
            mDataBuffers.put(nItem);
            mModDecodeSpeed.Update(mDataBuffers.size());
        } catch (InterruptedException e) {
            e.printStackTrace();
			Thread.currentThread().interrupt();
			LogUtils.e(true,
					"user stop InterruptedException======================111111");
        }
	}

	/**
	 * Removes up to aDropCount frames from the head, stopping early if the queue empties. Callers
	 * pass the position of the frame that should become the new head.
	 */
	public void DrapBuffer ( int aDropCount ) {
		if ( mDataBuffers.isEmpty() ) {
			return ;
		}

		for ( int j=0;j<aDropCount && !mDataBuffers.isEmpty();j++) {
			DataBuffer nItem = (DataBuffer)mDataBuffers.poll();
		}
	}

    public int      GetCurrFrames () {
		return mDataBuffers.size();
    }
	
	/**
	 * Returns the helper's speed while it reports valid, -1 while it does not, and 100 once
	 * release has cleared the helper.
	 */
	public int 	GetDecoderSpeed () {
		if ( mModDecodeSpeed != null ) {
			if ( mModDecodeSpeed.IsValidate() ) {
				return mModDecodeSpeed.GetCurrSpeed();
			}
		}
		else {
			return 100;
		}

		return -1;
	}

	/**
	 * Drops only while the speed helper reports not valid. It scans from the head for the first
	 * IFrame, IDRPFrame or RefPFrame and drops the frames before it. For example, the types
	 * NormalP, NormalP, RefP give index 2, so two frames go and RefP becomes the head. A key frame
	 * already at the head gives 0, and nothing is dropped.
	 */
	public boolean DropFrame () {
		if ( mDataBuffers.isEmpty() ) {
			return false;
		}

		DataBuffer nItem = (DataBuffer)mDataBuffers.peek();
		if ( nItem != null    && nItem.mFrameType == DataBuffer.AudioFrame ) {
			return false;
		}

		int  nCount = mDataBuffers.size();
		int  nRet	= 0;

        if ( mModDecodeSpeed.IsValidate() ) {
            return ( nRet > 0 );
        }
		Iterator nIt = mDataBuffers.iterator();
		if ( nIt == null ) {
			return false;
		}

		int i = 0;
		do {
			try {
				nItem = (DataBuffer)nIt.next();
				if ( nItem.mFrameType == DataBuffer.IFrame ) {
					nRet = i;
					LogUtils.e(true,  "FrameCount="+nCount + " IFrame nRet="+nRet);
					break;
				}
				else if ( nItem.mFrameType == DataBuffer.IDRPFrame ) {
					nRet = i;
					LogUtils.e(true,"FrameCount="+nCount + " IDRPFrame nRet="+nRet);
					break;
				}
				else if ( nItem.mFrameType == DataBuffer.RefPFrame ) {
					nRet = i;
					LogUtils.e(true, "FrameCount="+nCount + " RefPFrame nRet="+nRet);
					break;
				}
				else if ( i == nCount-MAXFRAMECACHE  ) {
					break;
				}
				++i;				
			} catch (Exception e ) {
				e.printStackTrace();
				// A failed next() ends the do-while through the null check.
				nItem = null;
			}
		}while( nIt != null && nIt.hasNext() && nItem != null );

		if ( nRet > 0  ) {
			DrapBuffer(nRet);
		}
		
		return ( nRet > 0 );
	}

	/**
	 * 丢帧策略:
	 * 从缓存帧中找第一个IFrame、IDRPFrame或RefPFrame,丢掉它之前的帧;
	 * 遇到pts不小于aPts的帧就停止查找,若该帧是NormalPFrame则丢到该帧。
	 * @param aPts 解码器当前的pts,为0时不查找直接返回true
	 * @return 是否丢了帧
	 */
	public boolean DropFrame( long aPts ) {
		// 0 means there is no decoder position yet; the caller still sees true.
		if ( aPts == 0 ) {
			return true;
		}

		if ( mDataBuffers.isEmpty() ) {
			return false;
		}

		DataBuffer nItem = (DataBuffer)mDataBuffers.peek();
		if ( nItem != null && nItem.mFrameType == DataBuffer.AudioFrame ) {
			return false;
		}

		int  nRet	= -1;
		Iterator nIt = mDataBuffers.iterator();
		if ( nIt == null ) {
			return false;
		}

		int i = 0;
		do {
			try {
				nItem = (DataBuffer)nIt.next();
				if ( nItem != null ) {
					if ( nItem.mFrameType == DataBuffer.IFrame  ) {
						nRet = i;
						break;
					}
					else if ( nItem.mFrameType == DataBuffer.IDRPFrame  ) {
						nRet = i;
						break;
					}
					else if ( nItem.mFrameType == DataBuffer.RefPFrame  ) {
						nRet = i;
						break;
					}
					else if ( nItem.mPTS >= aPts ) {
						if ( nItem.mFrameType == DataBuffer.NormalPFrame  ) {
							nRet = i;
						}
						break;
					}
				}
				++i;				
			} catch (Exception e ) {
				e.printStackTrace();
				nItem = null;
			}
		}while( nIt != null && nIt.hasNext() && nItem != null );

		if ( nRet > 0  ) {
			LogUtils.e(true, "nRet="+nRet );
			DrapBuffer(nRet);
		}
		return ( nRet > 0 );
	}

	
	/**
	 * Drops against aPts, then blocks in take until a frame is available. mIsStop is checked again
	 * after dropping because Stop may run on another thread in the meantime.
	 */
	public DataBuffer getBufferData    ( long aPts ) {
		if ( mIsStop ) {
            return null;
        }

		boolean nIsDropFrame = DropFrame( aPts );
		if ( mIsStop ) {
			return null;
        }

        DataBuffer nItem = null;
        try {
            nItem = (DataBuffer)mDataBuffers.take();
            mModDecodeSpeed.Update(mDataBuffers.size());
            if ( nItem == null ) {
                return nItem;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
			Thread.currentThread().interrupt();
			LogUtils.e(true,
					"user stop InterruptedException======================22222");
            nItem = null;
            return null;
        }

		nItem.mIsDropFrame = nIsDropFrame;
		return nItem;        
	}
	
	/**
	 * Joins the payloads of the next aCount frames into one array, without any dropping. Returns
	 * null when aCount is 0, the payloads are empty, the thread is interrupted or Stop is seen;
	 * frames already taken are then lost.
	 */
	public byte[] 	getBufferData    ( int aCount ) {
		byte[] nbytes = null;
		if ( mIsStop ) {
            return nbytes;
        }

        ((Buffer) mBuffer).limit(MAXBUFFER);
        ((Buffer) mBuffer).position(0);

        for ( int i = 0;i<aCount;i++) {
            DataBuffer nItem = null;
            try {
                nItem = (DataBuffer)mDataBuffers.take();
                mModDecodeSpeed.Update(mDataBuffers.size());
            } catch (InterruptedException e) {
                e.printStackTrace();
				Thread.currentThread().interrupt();
				LogUtils.e(true,
						"user stop InterruptedException======================getBufferData 333333");
                return nbytes;
            }

            if ( mIsStop ) {
                return nbytes;
            }
            mBuffer.put( nItem.mBuffer );
        }


        // position now equals the number of bytes written, so rewinding to 0 lets get copy exactly
        // those bytes.
        int nSize = mBuffer.position();
        ((Buffer) mBuffer).position(0);
        if ( nSize > 0 ) {
            nbytes = new byte[nSize];
            mBuffer.get(nbytes);
        }
		return nbytes;
	}
	
	/**
	 * Follows the same flow as getBufferData(), dropping through DropFrame() before the blocking
	 * take.
	 */
	public DataBuffer getCloudBufferData    () {
		if ( mIsStop ) {
			return null;
        }
		
		
		boolean nIsDropFrame = DropFrame();
		if ( mIsStop ) {
			return null;
        }
		
		DataBuffer nItem = null;
		try {
			nItem = (DataBuffer)mDataBuffers.take();
			mModDecodeSpeed.Update(mDataBuffers.size());
			if ( nItem == null ) {
				return nItem;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return null;
		}
		
		nItem.mIsDropFrame = nIsDropFrame;
		return nItem;

	}

	public DataBuffer getBufferData    () {
		if ( mIsStop ) {
            return null;
        }
		
		boolean nIsDropFrame = DropFrame();
		if ( mIsStop ) {
			return null;
        }

        DataBuffer nItem = null;
        try {
            nItem = (DataBuffer)mDataBuffers.take();
            mModDecodeSpeed.Update(mDataBuffers.size());
            if ( nItem == null ) {
                return nItem;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
			Thread.currentThread().interrupt();
			LogUtils.e(true,
					"user stop InterruptedException======================getBufferData 4444");
            return null;
        }

		nItem.mIsDropFrame = nIsDropFrame;
		return nItem;
	}

    /**
     * Lets the buffer accept frames again after Stop; frame numbering restarts at 1.
     */
    public void ReStart () {
        mCurrFrameIndex = 0;
		mIsStop = false;
        ((Buffer) mBuffer).limit(MAXBUFFER);
        ((Buffer) mBuffer).position(0);
        mDataBuffers.clear();
    }

	/**
	 * Clearing frees space for a producer blocked in put. A consumer already waiting in take stays
	 * blocked until a frame arrives or its thread is interrupted.
	 */
	public void Stop () {
		mIsStop = true;
		if ( mDataBuffers != null ) {
			mDataBuffers.clear();
		}
	}

	/**
	 * After this, the queue, staging buffer and speed helper references are null.
	 */
	public void release () {
		Stop();
		mBuffer = null;
		if ( mDataBuffers != null ) {
            mDataBuffers.clear();
            mDataBuffers = null;
		}
		mModDecodeSpeed = null;
	}
}

/*
 * Lets one thread block on the shared monitor mLock until another thread calls unLock or an
 * optional timeout passes. Lock sets mIsPause before waiting, unLock only notifies while that flag
 * is set, and the waiting call clears the flag on return. A Lock call made while the flag is
 * already set returns at once without waiting.
 */
package com.evdavel.zsight.utils;

public class ObjectLock {

    public boolean mIsPause = false;
    public Object mLock = new Object();

    public ObjectLock() {
        mIsPause = false;
    }

    public boolean IsLock() {
        return mIsPause;
    }

    public void Lock() {
        if (!mIsPause) {
            synchronized (mLock) {
                try {
                    mIsPause = true;
                    // wait releases mLock, so unLock can enter its synchronized block; the finally
                    // clears the flag whether the thread was notified or interrupted.
                    mLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mIsPause = false;
                }
            }
        }

    }

    public void Lock(long aMillis) {
        if (!mIsPause) {
            synchronized (mLock) {
                try {
                    mIsPause = true;
                    // aMillis of 0 waits until notified, as with plain Lock.
                    mLock.wait(aMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mIsPause = false;
                }
            }
        }
    }

    public void unLock() {
        // An unLock before any Lock is not remembered, so a later Lock still blocks.
        if (mIsPause) {
            synchronized (mLock) {
                mLock.notifyAll();
                mIsPause = false;
            }
        }
    }
}

/*
 * Holds the last count values in a ring with a running sum, so getAvr gives their mean in constant
 * time; unfilled slots count as zero.
 */
package com.evdavel.zsight.utils;

public class DataCache
{
	private int current = 0;
	private double sum = 0;
	private double[] mData = null;
	private int mCount = 0;
	
	public DataCache(int count)
	{
		mCount = count;
		mData = new double[count];
		for ( int i = 0; i < count; ++i )
		{
			mData[i] = 0;
		}
	}
	
	public void put(double d)
	{
		sum -= mData[current];
		mData[current] = d;
		current += 1;
		if ( current >= mCount )
		{
			current = 0;
		}
		sum += d;
	}
	
	public double getAvr()
	{
		return sum/mCount;
	}
}

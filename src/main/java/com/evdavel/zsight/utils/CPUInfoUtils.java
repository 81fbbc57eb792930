package com.evdavel.zsight.utils;

import android.os.Build;
import android.text.TextUtils;

/**
 * Helper class to obtain CPU details.
 *
 */
public final class CPUInfoUtils
{

    /**
     * Type and feature values are 1, 16 and 256, so each occupies its own bit; features are ORed
     * into one int and tested with a mask.
     */
    public static final int CPU_TYPE_UNKNOWN = 0; 
    public static final int CPU_TYPE_ARMV5TE = 1;
    public static final int CPU_TYPE_ARMV6   = 16;
    public static final int CPU_TYPE_ARMV7   = 256;
    
    public static final int CPU_FEATURE_UNKNOWS = 0;
    public static final int CPU_FEATURE_VFP     = 1;
    public static final int CPU_FEATURE_VFPV3   = 16;
    public static final int CPU_FEATURE_NEON    = 256;

    public CPUInfoUtils()
    {
    
    }
    
    public static final boolean IsX86()
    {
    	return"x86".equalsIgnoreCase(Build.CPU_ABI);
    }

    // find out the cpu information ,
    public static final String getCpuString()
    {
    	return Utils.read("/proc/cpuinfo", false);       
    }    
    
    public static final class CPUInfo
    {
    	public int mCPUType;
    	public int mCPUCount;
    	public int mCPUFeature;
    	public float mBogoMips;
    	public long mCPUMaxFreq;
    	public CPUInfo()
    	{
    		mCPUType = CPUInfoUtils.CPU_TYPE_UNKNOWN;
    		mCPUCount = 0;
    		mCPUFeature = CPUInfoUtils.CPU_FEATURE_UNKNOWS;
    		mBogoMips = 0.0f;
    	}
    }
    
    /**
     * Reads /proc/cpuinfo and the cpufreq file again on every call; nothing is cached, so
     * getCpuModel and getCpuFeature each do a full read.
     */
    private static final CPUInfo getCPUInfo()
    {
    	String strInfo = getCpuString();
    	CPUInfo info = parseCPUInfo( strInfo );
    	info.mCPUMaxFreq = getMaxCpuFreq();
 
    	return info;
    }
    
    private static final long getMaxCpuFreq() 
    {
    	long maxCpuFreq = 0;
    	String str = Utils.read("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
    	if ( !TextUtils.isEmpty(str) )
    	{
    		// parseLong throws NumberFormatException if the trimmed content is not a plain
    		// integer.
    		maxCpuFreq = Long.parseLong(str.trim());
    	}
    	return maxCpuFreq;
    }
    

    private static final CPUInfo parseCPUInfo( String strInfo )
    {
    	final int MIN_CPU_COUNT = 1;
    	
    	CPUInfo info = new CPUInfo();
    	
    	if ( TextUtils.isEmpty(strInfo) )
    		return info;
    	
    	// check CPU type and feature 
    	if ( strInfo.contains("ARMv5") )
    	{
    		info.mCPUType = CPUInfoUtils.CPU_TYPE_ARMV5TE;
    	}else if ( strInfo.contains("ARMv6") )
    	{
    		info.mCPUType = CPUInfoUtils.CPU_TYPE_ARMV6;
    	}else if ( strInfo.contains("ARMv7") )
    	{
    		info.mCPUType = CPUInfoUtils.CPU_TYPE_ARMV7;
    	}
    	
    	// Look for a peculiar sub-string of ARMv7 CPUs that tells us
        // they support the NEON co-processor or not.
    	if ( strInfo.contains("neon") )
    	{
    		info.mCPUFeature |= CPUInfoUtils.CPU_FEATURE_NEON;
    	}
    	
    	// Look for a peculiar sub-string of ARMv7 CPUs that tells us
        // they support the VFPv3 co-processor or not.
    	if ( strInfo.contains("vfpv3") )
    	{
    		info.mCPUFeature |= CPUInfoUtils.CPU_FEATURE_VFPV3;
    	}
    	
    	// Look for a sub-string that tells us
        // they support the VFP co-processor or not.
    	if ( strInfo.contains("vfp") )
    	{
    		info.mCPUFeature |= CPUInfoUtils.CPU_FEATURE_VFP;
    	}
    	
    	// get cpu numbers 
    	while(true)
    	{
    		int pos = strInfo.indexOf("processor");
    		if ( pos < 0 )
    			break;
    		++info.mCPUCount;
    		strInfo = strInfo.replaceFirst("processor", "");
    	}
    	
    	// Never reports fewer than one CPU, even when no "processor" entry is found.
    	if ( info.mCPUCount < MIN_CPU_COUNT )
    	{
    		info.mCPUCount = MIN_CPU_COUNT;
    	}
    		
    	// Only the first BogoMIPS entry is read.
    	int start = strInfo.indexOf("BogoMIPS");
    	if ( start < 0 )
    		return info;

    	strInfo = strInfo.substring(start + "BogoMIPS".length());

    	// The value must end in "\r\n"; with any other line ending mBogoMips stays 0.
    	int end = strInfo.indexOf("\r\n");
    	if ( end < 0 )
    		return info;

    	strInfo = strInfo.substring(0, end);
    	strInfo = strInfo.replace(":", "");
    	// parseFloat throws NumberFormatException on text that is not a number.
    	info.mBogoMips = Float.parseFloat(strInfo.trim());
    	
    	return info;
    }

    
    // return the CPU model, such like : armv6 armv7
    public static final int getCpuModel()
    {
    	CPUInfo in = getCPUInfo();
    	
    	return in.mCPUType;
    }
    
    // return the CPU feature ,such like : neon etc...
    public static final int getCpuFeature()
    {
    	CPUInfo in = getCPUInfo();
    	
    	return in.mCPUFeature;
    }
    
    // does this cpu have neon features.
    public static final boolean IsHaveNeonFeature()
    {
        int cpuFeature = getCpuFeature();
    	return (cpuFeature & CPUInfoUtils.CPU_FEATURE_NEON) == CPUInfoUtils.CPU_FEATURE_NEON;
    }
}

/*
 * Wraps one private SharedPreferences file with typed read and write helpers. Each read returns
 * the caller's default when the key is absent. Each write opens its own editor and commits one
 * key, so several writes mean several commits.
 */
package com.evdavel.zsight.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ProfileUtils {
	public SharedPreferences	mProfile;
	public static ProfileUtils		instance;

	/**
	 * Each call replaces the static instance, so instance always points at the most recently
	 * created profile.
	 */
	public static ProfileUtils Create(Context c, String aFileName) {
		ProfileUtils nProfileUtils = new ProfileUtils(c, aFileName);
		instance = nProfileUtils;
		return nProfileUtils;
	}

	public ProfileUtils(Context c, String aFileName) {
		// The same aFileName yields the same stored data across instances.
		mProfile = c.getSharedPreferences(aFileName, Context.MODE_PRIVATE);
	}

	/*
	 * Read Item Value
	 */

	public String ReadStrValue(String aKey, String aDefaultValue) {
		// Reading a key that was stored with a different type throws ClassCastException rather
		// than returning the default.
		return mProfile.getString(aKey, aDefaultValue);
	}

	public boolean ReadBoolValue(String aKey, boolean aDefaultValue) {
		return mProfile.getBoolean(aKey, aDefaultValue);
	}

	public long ReadLongValue(String aKey, long aDefaultValue) {
		return mProfile.getLong(aKey, aDefaultValue);
	}

	public int ReadIntValue(String aKey, int aDefaultValue) {
		return mProfile.getInt(aKey, aDefaultValue);
	}

	/*
	 * Add Item to prefs
	 */

	public void AddStrItem(String aKey, String aValue) {
		SharedPreferences.Editor e = mProfile.edit();
		e.putString(aKey, aValue);
		// commit writes synchronously before returning; its success flag is not passed to the
		// caller.
		e.commit();
	}

	public void AddBoolItem(String aKey, boolean aValue) {
		SharedPreferences.Editor e = mProfile.edit();
		e.putBoolean(aKey, aValue);
		e.commit();
	}

	public void AddLongItem(String aKey, long aValue) {
		SharedPreferences.Editor e = mProfile.edit();
		e.putLong(aKey, aValue);
		e.commit();
	}

	public void AddIntItem(String aKey, int aValue) {
		SharedPreferences.Editor e = mProfile.edit();
		e.putInt(aKey, aValue);
		e.commit();
	}
}

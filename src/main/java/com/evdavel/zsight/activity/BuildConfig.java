package com.evdavel.zsight.activity;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

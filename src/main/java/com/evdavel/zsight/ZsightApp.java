/*
 * Holds process-wide static state for the app: the current user's session fields, decoder
 * preferences, a click sound and audio-focus handling. onCreate does the setup in order. It stores
 * the instance and context, sets the provider authorities, starts ZsightService, creates the
 * working directories, installs the exception handler, opens the profile store, loads the sound
 * and builds the native library paths. The static helpers depend on that setup. LoadCurrUser and
 * the decoder methods read mProfileUtils, and the sound and audio-focus methods use msightApp, so
 * they only work once onCreate has run.
 */
package com.evdavel.zsight;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.exception.ZsightExceptionHandler;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.service.ZsightService;
import com.evdavel.zsight.utils.CPUInfoUtils;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.ProfileUtils;
import com.evdavel.zsight.utils.ReflectUtils;
import com.evdavel.zsight.utils.Utils;

import java.util.Locale;

public class ZsightApp extends Application {

    public static int openDecoderCount = 0;
    public static ProfileUtils mProfileUtils = null;// 本地保存用户的相关信息

    private static int soundId = 0;
    private static SoundPool mSoundPool = null;
    /**
     * Assigned in onCreate. It is null before then, so getApplication returns null and LoadSound
     * and the audio-focus methods would fail.
     */
    private static ZsightApp msightApp = null;
    public static Context context;
    public static long TotalRxBytes = 0;
    // 测试用的测试名字,一般内测使用
    public static final String testName = "idc-tester@mail.example";
    public static final String testUserName = "tester@mail.example";
    public static final String testPassword = "PLACEHOLDER_PASSWORD";
    public static final String testPwd = "PLACEHOLDER_PASSWORD";
    public static int mStatusBarHeight = 0;// 实时流和回放时候视频到顶部的状态栏高度，用于横屏全屏显示视频的时候，除去顶部状态栏高度

    /**
     * Filled by LoadCurrUser from the stored profile record. They keep their previous values, null
     * or 0 at start, until a complete record is read.
     */
    public static String mUserName;
    public static String mPwd;
    public static String mId;
    public static String mEmail;
    public static String mSipServer;
    public static int mPort;
    public static String mTokenID;

    public static String time_zone;
    public static String mTimeZoneVersion;// 时区版本号

    public static boolean isZh = false;// 是否是中文语言环境
    /**
     * Absolute paths under the app's data directory, assigned in onCreate. They stay empty before
     * that.
     */
    public static String mLibFileName = "";
    public static String mDecodeLibFileName = "";
    public static String mEchoLibFileName = "";
    public static String mSmartLinkLibFileName = "";

    private static boolean mIsEcho = false;
    public static boolean mIsOpenLiveAudio = false;
    public static boolean mIsOpenPlaybackAudio = false;
    public static boolean mIsOpenLocalPlaybackAudio = true;
    public static boolean mIsOpenLiveTalk = false;
    public static boolean mIsOpenCloudAudio = false;
    public static boolean mIsSyncDevice = false;
    public static boolean mIsKeepAlive = false;
    public static boolean mIsOpenDVRLiveTalk = false;
    public static int newMessage = 0;
    public static String mMsgDevicesID = "";

    /**
     * Loads the token lazily on the first empty read. The result can still be null when there is
     * no stored user or the record has only six fields.
     */
    public static String getTokenId() {
        if (TextUtils.isEmpty(mTokenID)) {
            LoadCurrUser();
        }
        return mTokenID;
    }

    /**
     * 判断用户是否需要登录
     */
    public static boolean IsNeedLogin() {
        return false;
    }

    /**
     * 获得当前用户的ID
     */

    public static int getUserid() {
        // If mId is still null after loading, parseInt throws. The catch turns that, and any
        // non-numeric id, into -1.
        try {
            if (TextUtils.isEmpty(mId)) {
                LoadCurrUser();
            }
            return Integer.parseInt(mId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        msightApp = this;
        context = this;
        // The authorities are assigned before RestURI is called, so RestURI runs with the
        // resource-defined values in place.
        ProviderConstants.DeviceInfoDB.AUTHORITY = context.getResources().getString(R.string.deviceinfo_provider_name);
        ProviderConstants.Media.AUTHORITY = context.getResources().getString(R.string.media_provider_name);
        ProviderConstants.RestURI();

        Intent intent = new Intent(this, ZsightService.class);
        intent.putExtra("app_start", true);
        startService(intent);

        Utils.setDirPath(context.getResources().getString(R.string.dir_path));

        FileUtils.MakeDirs(Utils.DIR_ICON);
        FileUtils.MakeDirs(Utils.DIR_PHOTO);
        FileUtils.MakeDirs(Utils.DIR_LOG);
        FileUtils.MakeDirs(Utils.DIR_VIDEO_CACHE);
        FileUtils.MakeDirs(Utils.DIR_IMAGE_CACHE);

        // 注册异常捕获
        ZsightExceptionHandler zHandler = ZsightExceptionHandler.getInstance();
        zHandler.init(this);
        // Until this runs, LoadCurrUser fails inside its own catch, and the decoder helpers fall
        // back to their defaults.
        mProfileUtils = ProfileUtils.Create(this, "zsight_decode");

        // LoadSound loads through msightApp, so it must come after the instance is stored.
        LoadSound();

        String nDestPath = getApplicationInfo().dataDir + "/";

        mLibFileName = nDestPath + "libffmpeg.so";
        mDecodeLibFileName = nDestPath + "libdecoder.so";
        mEchoLibFileName = nDestPath + "libecho.so";
        mSmartLinkLibFileName = nDestPath + "libSmartLink.so";

        isZh = isZh();
    }

    /**
     * Reads the current user id from "curruser", then the record stored under "USER_" plus that
     * id. It returns early and leaves the fields untouched when either value is empty or the
     * record is short.
     */
    public static void LoadCurrUser() {
        try {
            String nUseID = mProfileUtils.ReadStrValue("curruser", "");
            if (TextUtils.isEmpty(nUseID)) {
                return;
            }
            String nUseInfo = mProfileUtils.ReadStrValue("USER_" + nUseID, "");
            if (TextUtils.isEmpty(nUseInfo)) {
                return;
            }
            // Fields are in the order id, user name, password, email, SIP server, port, and an
            // optional token. A seven-field record sets all of them.
            String[] nInfos = nUseInfo.split("&#=");
            if (nInfos == null) {
                return;
            }
            // A record with five or fewer fields changes nothing, so a partial record never mixes
            // with the previous user's values.
            if (nInfos.length < 6) {
                return;
            }

            ZsightApp.mUserName = nInfos[1];
            ZsightApp.mPwd = nInfos[2];
            ZsightApp.mId = nInfos[0];
            ZsightApp.mEmail = nInfos[3];
            ZsightApp.mSipServer = nInfos[4];
            try {
                // A bad port value keeps the old mPort, but the five string fields above are
                // already overwritten.
                ZsightApp.mPort = Integer.valueOf(nInfos[5]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With exactly six fields the token is not cleared, so the previous user's token
            // remains.
            if (nInfos.length >= 7) {
                ZsightApp.mTokenID = nInfos[6];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops the HTTP client and the P2P manager.
        HttpClient.getInstance().Stop();
        P2PManager.getInstance(context).shutdown();
    }

    // 此方法是为了使用单例的挂号，申明一个ZsighApp程序，供其他程序调用
    public static synchronized ZsightApp getApplication() {
        return msightApp;
    }

    private static void LoadSound() {
        // Plays at most 3 streams at once on the music stream. soundId stays 0 until load returns
        // an id, and PlaySound checks for that.
        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundId = mSoundPool.load(msightApp, R.raw.ka, 1);
    }

    public static void PlaySound() {
        if (mSoundPool != null && soundId != 0) {
            // Plays once with priority 0, no loop and normal rate.
            mSoundPool.play(soundId, 2, 2, 0, 0, 1);
        }
    }

    public static void clear() {
        openDecoderCount = 0;
    }

    public boolean IsUseOpenGLES20() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means GLES 2.0
        // or newer.
        if (info.reqGlEsVersion >= 0x20000) {
            return true;
        } else {
            return false;
        }
    }

    public static int readDecoderType() {
        // Without NEON or below API 11 the method returns 1 and never reads or writes the stored
        // preference. Otherwise the stored "decodertype" is used, defaulting to 3.
        int nType = 3;
        if (!CPUInfoUtils.IsHaveNeonFeature()
                || (android.os.Build.VERSION.SDK_INT < 11)) {
            return 1;
        }
        if (mProfileUtils != null) {
            nType = mProfileUtils.ReadIntValue("decodertype", 3);
        }
        switch (nType) {
            case 0:
                // 通过判断系统，是否有 android.media.MediaCodec 这个类名，确定是否支持硬解码，
                boolean nIsExist = ReflectUtils
                        .IsExistClass("android.media.MediaCodec");
                // A stored 0 is kept only when MediaCodec exists. Otherwise 3 is written back so
                // later calls skip the check.
                if (!nIsExist) {
                    nType = 3;
                    setDecoderType(nType);
                }
                break;
            case 3:
                break;
            // Any other stored value is normalised and saved. For example, a stored 2 becomes 3
            // and is persisted.
            default:
                nType = 3;
                setDecoderType(nType);
                break;
        }
        return nType;
    }

    public static void setDecoderType(int aDecoderType) {
        if (mProfileUtils != null) {
            mProfileUtils.AddIntItem("decodertype", aDecoderType);
        }
    }

    @SuppressLint("NewApi")
    private void setStrictMode() {
        if (Build.VERSION.SDK_INT >= 9) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll().penaltyLog().build());
            // penaltyDeath makes any VM policy violation end the process, not only log it.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll()
                    .penaltyLog().penaltyDeath().build());
        }
    }

    public static void getAudioFocus() {
        AudioManager mAudioManager = (AudioManager) msightApp
                .getSystemService(Context.AUDIO_SERVICE);
        // Request audio focus for playback
        int code = mAudioManager.requestAudioFocus(mAudioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        LogUtils.e(code + "");
    }

    public static void reseleAudioFocus() {
        AudioManager mAudioManager = (AudioManager) msightApp
                .getSystemService(Context.AUDIO_SERVICE);
        // Abandoning works only with the same listener object used in the request, which is why
        // the listener is a shared static field.
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    private static AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtils.e(focusChange + "");
        }
    };

    /**
     * 判斷是否是测试帐号登录
     */
    public static boolean isTestCount() {
        // The constant is the receiver, so a null mEmail yields false rather than throwing.
        if (testUserName.equals(mEmail)) {
            return true;
        }
        return false;
    }

    public static boolean isIDCTestCount() {
        if (testName.equals(mEmail)) {
            return true;
        }
        return false;
    }

    public static boolean IsHardDecoder() {
        // With no profile store, and by default when "harddecode" was never written, hardware
        // decoding counts as enabled.
        if (mProfileUtils == null) {
            return true;
        }
        return mProfileUtils.ReadIntValue("harddecode", 1) == 1;
    }

    public static void setHardDecoderFail() {
        if (mProfileUtils != null) {
            // Writing 0 makes later IsHardDecoder calls return false until the key is changed
            // again.
            mProfileUtils.AddIntItem("harddecode", 0);
        }
    }

    public boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The check is on the language code only, so any zh locale counts, whatever its region.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

}

/*
 * Groups constants with no behavior. They are a 16-bit command code, a set of 32-bit key codes
 * that all sit in the 0x10000000 range apart from one invalid-key marker, and two values marking a
 * key as pressed or released.
 */
package com.evdavel.zsight.net.data;

public class RemoteControlType {

    public static final int LENGTH = 4;

    /**
     * 0x9075 exceeds the short range, so the cast stores -28555; its 16 bits are still 0x9075.
     */
    public static final short	Cmd							= (short)0x9075;//指令

    /**
     * Digit codes run consecutively from 0x10000000, so subtracting GUI_DIGIT0_KEY from any of
     * them yields its digit 0-9.
     */
    public static final int	GUI_DIGIT0_KEY					= 0x10000000;
    public static final int	GUI_DIGIT1_KEY					= 0x10000001;
    public static final int	GUI_DIGIT2_KEY					= 0x10000002;
    public static final int	GUI_DIGIT3_KEY					= 0x10000003;
    public static final int	GUI_DIGIT4_KEY					= 0x10000004;
    public static final int	GUI_DIGIT5_KEY					= 0x10000005;
    public static final int	GUI_DIGIT6_KEY					= 0x10000006;
    public static final int	GUI_DIGIT7_KEY					= 0x10000007;
    public static final int	GUI_DIGIT8_KEY					= 0x10000008;
    public static final int	GUI_DIGIT9_KEY					= 0x10000009;

    public static final int	GUI_DIGIT10PLUS_KEY				= 0x1000000a;
    public static final int	GUI_BACKSPACE_KEY				= 0x1000000b;
    /**
     * Arrow codes are not in declaration order: left and right take 0x10 and 0x11, up and down
     * take 0x12 and 0x13.
     */
    public static final int	GUI_UP_KEY					    = 0x10000012;
    public static final int	GUI_DOWN_KEY				    = 0x10000013;
    public static final int	GUI_LEFT_KEY					= 0x10000010;
    public static final int	GUI_RIGHT_KEY					= 0x10000011;
    public static final int	GUI_ENTER_KEY					= 0x10000014;
    public static final int	GUI_POWER_KEY					= 0x10000020;
    public static final int	GUI_MANUAL_REC_KEY				= 0x10000021;
    public static final int	GUI_4_SCREEN_KEY				= 0x10000022;
    public static final int	GUI_FUNCTION_KEY				= 0x10000023;
    public static final int	GUI_MAINMENU_KEY				= 0x10000024;
    public static final int	GUI_ESC_KEY						= 0x10000025;
    public static final int	GUI_1_SCREEN_KEY				= 0x10000041;
    public static final int	GUI_PTZ_KEY						= 0x10000030;
    public static final int	GUI_BACKUP_KEY					= 0x10000031;
    public static final int	GUI_CLEAR_ALARM_KEY				= 0x10000033;
    public static final int	GUI_TV_VGA_SWITCH_KEY			= 0x10000032;
    public static final int	GUI_CHANNELPOLL_KEY				= 0x10000034;
    public static final int	GUI_PLAY_PAUSE_KEY				= 0x10000035;
    public static final int	GUI_STOPPLAY_KEY				= 0x10000036;
    public static final int	GUI_FASTREWIND_KEY				= 0x10000037;
    public static final int	GUI_FASTFORWARD_KEY				= 0x10000038;
    public static final int	GUI_LOGOUT_KEY					= 0x10000040;
    /**
     * Lies one below the 0x10000000 base, outside every key code above.
     */
    public static final int	GUI_INVALID_KEY					= 0x0fffffff;
    public static final int	GUI_SHIFT_KEY					= 0x10000042;

    /**
     * Key-state values kept apart from the key codes: 0 for pressed, 1 for released.
     */
    public static final int	GUI_KEY_DOWN					= 0;
    public static final int	GUI_KEY_UP						= 1;
}

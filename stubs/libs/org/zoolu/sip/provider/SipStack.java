/*
 * Stand-in for MjSIP's org.zoolu.sip.provider.SipStack (MjSIP is served by no registry): only the
 * static settings utils/SipUtils sets. This stand-in keeps no log files (SipUtils turns logging off
 * with debug_level -1 and max_logsize 0) and sends no Expires header, so the values are only kept.
 */
package org.zoolu.sip.provider;

public class SipStack {

    /** Default expiry, in seconds. */
    public static int default_expires;

    /** Folder of the log files. */
    public static String log_path;

    /** Largest log size, in kB; 0 keeps none. */
    public static long max_logsize;

    /** Log detail; below 1 nothing is logged. */
    public static int debug_level;
}

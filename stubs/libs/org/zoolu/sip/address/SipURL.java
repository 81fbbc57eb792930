/*
 * Stand-in for MjSIP's org.zoolu.sip.address.SipURL (MjSIP is served by no registry): only what
 * utils/SipUtils uses, plus the host and port this stand-in's provider sends to.
 */
package org.zoolu.sip.address;

public class SipURL {

    private final String mUser;
    private final String mHost;
    private final int mPort;

    /** Parses "[sip:][user@]host[:port][;params]". */
    public SipURL(String url) {
        String s = url.trim();
        if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        }
        int cut = s.indexOf(';');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        int at = s.lastIndexOf('@');
        mUser = at >= 0 ? s.substring(0, at) : null;
        s = s.substring(at + 1);
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            mHost = s.substring(0, colon);
            mPort = Integer.parseInt(s.substring(colon + 1));
        } else {
            mHost = s;
            mPort = -1;
        }
    }

    public SipURL(String user, String host) {
        mUser = user;
        mHost = host;
        mPort = -1;
    }

    public String getHost() {
        return mHost;
    }

    /** The port, or -1 when the URL names none. */
    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return "sip:" + (mUser != null ? mUser + "@" : "") + mHost + (mPort >= 0 ? ":" + mPort : "");
    }
}

/*
 * Stand-in for MjSIP's org.zoolu.sip.address.NameAddress (MjSIP is served by no registry): only what
 * utils/SipUtils uses; its text is the form the To, From and Contact headers take.
 */
package org.zoolu.sip.address;

public class NameAddress {

    private final SipURL mUrl;

    public NameAddress(SipURL url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "<" + mUrl + ">";
    }
}

/*
 * Stand-in for MjSIP's org.zoolu.sip.message.MessageFactory (MjSIP is served by no registry): only
 * the createRequest utils/SipUtils calls. It writes a SIP/2.0 request (RFC 3261 8.1.1) whose Via
 * names the provider's transport, address and port.
 */
package org.zoolu.sip.message;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.provider.SipProvider;

public class MessageFactory {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new request (CSeq 1, a fresh branch, tag and Call-ID) carrying body (may be null). */
    public static Message createRequest(SipProvider sip_provider, String method, SipURL request_uri,
            NameAddress to, NameAddress from, NameAddress contact, String body) {
        String host = sip_provider.getViaAddress();
        String content = body == null ? "" : body;
        List<String[]> headers = new ArrayList<String[]>();
        headers.add(new String[] { "Via", "SIP/2.0/" + sip_provider.getDefaultTransport().toUpperCase()
                + " " + host + ":" + sip_provider.getPort() + ";rport;branch=z9hG4bK" + random() });
        headers.add(new String[] { "Max-Forwards", "70" });
        headers.add(new String[] { "To", to.toString() });
        headers.add(new String[] { "From", from + ";tag=" + random() });
        headers.add(new String[] { "Call-ID", random() + "@" + host });
        headers.add(new String[] { "CSeq", "1 " + method });
        if (contact != null) {
            headers.add(new String[] { "Contact", contact.toString() });
        }
        if (body != null) {
            // The only body the app sends is an XML-RPC call.
            headers.add(new String[] { "Content-Type", "text/xml" });
        }
        headers.add(new String[] { "Content-Length",
                String.valueOf(content.getBytes(StandardCharsets.UTF_8).length) });
        return new Message(method + " " + request_uri + " SIP/2.0", headers, content);
    }

    private static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}

/*
 * Stand-in for MjSIP's org.zoolu.sip.message.Message (MjSIP is served by no registry): a SIP request
 * or response as text. utils/SipUtils reads getBody(); the rest serves this stand-in's provider and
 * transaction (writing and reading messages, tying a response to its request).
 */
package org.zoolu.sip.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Message {

    /** Compact header names (RFC 3261 7.3.3) and their full forms. */
    private static final String[][] COMPACT = { { "v", "Via" }, { "l", "Content-Length" },
            { "i", "Call-ID" }, { "c", "Content-Type" }, { "f", "From" }, { "t", "To" }, { "m", "Contact" } };

    private final String mFirstLine;
    private final List<String[]> mHeaders;
    private final String mBody;

    Message(String firstLine, List<String[]> headers, String body) {
        mFirstLine = firstLine;
        mHeaders = headers;
        mBody = body;
    }

    /** The body, "" when there is none. */
    public String getBody() {
        return mBody;
    }

    /** The value of the first header called name (any case, compact forms too), or null. */
    public String getHeader(String name) {
        for (String[] h : mHeaders) {
            if (fullName(h[0]).equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    public boolean isResponse() {
        return mFirstLine.startsWith("SIP/");
    }

    /** The status code of a response. */
    public int getStatusCode() {
        String[] parts = mFirstLine.split(" ", 3);
        return Integer.parseInt(parts[1].trim());
    }

    /** What ties a response to its request: the branch of the top Via and the CSeq method. */
    public String getTransactionKey() {
        String via = getHeader("Via");
        String cseq = getHeader("CSeq");
        String branch = "";
        if (via != null) {
            String top = via.split(",")[0];
            int i = top.indexOf(";branch=");
            if (i >= 0) {
                branch = top.substring(i + 8).split(";")[0].trim();
            }
        }
        String method = cseq == null ? "" : cseq.trim().substring(cseq.trim().indexOf(' ') + 1).trim();
        return branch + " " + method;
    }

    public byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mFirstLine).append("\r\n");
        for (String[] h : mHeaders) {
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        return sb.append("\r\n").append(mBody).toString();
    }

    /**
     * Reads one message: the start line, the headers, then Content-Length bytes of body (without
     * that header, the rest of the stream). Null when the stream ends before a message starts.
     */
    public static Message read(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                return null;
            }
        } while (line.isEmpty());
        String firstLine = line;
        List<String[]> headers = new ArrayList<String[]>();
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new IOException("bad SIP header: " + line);
            }
            headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
        Message head = new Message(firstLine, headers, "");
        String length = head.getHeader("Content-Length");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (length != null) {
            int left = Integer.parseInt(length.trim());
            byte[] buf = new byte[Math.max(left, 1)];
            while (left > 0) {
                int n = in.read(buf, 0, left);
                if (n < 0) {
                    throw new IOException("SIP body cut short");
                }
                body.write(buf, 0, n);
                left -= n;
            }
        } else {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        }
        return new Message(firstLine, headers, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    private static String fullName(String name) {
        for (String[] c : COMPACT) {
            if (c[0].equalsIgnoreCase(name)) {
                return c[1];
            }
        }
        return name;
    }

    /** A line without its CR LF (or LF), null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}

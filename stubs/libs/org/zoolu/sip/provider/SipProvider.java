/*
 * Stand-in for MjSIP's org.zoolu.sip.provider.SipProvider (MjSIP is served by no registry): only the
 * members utils/SipUtils uses, plus what this stand-in's TransactionClient needs. It owns the local
 * SIP port: a UDP socket whose incoming responses it hands to the waiting transaction, and the TCP
 * connections its transactions open. Requests go to the outbound proxy, over UDP unless
 * setDefaultTransport chose TCP.
 */
package org.zoolu.sip.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public class SipProvider {

    public static final String PROTO_TCP = "tcp";

    private static final String PROTO_UDP = "udp";

    private final String mViaAddress;
    private final DatagramSocket mUdpSocket;
    private final Map<String, TransactionClient> mTransactions = new ConcurrentHashMap<String, TransactionClient>();
    private final Set<Socket> mConnections = ConcurrentHashMap.newKeySet();
    private volatile String mDefaultTransport = PROTO_UDP;
    private volatile SipURL mOutboundProxy;

    /**
     * Opens the local SIP port (0: any free one). via_addr is the address Via headers name; null
     * names this host.
     */
    public SipProvider(String via_addr, int port) {
        try {
            mUdpSocket = new DatagramSocket(port);
        } catch (SocketException e) {
            throw new IllegalStateException("SIP port " + port + " cannot be opened", e);
        }
        mViaAddress = via_addr != null ? via_addr : localAddress();
        Thread receiver = new Thread("SipProvider udp:" + getPort()) {
            @Override
            public void run() {
                receive();
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Closes the port and every connection; transactions still waiting end. */
    public void halt() {
        mUdpSocket.close();
        for (Socket s : mConnections) {
            close(s);
        }
    }

    public void setDefaultTransport(String proto) {
        mDefaultTransport = proto;
    }

    public String getDefaultTransport() {
        return mDefaultTransport;
    }

    /** Every request goes to this address ("host:port") whatever its request-URI. */
    public void setOutboundProxy(SipURL url) {
        mOutboundProxy = url;
    }

    public SipURL getOutboundProxy() {
        return mOutboundProxy;
    }

    public String getViaAddress() {
        return mViaAddress;
    }

    /** The local SIP port. */
    public int getPort() {
        return mUdpSocket.getLocalPort();
    }

    /** Responses over UDP whose transaction key is key go to tc until removeTransaction. */
    public void addTransaction(String key, TransactionClient tc) {
        mTransactions.put(key, tc);
    }

    public void removeTransaction(String key) {
        mTransactions.remove(key);
    }

    public void sendUdp(byte[] data, InetSocketAddress to) throws IOException {
        mUdpSocket.send(new DatagramPacket(data, data.length, to));
    }

    /** A TCP connection that halt() closes. */
    public Socket connect(InetSocketAddress to, int timeoutMs) throws IOException {
        Socket s = new Socket();
        mConnections.add(s);
        if (mUdpSocket.isClosed()) {
            close(s);
        }
        s.connect(to, timeoutMs);
        return s;
    }

    public void close(Socket s) {
        if (s != null) {
            mConnections.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void receive() {
        byte[] buf = new byte[65536];
        while (!mUdpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Message msg;
            try {
                mUdpSocket.receive(packet);
                msg = Message.read(new ByteArrayInputStream(buf, 0, packet.getLength()));
            } catch (IOException e) {
                // The port was closed, or the datagram is no SIP message.
                continue;
            } catch (RuntimeException e) {
                continue;
            }
            TransactionClient tc = msg != null && msg.isResponse() ? mTransactions.get(msg.getTransactionKey()) : null;
            if (tc != null) {
                try {
                    tc.onReceivedMessage(this, msg);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String localAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }
}

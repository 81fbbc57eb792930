/*
 * Stand-in for MjSIP's org.zoolu.sip.transaction.TransactionClient (MjSIP is served by no registry):
 * a non-INVITE client transaction (RFC 3261 17.1.2) with only the members utils/SipUtils uses. It
 * sends the request to the provider's outbound proxy (or the request-URI's host), over UDP with
 * retransmissions or over TCP, and hands each response, or the time-out (Timer F, 32 s), to the
 * listener.
 */
package org.zoolu.sip.transaction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

/**
 * A non-INVITE client transaction that sends its request over either UDP or TCP, following the
 * provider's default transport, and runs on a daemon thread. Over UDP it registers with the
 * provider, which routes matching responses to onReceivedMessage. It resends the request after
 * waits of 500, 1000, 2000, 4000, 4000 ms and so on until a final response wakes it or 32 s pass.
 * Over TCP it reads responses from its own socket instead. The synchronized end() lets only its
 * first caller report a final response or time-out, so the listener gets at most one of them.
 */
public class TransactionClient {

    private static final long T1 = 500;
    private static final long T2 = 4000;
    private static final long TIMER_F = 64 * T1;
    private static final int SIP_PORT = 5060;

    private final SipProvider mProvider;
    private final Message mRequest;
    private final TransactionClientListener mListener;
    private boolean mEnded;

    public TransactionClient(SipProvider sip_provider, Message req, TransactionClientListener listener) {
        mProvider = sip_provider;
        mRequest = req;
        mListener = listener;
    }

    /** Starts the transaction on a thread of its own; the listener is called from there. */
    public void request() {
        Thread t = new Thread("TransactionClient") {
            @Override
            public void run() {
                if (SipProvider.PROTO_TCP.equalsIgnoreCase(mProvider.getDefaultTransport())) {
                    requestTcp();
                } else {
                    requestUdp();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** A response that belongs to this transaction. */
    public void onReceivedMessage(SipProvider provider, Message msg) {
        int code = msg.getStatusCode();
        if (code < 200) {
            synchronized (this) {
                if (mEnded) {
                    return;
                }
            }
            mListener.onTransProvisionalResponse(this, msg);
        } else if (end()) {
            if (code < 300) {
                mListener.onTransSuccessResponse(this, msg);
            } else {
                mListener.onTransFailureResponse(this, msg);
            }
        }
    }

    private void requestUdp() {
        String key = mRequest.getTransactionKey();
        mProvider.addTransaction(key, this);
        try {
            InetSocketAddress to = destination();
            byte[] data = mRequest.toBytes();
            long deadline = System.currentTimeMillis() + TIMER_F;
            long interval = T1;
            synchronized (this) {
                while (!mEnded) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    mProvider.sendUdp(data, to);
                    wait(Math.min(interval, left));
                    interval = Math.min(interval * 2, T2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mProvider.removeTransaction(key);
        }
        if (end()) {
            mListener.onTransTimeout(this);
        }
    }

    private void requestTcp() {
        String key = mRequest.getTransactionKey();
        long deadline = System.currentTimeMillis() + TIMER_F;
        Socket socket = null;
        try {
            socket = mProvider.connect(destination(), (int) TIMER_F);
            OutputStream out = socket.getOutputStream();
            out.write(mRequest.toBytes());
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                Message msg = Message.read(in);
                if (msg == null) {
                    break;
                }
                if (msg.isResponse() && key.equals(msg.getTransactionKey())) {
                    onReceivedMessage(mProvider, msg);
                    if (msg.getStatusCode() >= 200) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // Unreachable, closed or silent: the transaction ends as a time-out.
            e.printStackTrace();
        } finally {
            mProvider.close(socket);
        }
        if (end()) {
            mListener.onTransTimeout(this);
        }
    }

    private InetSocketAddress destination() {
        SipURL url = mProvider.getOutboundProxy();
        if (url == null) {
            url = new SipURL(mRequest.toString().split(" ", 3)[1]);
        }
        return new InetSocketAddress(url.getHost(), url.getPort() >= 0 ? url.getPort() : SIP_PORT);
    }

    /** Ends the transaction; true for the caller that ended it. */
    private synchronized boolean end() {
        if (mEnded) {
            return false;
        }
        mEnded = true;
        notifyAll();
        return true;
    }
}

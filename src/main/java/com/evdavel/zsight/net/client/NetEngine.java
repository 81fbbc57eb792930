/*
 * Exchanges packets with a remote server over TCP and UDP, each on background threads, through two
 * separate APIs. The older API keeps one connection per engine: connect() opens it on a connector
 * thread, then starts a receive thread that reads 12-byte headers and their payloads and hands
 * each parsed packet to an INetListener, while sendData and sendDataByThread write on that same
 * connection; mStatus, mClient and mIs are shared between these threads and close(). The static
 * SendData and SendDataPTZ methods each open their own short-lived connection instead. The newer
 * API, reached through getInstance(), builds a fresh client for every sendByTCP or sendByUDP call
 * and reports replies and outcomes to an INewNetListener. sendData only writes after the receive
 * thread has set RUNNING.
 */
package com.evdavel.zsight.net.client;

import android.text.TextUtils;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.datapacket.AudioDataPacket;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.CMDConstants;
import com.evdavel.zsight.net.datapacket.PlayBackDataPacket;
import com.evdavel.zsight.net.datapacket.PtzDataPacket;
import com.evdavel.zsight.net.datapacket.VideoDataPacket;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

/**
 * Net Engine，每次主要处理一个即时的Socket连接，然后进行数据的收发
 */
public class NetEngine {

    /**
     * Values of mStatus: INIT is set once a connection opens, RUNNING by the receive thread just
     * before it starts reading, and END by close().
     */
    public static final int INIT = 0;
    public static final int RUNNING = 1;
    public static final int END = 2;

    /**
     * Starts at 0, which equals INIT, so a new engine is not running until a receive thread has
     * started.
     */
    public int mStatus;
    /**
     * Replaced by every connect(); IsRunning, sendData and close act on whichever client was
     * assigned last.
     */
    public TCPClient mClient;
    /**
     * Stream from mClient.receive(), read by the receive thread; null until a connection has
     * opened.
     */
    public InputStream mIs;
    /**
     * May be null, and every callback checks for that; in this API a null packet passed to
     * handleRecData signals failure (connect failed, bad header, exception).
     */
    public INetListener mListener;

    /**
     * Stored by connect() so reconnect() can reuse the same address; null and 0 until connect()
     * has been called once.
     */
    public String mIP;
    public int mPort;

    /**
     * Packet waiting for sendDataByThread; a newer call overwrites one not yet sent, so only the
     * latest is written.
     */
    public BaseDataPacket mCurrSendDataPacket;

    public NetEngine(INetListener aListener) {
        mListener = aListener;
    }

    /**
     * Used by getInstance(); mListener stays null, so callbacks in the older API are skipped for
     * this instance.
     */
    public NetEngine() {
    }

    /**
     * close() sets END first, so the old receive loop stops at its next check before connect()
     * starts over with the stored mIP and mPort.
     */
    public void reconnect() {
        close();
        connect(mIP, mPort);
    }

    public void connectSync(String aIP, int aPort) {

    }

    /**
     * Returns at once; the connection and the receive thread are set up on a background thread,
     * and results arrive only through mListener.
     */
    public void connect(String aIP, int aPort) {
        mClient = new TCPClient();
        mIP = aIP;
        mPort = aPort;
        Thread nThread = new Thread() {
            public void run() {
                super.run();
                // Allows up to nMaxCount = 3 attempts, each after a 200 ms pause, including the
                // first.
                int nCount = 0;
                final int nMaxCount = 3;
                boolean nIsOK = true;
                do {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    nIsOK = true;
                    try {
                        // An engine that is still running is closed first; close() sets END before
                        // the new attempt.
                        if (IsRunning()) {
                            close();
                        }
                        ;
                        mClient.connect(mIP, mPort);
                    } catch (IOException e) {
                        e.printStackTrace();
                        nIsOK = false;
                    }

                    // Another attempt happens only when the last one failed, fewer than three were
                    // made, and IsRunning() still holds.
                    nCount++;
                } while (nIsOK == false && nCount < nMaxCount && IsRunning());

                // Connect failure is reported as a null packet to the listener.
                if (nIsOK == false) {
                    if (mListener != null) {
                        mListener.handleRecData(mClient, null);
                    }
                } else {
                    try {
                        // INIT marks the gap between the connection opening and the receive thread
                        // taking over.
                        mStatus = INIT;
                        mIs = mClient.receive();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // Receive loop: reads one header, optionally its payload, dispatches, and
                        // repeats while IsRunning() holds and the thread is not interrupted.
                        Thread nRecThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // One 12-byte header buffer is reused for every packet on this
                                // connection.
                                byte[] nHeader = new byte[12];
                                // Setting RUNNING here makes IsRunning(), and so sendData, succeed
                                // only once a reader exists; onRunning follows.
                                mStatus = RUNNING;
                                if (mListener != null) {
                                    mListener.onRunning(mClient);
                                }

                                int nReadLen = 0;
                                do {
                                    try {
                                        // A read under 12 bytes that is not -1 is dropped and the
                                        // loop tries again; -1 ends the connection below.
                                        nReadLen = StreamUtils.readByte(mIs, nHeader, nHeader.length);
                                        if (nReadLen >= 12) {
                                            // Builds the packet object from the header alone; null
                                            // means the header was not recognised.
                                            BaseDataPacket nPacket = BaseDataPacket.parsePacket(nHeader);
                                            // Packets declaring no payload are parsed and
                                            // dispatched without a second read.
                                            if (nPacket == null || nPacket.getDataLen() == 0) {
                                                if (nPacket != null) {
                                                    nPacket.parsePacket();
                                                    if (mListener != null && IsRunning()) {
                                                        // The listener steers the loop: 0 closes and ends
                                                        // the thread, -1 ends the thread but leaves the
                                                        // connection open, any other value keeps reading.
                                                        int nStatus = mListener.handleRecData(mClient, nPacket);
                                                        if (nStatus == 0) {
                                                            close();
                                                            return;
                                                        } else if (nStatus == -1) {
                                                            return;
                                                        }
                                                    }
                                                } else {
                                                    // An unrecognised header hands null to the listener
                                                    // and closes the connection.
                                                    LogUtils.d(true, "nPacket==null");
                                                    if (mListener != null) {
                                                        mListener.handleRecData(mClient, nPacket);
                                                    }
                                                    close();
                                                    return;
                                                }
                                            } else if (nPacket.getDataLen() < 0 || nPacket.getDataLen() > 0xCCFC) {
                                                LogUtils.d(true, "nPacket length out of range");
                                                if (mListener != null) {
                                                    mListener.handleRecData(mClient, null);
                                                }
                                                close();
                                                return;
                                            } else {
                                                byte[] nData = new byte[nPacket.getDataLen()];
                                                nReadLen = StreamUtils.readByte(mIs, nData, nData.length);
                                                // Content must be attached with putContentData
                                                // before parsePacket() reads it.
                                                if (nReadLen >= nPacket.getDataLen()) {
                                                    nPacket.putContentData(nData);
                                                    nPacket.parsePacket();
                                                    if (mListener != null && IsRunning()) {
                                                        int nStatus = mListener.handleRecData(mClient, nPacket);
                                                        // No return here: close() set END, so the while
                                                        // condition ends the loop after this pass.
                                                        if (nStatus == 0) {
                                                            close();
                                                        } else if (nStatus == -1) {
                                                            return;
                                                        }
                                                    }
                                                } else if (nReadLen == -1) {
                                                    close();
                                                    return;
                                                }
                                            }
                                        } else if (nReadLen == -1) {
                                            close();
                                            return;
                                        }
                                    } catch (Exception e) {

                                        // Any exception reports null and ends the thread without
                                        // calling close(), so mStatus keeps its last value.
                                        if (mListener != null) {
                                            mListener.handleRecData(mClient, null);
                                        }
                                        e.printStackTrace();
                                        return;
                                    }

                                }
                                while (IsRunning() && !Thread.interrupted());
                            }
                        });
                        nRecThread.start();
                    } catch (IOException e) {
                        // Failure to get the input stream is reported as a null packet.
                        if (mListener != null) {
                            mListener.handleRecData(mClient, null);
                        }
                        e.printStackTrace();
                    }

                }
            }

            ;
        };
        nThread.start();
    }

    public InputStream getSocketInputStream() {
        return mIs;
    }

    /**
     * True only when all three hold: RUNNING state, a client exists, and it reports connected.
     */
    public boolean IsRunning() {
        if ((mStatus == RUNNING && mClient != null && mClient.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the packet without notice when not running; send errors are only printed.
     */
    public void sendData(BaseDataPacket aDataPacket) {
        if (IsRunning()) {
            try {
                mClient.send(aDataPacket.toArrayByte());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-shot request on its own TCPClient, leaving the engine's fields untouched: connect, send,
     * read one reply packet. With a listener, handleRecData is called once: with the reply on
     * success, with null on connect failure or any early exit.
     */
    public static void SendData(final BaseDataPacket aDataPacket, final String aIp, final int aPort,
                               final INetListener aListener) {
        Thread nThread = new Thread() {
            public void run() {
                super.run();
                boolean nIsRet = false;
                TCPClient nClient = new TCPClient();
                try {
                    nClient.connect(aIp, aPort);
                } catch (Exception e) {
                    if (aListener != null) {
                        aListener.handleRecData(nClient, null);
                    }
                    return;
                }


                InputStream nIs;
                try {
                    nIs = nClient.receive();

                    nClient.send(aDataPacket.toArrayByte());

                    byte[] nHeader = new byte[12];
                    if (aListener != null) {
                        // Here onRunning fires after the request has been sent.
                        aListener.onRunning(nClient);
                    }
                    if (nIs == null) {
                        return;
                    }
                    int nReadLen = 0;
                    nReadLen = StreamUtils.readByte(nIs, nHeader, nHeader.length);
                    if (nReadLen < 12) {
                        return;
                    }
                    BaseDataPacket nPacket = BaseDataPacket.parsePacket(nHeader);
                    if (nPacket == null) {
                        return;
                    }
                    // Same length bound as the receive loop; an out-of-range length is handled by
                    // the null callback in finally.
                    if (nPacket.getDataLen() < 0 || nPacket.getDataLen() > 0xCCFC) {
                        return;
                    }

                    byte[] nData = new byte[nPacket.getDataLen()];
                    nReadLen = StreamUtils.readByte(nIs, nData, nData.length);


                    if (nReadLen < nPacket.getDataLen()) {
                        return;
                    }

                    nPacket.putContentData(nData);

                    nPacket.parsePacket();

                    if (aListener != null) {
                        nIsRet = true;
                        // The client is closed before the listener gets the reply; finally closes
                        // it a second time.
                        nClient.close();
                        aListener.handleRecData(nClient, nPacket);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    nClient.close();
                    // nIsRet separates a delivered reply from any early return or exception, so
                    // null is sent only in the second case.
                    if (nIsRet == false) {
                        if (aListener != null) {
                            aListener.handleRecData(nClient, null);
                        }
                    }
                }
            }

            ;
        };
        nThread.start();

    }

    /**
     * Timed variant that keeps reading replies on one connection until the listener returns
     * something other than 1, aTimeOut ms pass, or an error occurs. The time is checked only
     * between reads, so a blocking read can run past it; finally always closes and sends a last
     * null, even after good packets.
     */
    public static void SendData(final BaseDataPacket aDataPacket, final int aTimeOut, final String aIp, final int aPort,
                                final INetListener aListener) {
        Thread nThread = new Thread() {
            public void run() {
                super.run();
                final long nStartTime = System.currentTimeMillis();
                TCPClient nClient = new TCPClient();
                ;
                try {
                    nClient.connect(aIp, aPort);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    if (aListener != null) {
                        aListener.handleRecData(nClient, null);
                    }
                    return;
                }

                InputStream nIs;
                try {
                    if (aListener != null) {
                        // Unlike the untimed variant, onRunning fires before the request is sent.
                        aListener.onRunning(nClient);
                    }
                    nIs = nClient.receive();
                    nClient.send(aDataPacket.toArrayByte());

                    byte[] nHeader = new byte[12];
                    int nReadLen = 0;

                    // Never set to true; the loop ends only through a return or an exception.
                    boolean nIsExit = false;
                    do {
                        // Example: with aTimeOut 3000, the first check made 3000 ms or more after
                        // the thread started returns, and finally then reports null.
                        if ((System.currentTimeMillis() - nStartTime) >= aTimeOut) {
                            return;
                        }

                        nReadLen = StreamUtils.readByte(nIs, nHeader, nHeader.length);
                        if (nReadLen >= 12) {
                            BaseDataPacket nPacket = BaseDataPacket.parsePacket(nHeader);
                            // A null packet or a header read under 12 bytes, including -1, just
                            // repeats the loop until the time runs out.
                            if (nPacket != null) {
                                if (nPacket.getDataLen() < 0 || nPacket.getDataLen() > 0xCCFC) {
                                    return;
                                }
                                byte[] nData = new byte[nPacket.getDataLen()];
                                nReadLen = StreamUtils.readByte(nIs, nData, nData.length);


                                if (nReadLen >= nPacket.getDataLen()) {
                                    nPacket.putContentData(nData);

                                    nPacket.parsePacket();

                                    if (aListener != null) {
                                        // A return value of 1 asks for more packets; any other
                                        // value ends the exchange.
                                        if (aListener.handleRecData(nClient, nPacket) != 1) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    while (nIsExit == false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    nClient.close();
                    if (aListener != null) {
                        aListener.handleRecData(nClient, null);
                    }
                }
            }

            ;
        };
        nThread.start();

    }

    /**
     * Opens two connections one after the other and reads no reply on either: the first carries
     * the given packet, the second a PtzDataPacket for the same channel. There is no listener, so
     * failures are only printed.
     */
    public static void SendDataPTZ(final BaseDataPacket aDataPacket, final String aIp, final int aPort) {
        Thread nThread = new Thread() {
            public void run() {
                super.run();
                TCPClient nClient = new TCPClient();
                ;
                try {
                    nClient.connect(aIp, aPort);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }

                try {
                    LogUtils.e(true, "send(aDataPacket.toArrayByte())==>");
                    nClient.send(aDataPacket.toArrayByte());

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    nClient.close();
                }


                // If this second connect fails, only the first packet has been sent.
                nClient = new TCPClient();
                ;
                try {
                    nClient.connect(aIp, aPort);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }

                try {
                    LogUtils.e(true, "send(aDataPacket.toArrayByte()) Ptztype.CMD_STOP");

                    // follow up with a stop command on the same channel
                    PtzDataPacket nPacket = new PtzDataPacket();
                    nPacket.packagePacket(aDataPacket.getChannel(), 0);
                    nClient.send(nPacket.toArrayByte());

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    nClient.close();
                }

            }

            ;
        };
        nThread.start();

    }

    /**
     * Stores the packet and starts a thread that writes it over mClient once the engine is
     * running, yielding between checks. Example: if IsRunning() is false on five checks, nCount
     * reaches 5 and the packet stays pending in mCurrSendDataPacket.
     */
    public synchronized void sendDataByThread(BaseDataPacket aDataPacket, final String aIp, final int aPort) {
        mCurrSendDataPacket = aDataPacket;
        Thread nThread = new Thread() {
            public void run() {
                super.run();
                int nCount = 0;
                do {
                    if (IsRunning()) {
                        // Setting nCount to 5 ends the loop after this single send attempt.
                        nCount = 5;
                        try {
                            // Check, send and clear happen under the engine's lock, which
                            // sendDataByThread also holds, so a newer packet cannot be stored
                            // halfway through a send.
                            synchronized (NetEngine.this) {
                                if (mCurrSendDataPacket != null) {
                                    mClient.send(mCurrSendDataPacket);
                                    mCurrSendDataPacket = null;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        nCount++;
                        Thread.yield();
                    }
                }
                while (nCount < 5);
            }

            ;
        };
        nThread.start();

    }

    /**
     * END is set before closing, so the loops notice at their next check; exceptions from close
     * are swallowed and mClient is kept.
     */
    public void close() {
        try {
            mStatus = END;
            if (mClient != null) {
                mClient.close();
            }

        } catch (Exception e) {

        }
    }

    //-------------------------新的网络编程开始---------------------------------------
    private static NetEngine mInstance;

    /**
     * Created on first call with the no-arg constructor; the newer API passes its listeners per
     * call instead of using mListener.
     */
    public static NetEngine getInstance() {
        if (mInstance == null) {
            mInstance = new NetEngine();
        }
        return mInstance;
    }

    /**
     * 发送数据的bean类
     */
    private class DataBean {
        public String ip;
        public int port;
        public INewNetListener listener;
        public BaseDataPacket packet;
        /**
         * Read once from the packet in the constructor; send() uses it to choose the reply
         * handling and as the code in every callback.
         */
        public short cmd = 0;

        /**
         * Calls packet.getCmd(), so packet must not be null; sendByTCP checks this first.
         */
        public DataBean(String ip, int port, INewNetListener listener, BaseDataPacket packet) {
            this.ip = ip;
            this.port = port;
            this.listener = listener;
            this.packet = packet;
            cmd = packet.getCmd();
        }
    }

    ;

    /**
     * 发送数据
     */
    private void send(final DataBean bean) {
        // One thread per request on a fresh TCPClient: send, then for most commands read one
        // reply. Whatever happens, finally closes the client and reports CLIENT_CLOSE_OVER, so the
        // listener hears that last, even after an early return.
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                LogUtils.d(true, "send the data: ");
                printDeBugMessage(bean);
                TCPClient client = new TCPClient();
                boolean hasError = false;
                try {
                    byte[] data = bean.packet.toArrayByte();
                    client.setInputStremTimeout(30 * 1000);
                    client.connect(bean.ip, bean.port);
                    client.send(data);
                    // The packet is released once sent, yet the same object later receives any
                    // parsed reply.
                    bean.packet.release();
                    // these packets expect no reply
                    if (bean.packet instanceof AudioDataPacket && (bean.cmd == CMDConstants.CMD_TALK_OFF || bean.cmd == CMDConstants.CMD_TALK_DATA)) {
                        // No read follows for these commands; the listener gets
                        // CALLBACK_NO_RESPONSE, then CLIENT_CLOSE_OVER from finally.
                        callBackError(bean.listener, bean.cmd, INewNetListener.CALLBACK_NO_RESPONSE);
                        return;
                    }
                    if (bean.packet instanceof PlayBackDataPacket && bean.cmd == CMDConstants.CMD_PLAYBACK_STOP) {
                        callBackError(bean.listener, bean.cmd, INewNetListener.CALLBACK_NO_RESPONSE);
                        return;
                    }
                    if (bean.packet instanceof VideoDataPacket && bean.cmd == CMDConstants.CMD_STOP_VIDEO) {
                        callBackError(bean.listener, bean.cmd, INewNetListener.CALLBACK_NO_RESPONSE);
                        return;
                    }
                    // Any PtzDataPacket skips the reply, whatever its command.
                    if (bean.packet instanceof PtzDataPacket) {
                        callBackError(bean.listener, bean.cmd, INewNetListener.CALLBACK_NO_RESPONSE);
                        return;
                    }
                    InputStream input = client.receive();
                    boolean isAlone;
                    if (input != null) {
                        // Reads a header from the stream; null or a length outside 0..0xCCFC
                        // counts as an error.
                        Header header = Header.getHeader(input);

                        // Most commands read one packet and break. CMD_R_SEARCH_PLAYLIST keeps
                        // going: e.g. header length 20, read 20 bytes, parse, callback, read the
                        // next header; if valid, loop again; length 0 breaks; an invalid header
                        // ends with UNKNOWN_ERROR.
                        do {
                            isAlone = false;
                            hasError = false;
                            if (header != null && header.length >= 0 && header.length <= 0xCCFC) {
                                LogUtils.e(true, " header length  = " + header.length);
                                // A zero-length reply breaks out with no callback and no error.
                                if (header.length > 0) {
                                    byte[] data1 = new byte[header.length];
                                    int len = StreamUtils.readByte(input, data1, header.length);
                                    if (len >= header.length) {
                                        // The reply is parsed into the packet that was sent, so
                                        // every playlist reply overwrites the same object the
                                        // listener receives.
                                        bean.packet.parse(header, data1);
                                        if (bean.listener != null) {
                                            bean.listener.handleRecData(client, bean.packet);
                                        }
                                        //---bean cmd not have alone packet
                                        if (bean.cmd != CMDConstants.CMD_R_SEARCH_PLAYLIST) {
                                            break;
                                        }
                                    } else {
                                        // A short payload read sets the error; for commands other
                                        // than the playlist search the loop then ends.
                                        hasError = true;
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                hasError = true;
                            }
                            if (bean.cmd == CMDConstants.CMD_R_SEARCH_PLAYLIST) {
                                header = Header.getHeader(input);
                                if (header != null && header.length >= 0 && header.length <= 0xCCFC) {
                                    isAlone = true;
                                } else {
                                    hasError = true;
                                }
                            }
                        } while (isAlone);
                    } else {
                        hasError = true;
                    }
                    // UNKNOWN_ERROR is sent before CLIENT_CLOSE_OVER from finally.
                    if (hasError) {
                        callBackError(bean.listener, bean.cmd, INewNetListener.UNKNOWN_ERROR);
                    }

                } catch (SocketException e) {
                    LogUtils.e(true, "TCP SocketException " + e.getMessage());
                    callBackError(bean.listener, bean.cmd, INewNetListener.TCP_SOCKET_TIMEOUT);
                    return;
                } catch (IOException e) {
                    LogUtils.e(true, "TCP IOException " + e.getMessage());
                    callBackError(bean.listener, bean.cmd, INewNetListener.TCP_IO_ERROR);
                    return;
                } finally {
                    LogUtils.e(true, "Close TCP Connetion");
                    if (client != null) {
                        client.close();
                    }
                    callBackError(bean.listener, bean.cmd, INewNetListener.CLIENT_CLOSE_OVER);
                }
            }
        };
        sendThread.start();
    }

    /**
     * 返回错误给应用层
     */
    private void callBackError(INewNetListener listener, short cmd, int errorCode) {
        // Does nothing for a null listener; it also delivers non-error signals such as
        // CALLBACK_NO_RESPONSE and CLIENT_CLOSE_OVER.
        if (listener != null) {
            listener.handleError(cmd, errorCode);
        }
    }

    /**
     * 发送数据包 指定ip和端口
     *
     * @param ip       服务器的ip
     * @param port     服务器的端口
     * @param listener 数据回调
     * @param packet   将要发送的数据包
     */
    public void sendByTCP(String ip, int port, INewNetListener listener, BaseDataPacket packet) {
        // An empty ip, a port outside 1..65535, or a null packet returns with no callback at all.
        if (TextUtils.isEmpty(ip) || port <= 0
                || port > 65535 || packet == null) {
            return;
        }
        DataBean bean = new DataBean(ip, port, listener, packet);
        send(bean);

    }

    /**
     * UDP发送数据
     *
     * @param listener 数据回调
     * @param packet   发送的数据包
     * @param revBytes 声明接收的数据包大小
     */
    public void sendByUDP(final INewNetListener listener, final BaseDataPacket packet, final int revBytes, final int time, final int timeOut) {
        // A negative receive size returns with no callback.
        if (revBytes < 0) {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                UDPClient client = new UDPClient();
                int all = time;
                if (time <= 0) {
                    all = 0;
                }
                short cmd = packet.getCmd();
                try {
                    // Each receive waits a fifth of timeOut, so several polls fit in the window:
                    // timeOut 5000 gives 1000 ms per poll. Below 5, integer division gives 0,
                    // which Java treats as no timeout.
                    client.getUdpSocket().setSoTimeout(timeOut / 5);
                    byte[] data = packet.toArrayByte();
                    // "lanSearchAddr" in the profile points the search elsewhere, as host:port
                    String[] nAddr = ZsightApp.mProfileUtils.ReadStrValue("lanSearchAddr", "255.255.255.255:8080").split(":");
                    // An address without ":port" makes nAddr[1] throw; that is caught below and
                    // reported as UDP_SOCKET_TIMEOUT.
                    client.send(data, nAddr[0], Integer.parseInt(nAddr[1]));
                    // The window is measured from after the first send, not from thread start.
                    long nCurrTime = System.currentTimeMillis();
                    boolean nIsSendOk = false;
                    do {
                        byte[] array = null;
                        try {
                            array = client.receive(revBytes);
                        } catch (IOException e) {
                            // receive timed out, keep polling
                        }
                        if (array != null) {
                            // Once any datagram arrives, nIsSendOk stays true and the request is
                            // not sent again.
                            nIsSendOk = true;
                            Header header = Header.parseHeader(array);
                            // The payload follows the 12-byte header and must fit in revBytes:
                            // with revBytes 512 and length 100, 112 ≤ 512, so bytes 12 to 111 are
                            // copied.
                            if (header != null && revBytes >= header.length + 12) {
                                byte[] temp = new byte[header.length];
                                System.arraycopy(array, 12, temp, 0, header.length);
                                packet.parse(header, temp);
                                LogUtils.e(true, "packet=" + packet.toString());
                                // Here the listener returns a boolean; true stops the search, and
                                // finally still closes and reports CLIENT_CLOSE_OVER.
                                boolean isStop = listener.handleRecData(client, packet);
                                if (isStop) {
                                    LogUtils.e(true, "**********Lan Search break");
                                    return;
                                }
                            }
                        }
                        if (!nIsSendOk) {
                            // Each poll that sees nothing, until a first reply arrives, sends the
                            // request again.
                            client.send(data, nAddr[0], Integer.parseInt(nAddr[1]), 1, 100L);
                        }
                    } while (System.currentTimeMillis() - nCurrTime < timeOut);
                } catch (Exception e) {
                    LogUtils.e(true, "**********" + e.getMessage() + "**********");
                    // Any exception, parse errors included, is reported as UDP_SOCKET_TIMEOUT,
                    // followed by CLIENT_CLOSE_OVER.
                    callBackError(listener, cmd, INewNetListener.UDP_SOCKET_TIMEOUT);
                } finally {
                    if (client != null) {
                        client.close();
                    }
                    callBackError(listener, cmd, INewNetListener.CLIENT_CLOSE_OVER);
                }
            }

        };
        thread.start();
    }

    //------------------------debug命令------------------------
    private static void printDeBugMessage(DataBean bean) {
        // Logs the listener's and packet's simple class names; the message is empty when both are
        // null.
        String deBugMsg = "";
        if (bean.listener != null) {
            deBugMsg = " listener = " + bean.listener.getClass().getSimpleName();
        }
        if (bean.packet != null) {
            deBugMsg += ("  packet = " + bean.packet.getClass().getSimpleName());
        }
        LogUtils.i(true, deBugMsg);
    }
}

/*
 * Blocking TCP connection on a java.net.Socket. connect opens it with a connect timeout and then
 * sets a read timeout; send writes raw bytes or a packet's bytes and flushes; receive hands the
 * socket's input stream to the caller to read. The streams are fetched on use and kept in fields
 * so that close can close them before the socket. Both timeouts take effect only if they are set
 * before connect.
 */
package com.evdavel.zsight.net.client;

import android.text.TextUtils;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class TCPClient extends BaseClient {

    /**
     * In milliseconds; used by socket.connect, which throws if no connection is made within 10 s.
     */
    private int connectTimeout = 10000; // 建立连接超时时间

    /**
     * Applied with setSoTimeout in connect, so a read that blocks longer than this throws
     * SocketTimeoutException.
     */
    private int inputStremTimeout = 10 * 1000; // 从服务器获取数据时的超时时间

    private Socket socket;

    private SocketAddress socketAddress;

    private InputStream input;

    private OutputStream output;

    /**
     * Each call creates a new Socket with SO_REUSEADDR set before connecting. The read timeout is
     * applied only after the connection succeeds.
     */
    public void connect(String aHostName, int aPort) throws SocketException, IOException {
        if (!TextUtils.isEmpty(aHostName) || aPort != 0){
            LogUtils.e(true,"socket ip="+aHostName+" port="+aPort);
            socketAddress = new InetSocketAddress(aHostName, aPort);
            socket = new Socket();
            socket.setReuseAddress(true);
            socket.connect(socketAddress, connectTimeout);
            socket.setSoTimeout(inputStremTimeout);
        }
    }

    /**
     * 关闭底层Socket的输入流.
     */
    public void shutdownInput() {
        // Checking the connected and shut-down states first avoids exceptions on an unconnected or
        // already shut-down input.
        if (socket != null) {
            try {
                if (socket.isConnected()) {
                    if (!socket.isInputShutdown()) {
                        socket.shutdownInput();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭底层Socket的输出流.
     */
    public void shutdownOutput() {
        if (socket != null) {
            try {
                if (socket.isConnected()) {
                    if (!socket.isOutputShutdown()) {
                        socket.shutdownOutput();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The finally block makes sure the socket is closed after both streams are tried, each of them
     * catching its own IOException.
     */
    @Override
    public void close() {
        try {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * java.net.Socket keeps isConnected true after close, so this reports whether a connection was
     * ever made rather than whether it is still open.
     */
    public boolean isConnected() {
        return null != socket ? socket.isConnected() : false;
    }

    /**
     * Does nothing when the data or socket is null; after the flush, the byte count is added to
     * ZsightApp.TotalRxBytes.
     */
    public void send(byte[] aData) throws IOException {
        if (aData != null && socket != null) {
            output = socket.getOutputStream();
            output.write(aData);
            output.flush();
            ZsightApp.TotalRxBytes += aData.length;
        }
    }

    /**
     * The packet is released only after a successful write and flush.
     */
    public void send(BaseDataPacket aPacket) throws IOException {
        if (aPacket != null && socket != null) {
            output = socket.getOutputStream();
            output.write(aPacket.toArrayByte());
            output.flush();
            aPacket.release();
        }
    }

    /**
     * Returns the live socket stream and caches it for close; returns null before connect.
     */
    public InputStream receive() throws IOException {
        if (socket != null) {
            input = socket.getInputStream();
            return input;
        }
        return null;
    }

    /**
     * Returns the stream cached by receive, or null if receive has not been called.
     */
    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() throws IOException {
        if (socket != null) {
            output = socket.getOutputStream();
            return output;
        }
        return null;
    }

    /**
     * 设置从服务器获取数据时的超时时间
     */
    public void setInputStremTimeout(int aTimeout) {
        inputStremTimeout = aTimeout;
    }

    /**
     * 设置建立连接超时时间
     */
    public void setConnectTimeout(int aTimeout) {
        connectTimeout = aTimeout;
    }
}

package com.evdavel.zsight.net.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Wraps one DatagramSocket on a free local port, allowed to send to broadcast addresses. Replies
 * come back to that port.
 */
public class UDPClient extends BaseClient {

    private DatagramSocket udpSocket;

    /**
     * A socket that cannot be opened leaves getUdpSocket() null.
     */
    public UDPClient() {
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public DatagramSocket getUdpSocket() {
        return udpSocket;
    }

    public void send(byte[] aData, String aHost, int aPort) throws IOException {
        DatagramPacket packet = new DatagramPacket(aData, aData.length, InetAddress.getByName(aHost), aPort);
        udpSocket.send(packet);
    }

    /**
     * Sends the datagram aTimes times, waiting aInterval ms after each one.
     */
    public void send(byte[] aData, String aHost, int aPort, int aTimes, long aInterval) throws IOException {
        for (int i = 0; i < aTimes; i++) {
            send(aData, aHost, aPort);
            try {
                Thread.sleep(aInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Waits for one datagram (up to the socket's timeout) and returns a buffer of aLen bytes
     * holding it; a longer datagram is cut to aLen.
     */
    public byte[] receive(int aLen) throws IOException {
        byte[] buffer = new byte[aLen];
        DatagramPacket packet = new DatagramPacket(buffer, aLen);
        udpSocket.receive(packet);
        return buffer;
    }

    @Override
    public void close() {
        if (udpSocket != null) {
            udpSocket.close();
        }
    }
}

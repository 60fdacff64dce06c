/*
 * Sends a text WAKEUP request, which carries a user credential, as UDP datagrams to a given host
 * and port. The constructor builds the request bytes once. startWakeup opens a socket and starts
 * the send thread; stopWakeup sets the shared volatile stopped flag, waits for that thread, then
 * closes the socket. The thread sends at most fifteen packets, one every two seconds, and then
 * keeps sleeping until it is stopped.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class CompanionUtilWakeup {
    private static final int sendIntervalMs = 2000;
    private byte[] packetBytes;
    private volatile boolean stopped = false;
    private DatagramSocket socket = null;
    private WakeupSendThread sendThread = null;

    private String host;
    private int port;

    public CompanionUtilWakeup(String host, int port, String credential) {
        this.host = host;
        this.port = port;

        // The low four bits of the application info select the app-type sent.
        String requestText;
        // Example: an info value of 0x12 has low bits 2 and selects app-type g; 0x10 has low bits
        // 0 and selects c.
        if ((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0x0000000f) == 0) {
            requestText = "WAKEUP * HTTP/1.1\n" +
                    "client-type:a\n" +
                    "auth-type:C\n" +
                    "model:a\n" +
                    "app-type:c\n" +
                    "user-credential:" + credential + "\n" +
                    "device-discovery-protocol-version:00020020"+"\n";
        } else {
            requestText = "WAKEUP * HTTP/1.1\n" +
                   "client-type:a\n" +
                    "auth-type:C\n" +
                    "model:a\n" +
                    "app-type:g\n" +
                    "user-credential:" + credential + "\n" +
                    "device-discovery-protocol-version:00020020" + "\n";
        }
        try {
            // UTF-8 is a charset every Java platform must support, so in practice the empty-packet
            // fallback is not reached.
            packetBytes = requestText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            CompanionUtilLogger.e("responseString is UnsupportedEncoding");
            packetBytes = new byte[0];
        }
    }

    public byte[] getPacket() {
        return packetBytes;
    }

    synchronized void startWakeup() {
        CompanionUtilLogger.d("startWakeup");
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);

        } catch (SocketException e) {
            CompanionUtilLogger.e("CompanionUtilWakeup.startWakeup() " + e.getClass());
        }
        // Reset before the thread starts, so the same object can be started again after
        // stopWakeup.
        stopped = false;
        sendThread = new WakeupSendThread();
        sendThread.start();
    }

    synchronized void stopWakeup() {
        CompanionUtilLogger.d("stopWakeup called");
        if (stopped) {
            CompanionUtilLogger.d("stopWakeup called twice (but no problem)");
        } else {
            stopped = true;
            try {
                // Joins before closing, so the socket is closed only after the thread has stopped;
                // the join can last up to one send interval, because the sleeping thread is not
                // interrupted.
                sendThread.join();
            } catch (InterruptedException e) {
                /* ignored */
            }
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
    }

    final class WakeupSendThread extends Thread {
        @Override
        public final void run() {
            // Fifteen sends 2000 ms apart span about 30 seconds; after that the loop only sleeps,
            // checking stopped once each interval.
            int sendsLeft = 15;
            try {
                while (!stopped) {
                    if (sendsLeft > 0) {
                        sendsLeft--;
                        // The host is looked up again on every send; a failed lookup or send ends
                        // the loop through the catch below.
                        InetAddress destAddr = InetAddress.getByName(host);
                        DatagramPacket pkt = new DatagramPacket(packetBytes, packetBytes.length, destAddr, port);
                        CompanionUtilLogger.d("Send Wakeup");
                        socket.send(pkt);
                    }
                    sleep(sendIntervalMs);
                }
            } catch (Exception e) {
                CompanionUtilLogger.d("WakeupSendThread.run() " + e.getClass());
            }
            if (socket != null) {
                socket.close();
            }
        }
    }
}

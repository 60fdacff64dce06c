/*
 * Sends a fixed LAUNCH text as one UDP datagram to a single host and port every second, on a
 * daemon thread that runs from start until stop interrupts it. start and stop are synchronized on
 * the reporter and share the thread field. A second start while a thread is set does nothing, and
 * stop clears the field, so a later start makes a new thread.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * While a session connects, tells the console over UDP, once a second, that this client is
 * launching a connection to it (a LAUNCH datagram in the text form of CompanionUtilWakeup).
 */
final class StatusReporter {

    private static final int INTERVAL_MS = 1000;

    private final String host;
    private final int port;
    private Thread thread = null;

    StatusReporter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread("StatusReporter") {
            @Override
            public void run() {
                String text = "LAUNCH * HTTP/1.1\n"
                        + "client-type:a\n"
                        + "auth-type:C\n"
                        + "model:a\n"
                        + "device-discovery-protocol-version:00020020\n";
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                try (DatagramSocket socket = new DatagramSocket()) {
                    // The host name is resolved on the worker thread; a failed lookup or send ends
                    // the thread through the IOException branch, which only logs.
                    DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
                    // An interrupt that arrives between this check and sleep still stops the loop,
                    // because sleep throws at once while the interrupt flag is set.
                    while (!isInterrupted()) {
                        socket.send(packet);
                        sleep(INTERVAL_MS);
                    }
                } catch (IOException e) {
                    CompanionUtilLogger.debug("StatusReporter " + e.getClass() + ":" + e.getMessage());
                } catch (InterruptedException e) {
                    CompanionUtilLogger.debug("StatusReporter stop");
                }
            }
        };
        // A daemon thread does not keep the JVM alive if stop is never called.
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        if (thread != null) {
            // stop does not wait; the thread ends at its next loop check or sleep.
            thread.interrupt();
            thread = null;
        }
    }
}

package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Class to manage the socket with a remote server
 */
public final class SocketManager {
    /**
     * Retry delay (seconds)
     */
    private static final int RETRY_DELAY_SECONDS = 1;

    /**
     * Timeout for socket connection (seconds)
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    /**
     * Maximum number of connection attempts before giving up
     */
    private static final int MAX_CONNECT_ATTEMPTS = 5;

    /**
     * Session state shared with the session. While it is null, closeSession() and shutdownOutput()
     * only log "not ready".
     */
    private SessionState state;

    /**
     * Socket object
     */
    private Socket socket = null;

    /**
     * Host to connect to
     */
    private String host;

    /**
     * Port to connect to
     */
    private int port;

    /**
     * On close, each listener gets onResult(-2, null) after the worker threads have been joined.
     */
    ArrayList<CommandProcessor> listeners;

    /**
     * Must be set through setCallback() before closeSession() reaches its teardown, which calls it
     * unconditionally.
     */
    private ICompanionUtilSessionCallback sessionCallback;

    /**
     * Flag to indicate whether the presence of connect() to be initiated or not.
     */
    private boolean connectStarted = false;

    /**
     * Threads working on this socket, stopped when the session is closed.
     */
    private ArrayList<Thread> threads = null;

    /**
     * To be set private, as to control protocolVersion from here.
     */
    private static int protocolVersion = 4;

    /**
     * Object to encrypt the sending data.
     */
    private EncryptingOutputStream writer = null;

    /**
     * Object to decrypt the received data.
     */
    private DecryptingInputStream reader = null;

    /**
     * Key for encrypting and sending data.
     */
    private byte[] sendKey;

    /**
     * IV for encrypting and sending data.
     */
    private byte[] sendIv;

    /**
     * Key for receiving and decrypting data.
     */
    private byte[] recvKey;

    /**
     * IV for receiving and decrypting data.
     */
    private byte[] recvIv;

    /**
     * Debug Configuration
     */
    private CompanionUtilDebugSetting debugSetting;

    /**
     * Status Reporter
     */
    private StatusReporter statusReporter;

    /**
     * Constructor
     *
     * @param host Host to connect to
     * @param port Port to connect to
     */
    SocketManager(String host, int port) {
        // Keys start null and are filled by setSendKeys()/setRecvKeys() once connect() has created
        // the reader and writer.
        this.host       = host;
        this.port       = port;
        sendKey = null;
        sendIv = null;
        recvKey = null;
        recvIv = null;

        connectStarted  = false;
        // The status reporter runs from construction until connect() finishes, whether the
        // connection succeeded or failed.
        statusReporter = new StatusReporter(host, CompanionUtilDiscovery.DISCOVERY_PORT);
        statusReporter.start();
    }

    /**
     * Always waits RETRY_DELAY_SECONDS * 1000 = 1000 ms. An interrupt ends the wait with
     * InterruptedException, which connect() treats as giving up.
     */
    private static void sleep(long seconds) throws InterruptedException {
        Thread.sleep(RETRY_DELAY_SECONDS * 1000);
    }

    /**
     * Send data
     * @param data [IN] Data to send
     * @return Result of sending (-1 means an error occurred)
     */
    final int send(final byte[] data) {
        try {

            // writer is null until connect() succeeds. The resulting exception is caught below and
            // reported as -1.
            return writer.send(data);

        } catch (IOException e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        } catch (CompanionUtilCipherProcException e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        }
        return -1;
    }

    /**
     * Set Debug Configuration
     * @param debugSetting
     */
    final void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
        this.debugSetting = debugSetting;
    }

    /**
     * Set Structure to manage session state.
     * @param state
     */
    final void setState(SessionState state) {
        this.state = state;
    }

    /**
     * Finalization of connect() processing.
     * @param thread [IN] Thread that called StopSession(), not null if it is called from Thread
     *               (unconditionally not null if called from within Thread).
     */
    final void closeSession(Thread thread) {
        // Logs the caller chain at debug level, so the log shows which path started the close.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            CompanionUtilLogger.debug("  " + stackTraceElement.getClassName() + "#"
                    + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ")");
        }

        if (state == null) {
            CompanionUtilLogger.debug("SocketManager not ready");
        } else if (state.beginClose()) {
            CompanionUtilLogger.info("SocketManager close start.");

            // socket is null only when connect() never succeeded, so there are no threads or
            // streams to stop.
            if (socket == null) {
                CompanionUtilLogger.debug("SocketManager close already called");
            } else {

                // The calling thread is skipped here and in the join loop, because a thread
                // joining itself would wait forever.
                for (Thread iteratorThread : threads) {
                    if (iteratorThread != thread) {
                        CompanionUtilLogger.debug("thread.interrupt():" + iteratorThread.getName());
                        iteratorThread.interrupt();
                    }
                }

                // Close socket
                try {
                    if (socket != null) {
                        // Closing after the interrupts unblocks threads stuck in socket reads,
                        // which an interrupt alone does not do. Only then can the joins below
                        // finish.
                        socket.close();
                        CompanionUtilLogger.info("socket close");
                    }

                } catch (IOException e) {
                    CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
                }

                // Waiting for completion of thread
                for (Thread iteratorThread : threads) {
                    if (iteratorThread != thread) {
                        try {
                            CompanionUtilLogger.debug("thread.join():" + iteratorThread.getName());
                            // No timeout, so this waits as long as a worker keeps running.
                            iteratorThread.join();
                        } catch (InterruptedException e) {
                            CompanionUtilLogger.error(
                                    "stopSession InterruptedException = " + e.getMessage());
                        }
                    }
                }

                // Listeners are told after all other threads have stopped, so no worker can report
                // a result after this -2.
                for (CommandProcessor listener : listeners) {
                    listener.onResult(-2, null);
                }

                sessionCallback.socketCloseCallback();

                CompanionUtilLogger.info("SocketManager close end.");
            }
        }
    }

    final void setListeners(ArrayList<CommandProcessor> listeners) {
        this.listeners = listeners;
    }

    final void setEncryptMode(final boolean encryptMode) {
        // The parameter is not consulted. Encryption is turned off only when debug settings exist,
        // debug is on and isEncrypt() is false. reader and writer must already exist, so this
        // needs a successful connect().
        CompanionUtilLogger.info("SocketManager setEncryptMode[true]");
        if (debugSetting != null && debugSetting.isDebug()) {

            // Security-related tests
            if (debugSetting.isEncrypt()) {

                reader.setEncryptEnabled(true);
                writer.setEncryptEnabled(true);

            } else {

                reader.setEncryptEnabled(false);
                writer.setEncryptEnabled(false);

                // Output warning
                CompanionUtilLogger.warn("EncryptMode Force off");

            }
        } else {
            // Encryption always on
            reader.setEncryptEnabled(true);
            writer.setEncryptEnabled(true);
        }
    }

    /**
     * Set thread.
     * @param threads [IN] ArrayList of Thread to set.
     */
    final void setThreads(ArrayList<Thread> threads) {
        this.threads = threads;
    }

    /**
     * Set the key used for sending encrypted data.
     * @param sendKey [IN] Key for sending data.
     * @param sendIv  [IN] IV  for sending data.
     */
    final void setSendKeys(byte[] sendKey, byte[] sendIv) {
        // Keys are stored even if the writer rejects them. A cipher failure is only logged.
        this.sendKey = sendKey;
        this.sendIv = sendIv;
        try {
            writer.setKey(this.sendKey, this.sendIv);
        } catch (CompanionUtilCipherProcException e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Set the key used for receiving encrypted data.
     * @param recvKey [IN] Key for receiving data.
     * @param recvIv  [IN] IV  for receiving data.
     */
    final void setRecvKeys(byte[] recvKey, byte[] recvIv) {
        // Same rule as setSendKeys(): keys are kept even if the reader rejects them.
        this.recvKey = recvKey;
        this.recvIv = recvIv;
        try {
            reader.setKey(this.recvKey, this.recvIv);
        } catch (CompanionUtilCipherProcException e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Connect
     */
    final boolean connect() {

        // Start synchronization
        synchronized (this) {

            boolean result = false;

            // connectStarted is never reset, so only the first call tries to connect. Later calls
            // just report whether a socket object remains.
            if (!connectStarted) {

                connectStarted = true;

                CompanionUtilLogger.info("SocketManager connect start");

                long start = System.currentTimeMillis();
                long now   = start;
                int  cnt   = 0;

                // Stops after 5 attempts or once 25000 ms have elapsed before an attempt starts.
                // With every attempt timing out, attempts start at about 0, 6, 12, 18 and 24 s, so
                // the worst case ends near 29 s.
                while ((now - start) < (30000 - 5000) && MAX_CONNECT_ATTEMPTS >= ++cnt) {
                    try {
                        // Wait a second to try again after the first failure
                        if (start != now) {
                            sleep(RETRY_DELAY_SECONDS);
                        }

                        // Create socket
                        socket = new Socket();

                        // Connect to destination host
                        InetSocketAddress addr = new InetSocketAddress(host, port);
                        try {

                            socket.connect(addr, CONNECT_TIMEOUT_SECONDS * 1000);
                            CompanionUtilLogger.info("socket.connect done");

                            // Streams are wrapped only after a successful connect, so reader and
                            // writer stay null when every attempt fails.
                            reader = new DecryptingInputStream(socket.getInputStream());
                            writer = new EncryptingOutputStream(socket.getOutputStream());

                            result = true;
                            break;

                        } catch (SocketTimeoutException e) {
                            CompanionUtilLogger.error("connect timeout");
                        } catch (IOException e) {
                            CompanionUtilLogger.error("can not connect socket (IOException)");
                        }

                        // Close the socket.
                        try {

                            // Each failed socket is closed before the next attempt creates a new
                            // one.
                            socket.close();

                        } catch (IOException e) {
                            CompanionUtilLogger.error("socket.close (IOException)");
                        }

                        // Keep time
                        now = System.currentTimeMillis();

                    } catch (InterruptedException e) {
                        // Interrupted during SOCKET_CONNECT_RETRY_SLEEP
                        CompanionUtilLogger.info("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
                        // An interrupt during the retry delay ends all attempts, and result stays
                        // false.
                        break;
                    }
                }

                // Set as error if result is false
                if (!result) {
                    // Release socket
                    socket = null;
                }

                statusReporter.stop();

            } else {

                if (socket == null) {
                    CompanionUtilLogger.debug("SocketManager connect already called result = false");
                } else {
                    CompanionUtilLogger.debug("SocketManager connect already called result = true");
                    // A socket object that was later closed still yields true here. isAlive() is
                    // the check for an open connection.
                    result = true;
                }

            }

            return result;
        }
    }

    /**
     * Check for capability of socket communication
     * @return boolean true is connectable
     */
    final boolean isAlive() {

        // isClosed() is checked before isConnected() because a closed socket still reports
        // isConnected() true.
        boolean result = false;

        CompanionUtilLogger.debug("SocketManager isAlive");
        // check that it is connected
        if (socket == null) {
            CompanionUtilLogger.debug("isSocketAlive socket null");
        } else if (socket.isClosed()) {
            CompanionUtilLogger.debug("isSocketAlive socket closed");
        } else if (socket.isConnected()) {
            CompanionUtilLogger.debug("isSocketAlive connected");
            result = true;
        } else {
            CompanionUtilLogger.debug("isSocketAlive not connected");
        }

        return result;
    }

    /**
     * Read data.
     * @param buf [IN]... Read buffer
     * @return  Number of bytes read (-1 means an error occurred).
     */
    final int read(final byte[] buf) {

        try {

            // Returns the reader's count. Any failure, including a null reader before connect(),
            // returns -1.
            return reader.read(buf);

        } catch (CompanionUtilCipherProcException e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        } catch (IOException e) {
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        } catch (Exception e) {
            // Other exceptions
            CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
        }

        return -1;
    }

    final void setCallback(ICompanionUtilSessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    /**
     * Shutdown writing to the socket with ShutdownOutput.
     */
    final void shutdownOutput() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            CompanionUtilLogger.debug("  " + stackTraceElement.getClassName() + "#"
                    + stackTraceElement.getMethodName() + "(" + stackTraceElement.getLineNumber() + ")");
        }

        if (state == null) {
            CompanionUtilLogger.debug("SocketManager not ready");
        } else {
            // Half-closes only while the session is open. The isOutputShutdown() check avoids the
            // IOException a second shutdownOutput() would raise.
            if (!state.isClosed()) {

                try {
                    if (socket != null && !socket.isOutputShutdown()) {
                        socket.shutdownOutput();
                        CompanionUtilLogger.info("socket shutdownOutput");
                    }
                } catch (IOException e) {
                    CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
                }

            } else {

                CompanionUtilLogger.debug("SocketManager already close");

            }
        }
    }

    /**
     * Handle Session invalidation due to SessionStatus SIGNALING_TIMEOUT
     */
    final void handleStatusTimeout() {
        CompanionUtilLogger.info("Server Status Timeout");
        // Discard socket
        // Interrupt all threads (some have finished already)
        // join() of all threads (some have finished already)
        closeSession(Thread.currentThread());
    }

}

/*
 * Runs a client session over one socket connection, using four worker threads and two queues.
 * Request methods such as logout or oskStart only put a numbered SessionCommand on an unbounded
 * command queue. A command thread, created by startSession, takes each command and hands it to
 * every registered CommandProcessor. Incoming data goes the other way: a dispatcher thread reads
 * from the connection, builds a packet object chosen by the little-endian id at byte offset 4, and
 * queues it for a second thread, which passes it to the same processors. A polling thread queues a
 * status command every ten seconds, and every loop runs only while the shared SessionState reports
 * running.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionUtilSession {
    
    /**
     * Consumes commandQueue. Its run first calls startSessionInternal, so the other three threads
     * exist only once this thread has started.
     */
    final class CommandThread extends Thread {
        private CompanionUtilSession session;
        /**
         * Captures the outer session so that run can reach the queues, handlers and connection
         * through one field.
         */
        private CommandThread()
        {
            session = CompanionUtilSession.this;
        }
        
        @Override
        public final void run() {
            CompanionUtilLogger.debug("CommandThread start");
            // startSessionInternal runs on this thread rather than the caller's. startSession
            // therefore returns before the socket threads are started.
            try {
                // 初期化。
                session.startSessionInternal();
                
                // コマンドキューにコマンドが到着した際の処理とする。
                while (session.sessionState.isRunning() == true) {
                    
                    // 処理待ちのコマンドを取得する。
                    SessionCommand c = session.commandQueue.take();
                    // take blocks until a command arrives, so this loop re-checks isRunning only
                    // after each command.
                    int cmdID = c.getCommandId();
                    Object obj = c.getObject();
                    
                    CompanionUtilLogger.verbose("CommandThread take command["+cmdID+"]");
                    
                    // Every command goes to every handler in the order the constructor added them,
                    // starting with loginHandler and ending with statusHandler. Each handler
                    // decides from the id whether to act, and the switch below runs only after all
                    // handlers have returned.
                    for(CommandProcessor h:session.handlers)
                    {
                        h.onCommand(cmdID, obj);
                    }
                    
                    switch(cmdID)
                    {
                    // The sleep is a fixed 500 ms whatever the positive value is. For example,
                    // standbyRequest(3000) and standbyRequest(1) both pause this thread for 500 ms
                    // before the next command is taken, while 0, a negative value or a non-Long
                    // payload skips the pause.
                    case 600: // standbyRequest
                        // standbyコマンドの場合はsleepをいれる
                        if(obj != null && obj instanceof Long)
                        {
                            long t = (Long)obj;
                            if(t > 0)
                            {
                                sleep(500);
                            }
                        }
                        break;
                    // Output is shut down and given 200 ms before the session is closed, and only
                    // when the socket is still alive. A dead socket goes straight to closeSession.
                    case 301: // stopSession
                        if(session.connection.isAlive())
                        {
                            session.connection.shutdownOutput();
                            sleep(200);
                        }
                        session.connection.closeSession(this);
                        break;
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt, typically while blocked in take or sleep, ends the loop and falls
                // through to the closeSession below, as any other exception does.
                CompanionUtilLogger.debug("CommandThread InterruptedException = " + ie.getMessage());
            } catch (Exception e) {
                CompanionUtilLogger.warning("CommandThread " + e.getClass() + " = " + e.getMessage());
            }
            // 終了時はsocketを閉じる
            session.connection.closeSession(this);
        }
    }
    
    /**
     * Reads raw packets from the connection and turns them into packet objects for packetQueue. It
     * opens its own connection attempt, and if that fails it reports the failure through the
     * callback and stops.
     */
    final class DispatcherThread extends Thread {
        private CompanionUtilSession session;
        private DispatcherThread()
        {
            session = CompanionUtilSession.this;
        }
        
        @Override
        public final void run() {
            CompanionUtilLogger.debug("start DispatcherThread");

            // One reusable buffer of BUFFER_SIZE bytes. A read larger than this is split by the
            // connection into several reads, and each read is parsed as if it began with a header.
            byte[] recvBuf = new byte[BUFFER_SIZE];
            
            // ソケットを生成して接続する
            if(session.connection.connect())
            {
                while (session.sessionState.isRunning() == true) {
                    
                    try {
                        // A negative size means the peer closed the connection and ends the loop.
                        // A size from 0 to 7 is shorter than the 8-byte header and also ends the
                        // loop.
                        int recvSize = session.connection.read(recvBuf);
    
                        if(recvSize >= 0)
                        {
                            CompanionUtilLogger.debug("Recv: packet any");
                            if(recvSize >= 8)
                            {
                                // 受信バッファからコンテナを作成する
                                ByteBuffer recv = ByteBuffer.allocate(recvSize);
                                // The received bytes are copied into a buffer of exactly recvSize
                                // bytes, so the buffer's limit equals the packet length. Each
                                // packet object is built from that copy, so the next read can
                                // reuse recvBuf.
                                recv.put(ByteBuffer.wrap(recvBuf, 0, recvSize));
                                // The order must be set before the id is read. For example, bytes
                                // 4 to 7 of 05 00 00 00 give packet id 5 in little-endian order,
                                // but 83886080 in the default big-endian order.
                                recv.order(ByteOrder.LITTLE_ENDIAN);
                                
                                // パケットIDのみ取り出してパケットを作成する
                                int packetId = recv.getInt(4);

                                
                                // packet stays null for ids 3 and 9, which are only logged, and
                                // for any id not listed. Those reads are dropped and the loop goes
                                // on to the next read.
                                CompanionUtilPacket packet = null;
                                switch(packetId)
                                {
                                case 1868784496:
                                    CompanionUtilLogger.debug("Recv: packet shello");
                                    packet = new CompanionUtilPacketSHello(recv);
                                    break;
                                case 3:
                                    CompanionUtilLogger.warning("Recv: packet BufferSizeResult");
                                    break;
                                case CompanionUtilPacketLoginResult.ID:
                                    CompanionUtilLogger.debug("Recv: packet LoginResult");
                                    packet = new CompanionUtilPacketLoginResult(recv);
                                    break;
                                case CompanionUtilPacketLogoutResult.ID:
                                    CompanionUtilLogger.debug("Recv: packet LogoutResult");
                                    packet = new CompanionUtilPacketLogoutResult(recv);
                                    break;
                                case CompanionUtilPacketHttpdStatus.ID:
                                    CompanionUtilLogger.debug("Recv: packet HttpdStatus");
                                    packet = new CompanionUtilPacketHttpdStatus(recv);
                                    break;
                                case CompanionUtilPacketServerStatus.ID:
                                    CompanionUtilLogger.debug("Recv: packet ServerStatus");
                                    packet = new CompanionUtilPacketServerStatus(recv);
                                    break;
                                case CompanionUtilPacketOSKStartResult.ID:
                                    CompanionUtilLogger.debug("Recv: packet PacketOSKStartResult");
                                    packet = new CompanionUtilPacketOSKStartResult(recv);
                                    break;
                                case CompanionUtilPacketOSKChangeStrings.ID:
                                    CompanionUtilLogger.debug("Recv: packet PacketOSKChangeStrings");
                                    packet = new CompanionUtilPacketOSKChangeStrings(recv);
                                    break;
                                case 9:
                                    CompanionUtilLogger.warning("Recv: packet ScreenShotResult");
                                    break;
                                case CompanionUtilPacketOSKControl.ID:
                                    CompanionUtilLogger.debug("Recv: packet OSKControl");
                                    packet = new CompanionUtilPacketOSKControl(recv);
                                    break;
                                case CompanionUtilPacketBootResult.ID:
                                    CompanionUtilLogger.debug("Recv: packet BootResult");
                                    packet = new CompanionUtilPacketBootResult(recv);
                                    break;
                                case CompanionUtilPacketScreenStatus.ID:
                                    CompanionUtilLogger.debug("Recv: packet ScreenStatus");
                                    packet = new CompanionUtilPacketScreenStatus(recv);
                                    break;
                                case CompanionUtilPacketStandbyResult.ID:
                                    CompanionUtilLogger.debug("Recv: packet StandbyResult");
                                    packet = new CompanionUtilPacketStandbyResult(recv);
                                    break;
                                case CompanionUtilPacketBootResult2.ID:
                                    CompanionUtilLogger.debug("Recv: packet BootResult2");
                                    packet = new CompanionUtilPacketBootResult2(recv);
                                    break;
                                case CompanionUtilPacketCommentViewerEvent.ID:
                                    CompanionUtilLogger.debug("Recv: packet CommentViewerEvent");
                                    packet = new CompanionUtilPacketCommentViewerEvent(recv);
                                    break;
                                case CompanionUtilPacketCommentViewerNewComment.ID:
                                    CompanionUtilLogger.debug("Recv: packet commentViewerNewComment");
                                    packet = new CompanionUtilPacketCommentViewerNewComment(recv);
                                    break;
                                case CompanionUtilPacketCommentViewerNewCommentHalf.ID:
                                    CompanionUtilLogger.debug("Recv: packet CommentViewerNewComment2");
                                    packet = new CompanionUtilPacketCommentViewerNewCommentHalf(recv);
                                    break;
                                case CompanionUtilPacketCommentViewerStartResult.ID:
                                    CompanionUtilLogger.debug("Recv: packet CommentViewerStartResult");
                                    packet = new CompanionUtilPacketCommentViewerStartResult(recv);
                                    break;
                                }
                                
                                // put blocks once 100 packets are waiting, so a slow consumer
                                // stops this thread from reading further.
                                if(packet != null)
                                {
                                    // code post to queue
                                    session.packetQueue.put(packet);
                                }
                            }
                            else
                            {
                                // ヘッダに満たない受信は受信を終了する
                                break;
                            }
                        }
                        else
                        {
                            // 切断時は受信を終了する
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt here is logged and the loop continues. The thread stops
                        // only when isRunning turns false or a read returns too little data.
                        CompanionUtilLogger.debug("DispatcherThread InterruptedException = " + e +
                                "[" + e.getMessage() + "]");
                    } catch (CompanionUtilPacketCreateException pce) {
                        // A packet whose constructor rejects the bytes is skipped, and the receive
                        // loop keeps running.
                        CompanionUtilLogger.warning("DispatcherThread PacketCreateException");
                    } 
                }
                
                // Reached after the peer closes, after a short read, or once the session stops
                // running.
                session.connection.closeSession(this);
            }
            else
            {
                // 接続失敗を通知する
                session.callback.loginResultCallback(
                    new CompanionUtilPacketLoginResult(
                        2050,
                        0));
                // The failed connection is reported to the client as a login result built from
                // 2050 and 0 before this thread closes the session. The callback must be set by
                // then.
                session.connection.closeSession(this);
            }
        }
    }
    
    /**
     * Drives periodic status requests. It only queues command 10, so the request itself is carried
     * out on the command thread.
     */
    final class PollingThread extends Thread {
        private CompanionUtilSession session;
        private static final int POLLING_INTERVAL_MS = 10000; 
        private PollingThread()
        {
            session = CompanionUtilSession.this;
        }
        
        @Override
        public final void run() {
            // The first status command is queued at once, then one every POLLING_INTERVAL_MS.
            // Ending the session is seen only after the current sleep ends, unless the thread is
            // interrupted.
            while (session.sessionState.isRunning() == true) {
                try {
                    // ステータス要求コマンドを送る
                    session.sendClientStatus();
                    sleep(POLLING_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    CompanionUtilLogger.debug("PolingThread Exception = " + ie + 
                            "[" + ie.getMessage() + "]");
                    // Unlike the other loops, an interrupt here ends polling for good.
                    break;
                }
            }
        }
    }
    
    /**
     * Despite its name, it takes received packets from packetQueue and passes them to every
     * handler's onPacket. It makes its own connect call and tells loginHandler, through command
     * 300, that the connection is ready.
     */
    final class SendThread extends Thread {
        private CompanionUtilSession session;
        private SendThread()
        {
            session = CompanionUtilSession.this;
        }
        
        @Override
        public final void run() {
            CompanionUtilLogger.debug("SendThread start");

            try {
                // ソケットを生成して接続する
                if(session.connection.connect() == true)
                {
                    // 待受開始を通知する
                    session.loginHandler.onCommand(300, null);
                    
                    // The loop condition is checked only after each packet, because take blocks
                    // while packetQueue is empty.
                    while (session.sessionState.isRunning() == true) {
                        // パケットを取り出す
                        CompanionUtilPacket packet;
                        packet = session.packetQueue.take();
                        
                        CompanionUtilLogger.verbose("packet take id[" + packet.getID() + "]");
    
                        // Packets reach handlers in the same order as commands do. One handler
                        // throwing leaves this loop through the catch below and closes the
                        // session.
                        for(CommandProcessor h:session.handlers)
                        {
                            h.onPacket(packet);
                        }
                    } 
                }
                else
                {
                    // 接続できない場合はソケットを閉じずに終了する
                    return;
                }
            } catch (InterruptedException e) {
                CompanionUtilLogger.debug("SendThread InterruptedException = " + e.getMessage());
            } catch (Exception e){
                CompanionUtilLogger.warning("SendThread " + e.getClass() + " = " + e.getMessage());
            }
            // Not reached when connect fails, because of the early return above.
            session.connection.closeSession(this);
        }
    }

    // members
    private DispatcherThread dispatcherThread = null;
    /**
     * The thread references are kept so that startSessionInternal can hand all four to the
     * connection through setThreads.
     */
    private SendThread sendThread = null;
    private PollingThread pollingThread = null;
    private CommandThread commandThread = null;
    
    /**
     * Stays null until setCallback is called. startSessionInternal checks for null before loading
     * debug settings.
     */
    private ICompanionUtilSessionCallback callback;

    /**
     * Shared by all four threads as their loop condition and given to the connection in
     * startSessionInternal. It is created once per session object.
     */
    private final SessionState sessionState = new SessionState();
    
    // ハンドラ
    private final CommandProcessor loginHandler = new LoginProcessor();
    /**
     * Each handler is created once here and kept for the life of the session. It is reused across
     * repeated startSession calls.
     */
    private final CommandProcessor commentViewerHandler = new CommentViewerHandler();
    private final CommandProcessor oskHandler = new OskProcessor();
    private final CommandProcessor keepAliveHandler = new StatusProcessor();
    private final StandbyProcessor standbyHandler = new StandbyProcessor();
    private final RemoteControlProcessor remoteControlHandler = new RemoteControlProcessor();
    private final SecondScreenProcessor secondScreenHandler = new SecondScreenProcessor();
    private final StatusHandler statusHandler = new StatusHandler();
    /**
     * Filled once in the constructor. The same list object serves as every handler's listeners and
     * processors and as the connection's listeners.
     */
    private ArrayList<CommandProcessor> handlers = null;
    
    /**
     * Size in bytes of the receive buffer used by the dispatcher for each read.
     */
    private static final int BUFFER_SIZE = 5120;
    
    // デバッグセッティング
    private CompanionUtilDebugSetting debugSetting = null;

    // ソケット生成への経路
    private SocketManager connection = null;

    // パケット用・コマンド用キュー
    private LinkedBlockingQueue<CompanionUtilPacket> packetQueue 
    = new LinkedBlockingQueue<CompanionUtilPacket>(100);
    /**
     * packetQueue, declared above, holds at most 100 packets, so the dispatcher blocks when the
     * reader falls behind. This command queue has no bound, so the request methods' put calls do
     * not wait.
     */
    private LinkedBlockingQueue<SessionCommand> commandQueue
        = new LinkedBlockingQueue<SessionCommand>();
    
    // エントリ
    CompanionUtilSession(String ipAddress, int port)
    {
        // The state is initialized before any thread exists. The threads only read it later
        // through isRunning.
        sessionState.initialize();
        
        handlers = new ArrayList<CommandProcessor>();
        
        handlers.add(loginHandler);
        handlers.add(commentViewerHandler);
        handlers.add(oskHandler);
        handlers.add(keepAliveHandler);
        handlers.add(standbyHandler);
        handlers.add(remoteControlHandler);
        handlers.add(secondScreenHandler);
        handlers.add(statusHandler);
        
        // A single SocketManager is built from the address and port. It is then shared by the
        // handlers, the threads and this class.
        connection = new SocketManager(ipAddress, port);
        
        // onCommand(-1) reaches each handler before its listeners, processors and socketManager
        // are assigned. Those three fields are set only after that call returns.
        for(CommandProcessor h:handlers)
        {
            h.onCommand(-1, null);
            h.listeners = h.processors = handlers;
            h.socketManager = connection;
        }
        connection.listeners = handlers;
    }

    /**
     * Changes the level on the shared settings singleton, so it applies to every session, not just
     * this one.
     */
    static void setLogLevel(int level) {
        CompanionUtilSettings.getInstance().setLevel(level);
    }

    /**
     * Called only from CommandThread.run. It loads optional debug settings through the callback,
     * hands state and threads to the connection, then starts the other three threads.
     */
    private void startSessionInternal()
    {
        CompanionUtilLogger.debug("startSessionInternal start");

        // デバッグ設定を取得し、アプリバージョンが指定されていれば通知する
        if (callback != null) {
            debugSetting = callback.loadDebugSettings();
            if (debugSetting != null && debugSetting.isDebug()) {
                // Command 302 goes only to loginHandler, and only when debug is on and the
                // version is not -1.
                if (debugSetting.getApplicationVersion() != -1) {
                    loginHandler.onCommand(
                        302,
                        debugSetting.getApplicationVersion());
                }
            }
        }
        
        // debugSettingをコネクションに設定する
        connection.setDebugSetting(debugSetting);
        // debugSetting is still null here when no callback has been set. setDebugSetting therefore
        // receives null in that case.
        connection.setState(sessionState);
        
        // スレッドを生成して開始する
        dispatcherThread = new DispatcherThread();
        sendThread = new SendThread();
        pollingThread = new PollingThread();
        
        ArrayList<Thread> threadList = new ArrayList<Thread>();
        threadList.add(dispatcherThread);
        threadList.add(sendThread);
        threadList.add(pollingThread);
        // commandThread is the thread running this method. startSession assigned it before
        // starting the thread, so it is not null here.
        threadList.add(commandThread);
        connection.setThreads(threadList);        

        // The dispatcher and send threads each call connect on the shared connection as they
        // start.
        dispatcherThread.start();
        sendThread.start();
        pollingThread.start();
    }

    /**
     * Each request method below only queues a SessionCommand with its own id and payload. The work
     * happens later on the command thread, and any failure to queue is logged, not thrown.
     */
    void bootDialogCancel2(Object object)
    {
        try {
            CompanionUtilLogger.debug("bootDialogCancel2 start");
            commandQueue.put(
                new SessionCommand(204,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void commentViewerEvent(Object object)
    {
        try {
            CompanionUtilLogger.debug("commentViewerEvent start");
            commandQueue.put(
                new SessionCommand(101,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void commentViewerSendComment(Object object)
    {
        try {
            CompanionUtilLogger.debug("commentViewerSendComment start");
            commandQueue.put(
                new SessionCommand(102,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void commentViewerStartRequest(Object object)
    {
        try {
            CompanionUtilLogger.debug("commentViewerStartRequest start");
            commandQueue.put(
                new SessionCommand(100,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * The user id list is queued as it is, and the handlers read it later on the command thread.
     */
    void gameBoot(ArrayList<String> userids)
    {
        try {
            CompanionUtilLogger.debug("gameBoot start");
            commandQueue.put(
                new SessionCommand(200,
                        userids));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void gameBoot2(Object object)
    {
        try {
            CompanionUtilLogger.debug("gameBoot2 start");
            commandQueue.put(
                new SessionCommand(201,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void gameBootReset()
    {
        try {
            CompanionUtilLogger.debug("gameBootReset start");
            commandQueue.put(
                new SessionCommand(203,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Asks the connection directly, without going through the command queue.
     */
    boolean isSocketAlive()
    {
        return connection.isAlive();
    }

    void logout()
    {
        try {
            CompanionUtilLogger.debug("logout start");
            commandQueue.put(
                new SessionCommand(304,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void oskChgStr(Object object)
    {
        try {
            CompanionUtilLogger.debug("oskChgStr start");
            commandQueue.put(
                new SessionCommand(401,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void oskControl(Object object)
    {
        try {
            CompanionUtilLogger.debug("oskControl start");
            commandQueue.put(
                new SessionCommand(402,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void oskStart()
    {
        try {
            CompanionUtilLogger.debug("oskStart start");
            commandQueue.put(
                new SessionCommand(400,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void remoteControlRequest(Object object)
    {
        try {
            CompanionUtilLogger.debug("remoteControlRequest start");
            commandQueue.put(
                new SessionCommand(500,
                        object));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void retryLogin()
    {
        try {
            CompanionUtilLogger.debug("retryLogin start");
            commandQueue.put(
                new SessionCommand(303,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Called by the polling thread every ten seconds and also usable directly. It queues command
     * 10 with no payload.
     */
    void sendClientStatus()
    {
        try {
            CompanionUtilLogger.debug("sendClientStatus start");
            commandQueue.put(
                new SessionCommand(10,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Sets the callback on the session, on every handler and on the connection. It takes effect
     * for debug settings only if called before the command thread reaches startSessionInternal.
     */
    void setCallback(ICompanionUtilSessionCallback callback) {
        this.callback = callback;
        // 全ハンドラに設定する
        for(CommandProcessor h:handlers)
        {
            h.clientCallbacks = callback;
        }
        connection.setCallback(callback);
    }

    /**
     * waitMs is boxed to a Long. That is the type CommandThread checks for before its 500 ms
     * pause.
     */
    void standbyRequest(long waitMs)
    {
        try {
            CompanionUtilLogger.debug("standbyRequest start");
            commandQueue.put(
                new SessionCommand(600,
                        waitMs));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    void standbyResetRequest()
    {
        try {
            CompanionUtilLogger.debug("standbyResetRequest start");
            commandQueue.put(
                new SessionCommand(601,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Can be called again to restart the session. It first closes any existing session with no
     * owning thread, and drops unprocessed commands, but leaves queued packets in place.
     */
    void startSession()
    {
        try {
            CompanionUtilLogger.debug("startSession start");
            connection.closeSession(null);
            commandQueue.clear();
            // A new CommandThread is made on each call, and its run starts the remaining threads.
            commandThread = new CommandThread();
            commandThread.start();
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }

    /**
     * Stopping is queued like any other command. Commands queued before it are handled first, and
     * then command 301 closes the connection on the command thread.
     */
    void stopSession()
    {
        try {
            CompanionUtilLogger.debug("stopSession start");
            commandQueue.put(
                new SessionCommand(301,
                        null));
        } catch (Exception e) {
            CompanionUtilLogger.error(e.getClass() + " : " + e.getMessage());
        }
    }
}

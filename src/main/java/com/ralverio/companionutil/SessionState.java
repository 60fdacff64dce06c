package com.ralverio.companionutil;

/**
 * Running or closed state of one session, shared by its threads and its connection. The close is
 * begun once only.
 */
final class SessionState {

    private boolean closed = true;

    synchronized void initialize() {
        closed = false;
    }

    synchronized boolean isRunning() {
        return !closed;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /**
     * @return true for the one caller that moves the state from running to closed
     */
    synchronized boolean beginClose() {
        if (closed) {
            return false;
        }
        closed = true;
        return true;
    }
}

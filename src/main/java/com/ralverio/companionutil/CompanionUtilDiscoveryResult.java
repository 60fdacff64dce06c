/*
 * Collects the consoles a discovery window found, at most one entry per GUID, plus its error
 * fields. addServer and changeServer drop any entry with the same GUID before appending. Every
 * list access holds the list's own lock.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * What one anonymous discovery window found: the consoles still present when it ended, or the
 * error and reason (1: no Wi-Fi) when it could not run.
 */
public class CompanionUtilDiscoveryResult {

    private final ArrayList<CompanionUtilServerData> serverDataList = new ArrayList<>();
    private int error = 0;
    private int detailError = 0;
    private int reason = 0;

    public ArrayList<CompanionUtilServerData> getServerDataList() {
        synchronized (serverDataList) {
            // Copied under the lock, so the caller can iterate while discovery keeps adding or
            // removing.
            return new ArrayList<>(serverDataList);
        }
    }

    public int getError()       { return error; }
    public int getDetailError() { return detailError; }
    public int getReason()      { return reason; }

    void setError(int error)             { this.error = error; }
    void setDetailError(int detailError) { this.detailError = detailError; }
    void setReason(int reason)           { this.reason = reason; }

    void addServer(CompanionUtilServerData serverData) {
        synchronized (serverDataList) {
            deleteServer(serverData);
            serverDataList.add(serverData);
        }
    }

    void deleteServer(CompanionUtilServerData serverData) {
        synchronized (serverDataList) {
            // Walks backwards so removing index i does not skip the entry after it, and removes
            // every entry with that GUID.
            for (int i = serverDataList.size() - 1; i >= 0; i--) {
                if (serverDataList.get(i).getGuid().equals(serverData.getGuid())) {
                    serverDataList.remove(i);
                }
            }
        }
    }

    void changeServer(CompanionUtilServerData serverData) {
        // The changed console replaces its old entry and moves to the end of the list.
        addServer(serverData);
    }
}

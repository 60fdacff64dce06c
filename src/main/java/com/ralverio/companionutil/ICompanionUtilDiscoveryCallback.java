package com.ralverio.companionutil;

/**
 * Receives the consoles CompanionUtilDiscovery finds, changes and drops, and gives it the Wi-Fi
 * address ("ip" or "ip,broadcast") whose broadcast address is searched.
 */
interface ICompanionUtilDiscoveryCallback {
    void addServer(CompanionUtilServerData serverData);
    void deleteServer(CompanionUtilServerData serverData);
    void changeServer(CompanionUtilServerData serverData);
    String getWifiIpAddress();
}

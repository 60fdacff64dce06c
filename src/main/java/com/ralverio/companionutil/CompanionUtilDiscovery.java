/*
 * Finds devices on the local network by broadcasting a fixed UDP search request to port 987 about
 * once per second and parsing the text replies. startDiscovery resolves a broadcast address, opens
 * one shared socket and starts a send thread and a receive thread. stopDiscovery sets the stopped
 * flag, interrupts both threads, closes the socket and joins them. The receive thread turns each
 * reply into a CompanionUtilServerData keyed by an encrypted host id, and reports new or changed
 * hosts through the callback. The send thread counts down a per-host TTL after each send and
 * reports a host as deleted once its TTL runs out. Both maps are shared between the two threads,
 * hence the concurrent maps.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CompanionUtilDiscovery {
	/**
	 * Discovery Parameters
	 */
	private static final int MS_PER_SECOND = 1000;
	private static final int PACKET_SIZE = 1024;
	/**
	 * TTLs count send cycles of a little over one second. A silent host is dropped after about 10
	 * s, or about 180 s in wakeup mode.
	 */
	private static final int DEFAULT_TTL = 10; // Default
	private static final int SEARCH_TTL = 180; // Wakeup mode ttl
	private static final int SECONDARY_TTL = 10;

	static final int DISCOVERY_PORT = 987;

	static final int MODE_DISCOVERY = 0;
	static final int MODE_WAKEUP = 1;
	static final int MODE_LAUNCH = 2;
	static final int STATUS_UNKNOWN = 0;
	static final int STATUS_RUNNING = 1;
	static final int STATUS_STANDBY = 2;

	private ICompanionUtilDiscoveryCallback callback;

	/**
	 * Picks the TTL given on each reply, and only MODE_WAKEUP changes it. The receive thread also
	 * reads it for the standby check.
	 */
	private int searchMode = 0;
	/**
	 * Volatile because both worker threads poll it in their loops while stopDiscovery sets it from
	 * another thread.
	 */
	private volatile boolean stopped = false;
	/**
	 * Set by startDiscovery and cleared at the end of stopDiscovery. isDiscovery and the
	 * double-start check rely on it being null when idle.
	 */
	private DatagramSocket socket = null;
	private UdpReceiveThread receiveThread = null;
	private UdpSendThread sendThread = null;
	private boolean isEmulator = false;
	/**
	 * Substring that a reply's host name must contain to be accepted; null accepts every host.
	 */
	private String filter = null;
	private InetAddress broadcastAddress = null;
	private List<String> filterList = null;
	/**
	 * Remaining TTL per encrypted host id. The send thread decrements it and the receive thread
	 * refreshes it on each reply.
	 */
	private final ConcurrentHashMap<String, Integer> serverTtlMap = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, CompanionUtilServerData> mServerDataMap = new ConcurrentHashMap<>();
	/**
	 * Start of the current search or wakeup phase. Reply times are compared with it to detect
	 * hosts still in standby 30 s later.
	 */
	private long searchStartTime = 0;
	/**
	 * Only used on an emulator, where a non-empty value overrides the discovered broadcast
	 * address.
	 */
	private String broadcastAddressText;

	CompanionUtilDiscovery(boolean isEmulator, String broadcastAddressText) {
		this.isEmulator = isEmulator;
		this.broadcastAddressText = broadcastAddressText;
		CompanionUtilLogUtil.verbose( "######### isEmulator " + isEmulator );
		CompanionUtilLogUtil.verbose( "######### broadcastAddress " + broadcastAddressText );
	}

	private int getTtl(){
		int ttl;
		// Every mode other than wakeup, MODE_LAUNCH included, gets DEFAULT_TTL.
		switch (searchMode) {
			case MODE_WAKEUP:
				ttl = SEARCH_TTL;
				break;
			default:
				ttl = DEFAULT_TTL;
				break;
		}
		return ttl;
	}

	private void putServerData( String hostId, CompanionUtilServerData data ) {
		mServerDataMap.put( hostId, data );
	}

	private void putTtl(String hostId, Integer ttl){
		serverTtlMap.put(hostId, ttl);
	}

	/**
	 * Retrieve Broadcast IP Address from Network Interface
	 *
	 * @return Return true if the process is successful, otherwise return
	 *         false.
	 */
	private boolean updateBroadcastAddress() {

		CompanionUtilLogUtil.verbose( "---getBroadCastAddress start----------------------");
		try {
			// Get IP Address ("ip,broadcast" when the broadcast address is given too)
			String wifiIpAddress = callback.getWifiIpAddress();
			String wifiBroadCastAddressText = null;
			// A value without a comma is taken as the IP alone, and the broadcast then has to come
			// from the interface scan.
			if (wifiIpAddress != null) {
				if (wifiIpAddress.contains(",")) {
					String[] values = wifiIpAddress.split(",");
					wifiIpAddress = values[0];
					wifiBroadCastAddressText = values[1];
				}
			}
			CompanionUtilLogUtil.debug( "wifiIpAddress = " + wifiIpAddress
					+ ", wifiBroadcast=" + wifiBroadCastAddressText);

			// Get Broadcast IP
			broadcastAddress = null;
			Enumeration<NetworkInterface> niList = null;
			if( wifiBroadCastAddressText != null ){
				// A broadcast given by the callback is only a starting value; a matching interface
				// found below replaces it.
				broadcastAddress = InetAddress.getByName(wifiBroadCastAddressText);
			}
			// If enumerating interfaces throws SocketException, the callback's broadcast, if any,
			// is the only source left.
			try{
				niList = NetworkInterface.getNetworkInterfaces();
			}catch(SocketException e){
				// Android Issue 34022
				if( wifiBroadCastAddressText != null ){
					CompanionUtilLogUtil.info( "Android Issue 34022, use wifiBroadCastAddress" );
				}else{
					CompanionUtilLogUtil.error( "Android Issue 34022, No wifiBroadCastAddress" );
				}
			}
			if( niList != null ){
				while (niList.hasMoreElements()) {
					NetworkInterface item = niList.nextElement();
					Enumeration<InetAddress> inets = item.getInetAddresses();
					InetAddress broadcast = null;
					List<InterfaceAddress> ias = item.getInterfaceAddresses();
					// When several addresses of one interface carry a broadcast, the last non-null
					// one is kept.
					for( int i = 0; i < ias.size(); i++ ){
						broadcast = ias.get(i).getBroadcast() != null ? ias.get(
								i).getBroadcast() : broadcast;
					}
					if (broadcast == null) {
						CompanionUtilLogUtil.debug( item.getDisplayName()  + " Broadcast:" + "null" );
						continue;
					}
					while (inets.hasMoreElements()) {
						InetAddress inet = inets.nextElement();
						if( inet instanceof Inet4Address ){
							String inetAddress = inet.getHostAddress();

							CompanionUtilLogUtil.verbose( item.getDisplayName() + " Broadcast:" + broadcast.getHostAddress() + " addr:" + inetAddress  );

							// Loopback is skipped. Without a known Wi-Fi IP, the last IPv4
							// interface with a broadcast wins; otherwise only the interface
							// holding that IP is taken.
							if ("127.0.0.1".equals(inetAddress) == false
								&& (wifiIpAddress == null || wifiIpAddress
									.equals(inetAddress))){
								broadcastAddress = broadcast;
							}
						}
					}
				}
			}
			// Use setting value
			if( isEmulator && broadcastAddressText != null && !broadcastAddressText.equals("") ){
				// On an emulator, a non-empty configured address overrides whatever was found
				// above.
				broadcastAddress = InetAddress.getByName(broadcastAddressText);
			}
			if( broadcastAddress == null ){
				CompanionUtilLogUtil.error( "Can not find BroadCastAddress" );
				return false;
			}
		} catch( UnknownHostException e ) {
			// After a failed lookup, broadcastAddress is null if the callback's broadcast failed,
			// or keeps the scanned value if the emulator override failed. The return below decides
			// from that.
			CompanionUtilLogUtil.error( "UnknownHostException : BroadCastAddress getByName");
		}

		CompanionUtilLogUtil.verbose( "---getBroadCastAddress end------------------------" );
		// An address that did not resolve leaves nothing to send to.
		return broadcastAddress != null;
	}

	/**
	 * Uses AES in CBC mode with PKCS5 padding under a fixed key and IV, so the same host id always
	 * yields the same ciphertext. That lets the Base64 result act as a stable map key across
	 * replies.
	 */
	@SuppressLint({"GetInstance", "TrulyRandom"})
	private static byte[] encryptHostId(byte[] raw) throws Exception {
		SecretKeySpec key = new SecretKeySpec("AES_KEY_16_BYTES".getBytes("UTF-8"), "AES");
		IvParameterSpec iv = new IvParameterSpec("AES_IV__16_BYTES".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(raw);
	}

	/**
	 * Look up the title id filter list by the first 9 characters of the running app title id.
	 *
	 * @param gameNpTitleId NP title Id.
	 *
	 * @return The first filter list entry that starts with the first 9 characters of the given
	 * title id, otherwise null.
	 */
	private String findFilterMatch(String gameNpTitleId) {
		// Title ids shorter than 9 characters never match. For example, ABCD12345_00 matches a
		// filter entry ABCD12345_01 through the shared prefix ABCD12345.
		if (filterList == null || gameNpTitleId == null || gameNpTitleId.length() < 9) {
			return null;
		}

		for (int i = 0; i < filterList.size(); ++i) {
			String filter = filterList.get(i);
			if (filter.startsWith(gameNpTitleId.substring(0,9))) {
				return filter;
			}
		}

		return null;
	}

	/**
	 * Reads the rest of the line after HTTP/1.1. A line containing 200 means running, 620 means
	 * standby, any other line containing OK means running, and anything else is unknown. Because
	 * 200 is tested first, "200 OK" counts as running.
	 */
	int getStatus(String reply) {
		int status = STATUS_RUNNING;
		String statusText = searchItem( reply, "HTTP/1.1").trim();
		if( statusText.contains("200") ){
			// running
			status = STATUS_RUNNING;
		}else if( statusText.contains("620") ){
			// standby
			status = STATUS_STANDBY;
		}else if( statusText.contains("OK") ){
			status = STATUS_RUNNING;
		}else{
			status = STATUS_UNKNOWN;
		}
		return status;
	}

	synchronized boolean isDiscovery() {
		return (socket != null);
	}

	/**
	 * Returns the text from just after the first occurrence of key up to the line end. The cut at
	 * the first carriage return, if any, overrides the one at the newline, so both CRLF and LF
	 * replies give the bare value. For example, "host-request-port:1234\r\n" gives 1234. The
	 * result is null if the key is missing or no line end follows it.
	 */
	String searchItem( String reply, String key ){
		String ret = null;
		if( reply.contains( key ) ){
			String rest = reply.substring(reply.indexOf(key) + key.length());
			if ( rest.indexOf('\n') >= 0) {
				ret = rest.substring(0, rest.indexOf('\n'));
			}
			if (rest.indexOf('\r') >= 0) {
				ret = rest.substring(0, rest.indexOf('\r'));
			}
		}
		return ret;
	}

	void setCallback( ICompanionUtilDiscoveryCallback callback ) {
		this.callback = callback;
	}

	void setFilter( String hostName ){
		// Empty is stored as null, so the receive thread skips the contains check entirely.
		if( hostName == null || hostName.isEmpty() ) {
			filter = null;
		} else {
			filter = hostName;
		}
	}

	/**
	 * Resets every known host to the new mode's TTL. Entering wakeup also restarts the 30 s
	 * standby timer used by the receive thread.
	 */
	void setSearchMode( int mode ){
		this.searchMode = mode;

		// reset ttl of each server
		for (Map.Entry<String, Integer> entry : serverTtlMap
				.entrySet()) {
			serverTtlMap.put(entry.getKey(), getTtl());
		}
		if (this.searchMode == MODE_WAKEUP) {
			searchStartTime = System.currentTimeMillis();
		}
	}

	synchronized boolean startDiscovery() {
		return startDiscovery( null );
	}

	/**
	 * Start Discovery Thread
	 */
	synchronized boolean startDiscovery( List<String> gameNpTitleIdFilterList ) {
		CompanionUtilLogUtil.debug( "startDiscovery called" );

		// A live socket means discovery is already running, so a second start is refused rather
		// than opening another socket.
		if( socket != null ){
			CompanionUtilLogUtil.error( "startDiscovery called twice" );
			return false;
		}

		// get BroadcastAddress first
		if( !updateBroadcastAddress() ){
			CompanionUtilLogUtil.warn( "Can not get BroadCastAddress" );
			return false;
		}
		searchStartTime = System.currentTimeMillis();

		// Clear ttl and server maps
		serverTtlMap.clear();
		// Clearing both maps means that after a restart every host is reported as new again.
		mServerDataMap.clear();
		searchMode = MODE_DISCOVERY;

		// Prepare Socket
		try{
			socket = new DatagramSocket();
			// The 2 s timeout makes receive return even without traffic, so the receive loop can
			// re-check the stopped flag. The timeout exception lands in that loop's catch.
			socket.setSoTimeout( 2000 );
			socket.setBroadcast( true );
		}catch( SocketException e ){
			CompanionUtilLogUtil.error( "startDiscovery Exception[" + e.getClass() + "]" );
			socket = null;
			return false;
		}

		// Clear list of filtered game NP title ids
		filterList = null;

		if (gameNpTitleIdFilterList != null) {
			// Copied, so later changes to the caller's list do not affect matching.
			filterList = new ArrayList<String>(gameNpTitleIdFilterList);
		}

		// Start send & received Thread
		sendThread = new UdpSendThread();
		receiveThread = new UdpReceiveThread();
		// Must be cleared before the threads start, or after an earlier stop both loops would exit
		// at once.
		stopped = false;
		sendThread.start();
		receiveThread.start();
		return true;
	}

	synchronized void stopDiscovery() {
		CompanionUtilLogUtil.debug( "stopDiscovery called" );

		// Only the first call after a start does the work; startDiscovery resets the flag.
		if (stopped) {
			CompanionUtilLogUtil.debug( "stopDiscovery called twice (but no problem)" );
			return;
		}

		// stopThread
		stopped = true;
		// The interrupt wakes the send thread from its sleep. Closing the socket makes a blocked
		// receive fail, so both loops re-check stopped and end, and the joins below can return.
		if ( sendThread != null ) {
			sendThread.interrupt();
		}
		if ( receiveThread != null ) {
			receiveThread.interrupt();
		}
		// close socket
		if ( socket != null ) {
			socket.close();
		}
		// Joining before socket is cleared keeps isDiscovery true until both threads have ended.
		// Because the method is synchronized, no start can interleave meanwhile.
		try {
			if( sendThread != null ){
				sendThread.join();
			}
			if( receiveThread != null ){
				receiveThread.join();
			}
		} catch( InterruptedException e ) {
		}

		// clear objects
		socket = null;
	}

	/**
	 * *************************************************************
	 * receive thread
	 * *************************************************************
	 */
	final class UdpReceiveThread extends Thread {
		private CompanionUtilDiscovery discovery;

		private UdpReceiveThread() {
			super();
			discovery = CompanionUtilDiscovery.this;
		}

		@Override
		public final void run() {
			// One buffer and one packet are reused for every reply. setData restores the packet
			// length to the full buffer, since each receive shrinks it to the size of the last
			// datagram.
			byte[] buffer = new byte[PACKET_SIZE];
			DatagramPacket packet = new DatagramPacket( buffer, PACKET_SIZE );
			while( !discovery.stopped ){
				try {
					packet.setData(buffer);
					discovery.socket.receive(packet);
					// With settings flag 2 enabled, the raw bytes are dumped in hex, eight per
					// line.
					if (CompanionUtilSettings.getInstance().isFlagEnabled(2)) {
						byte[] data = packet.getData();
						int packetLength = packet.getLength();
						CompanionUtilLogUtil.verbose( "packetLength:"+packetLength );
						for( int i = 0; i < packetLength; i++ ){
							System.out.print( String.format(Locale.ENGLISH, "%02x ", data[i]) );
							if( i%8 == 7 ){
								CompanionUtilLogUtil.verbose("");
							}
						}
						CompanionUtilLogUtil.verbose("");
						CompanionUtilLogUtil.verbose( "----------------------------"  );
					}
					long responseTime = System.currentTimeMillis();
					String addr = packet.getAddress().getHostAddress();
					String stringData = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
					CompanionUtilLogUtil.verbose(stringData);
					String hostName = discovery.searchItem(stringData,
							"host-name:");
					String hostId = discovery.searchItem(stringData, "host-id:");
					try {
						// The Base64 ciphertext replaces the raw id as the key of both maps and
						// inside the server data. If encryption fails, the raw id is kept.
						hostId = Base64.encodeToString(encryptHostId(hostId.getBytes("UTF-8")), Base64.NO_WRAP);
					} catch (Exception e) {
						CompanionUtilLogUtil.error("encrypt error " + e.getClass().getSimpleName() + ":" + e.getMessage());
					}
					// A missing or non-numeric port throws here, and the outer catch drops the
					// whole reply.
					int requestPort = Integer.parseInt(discovery.searchItem(stringData,
							"host-request-port:"));
					String runningAppName = discovery.searchItem(stringData,
							"running-app-name:");
					String runningAppTitleId = discovery.searchItem(stringData,
							"running-app-titleid:");

					// Null unless a filter list was given and one of its entries shares the
					// running title's first 9 characters.
					String connectableGameNpTitleId = discovery.findFilterMatch(runningAppTitleId);

					int status = discovery.getStatus(stringData);

					String systemVersion = discovery.searchItem(stringData, "system-version:");

					// Replies without a host name pass the filter too.
					if ((discovery.filter == null) || (hostName == null)
							|| hostName.contains(discovery.filter)) {
						// A new host is reported, then given the current mode's TTL so the send
						// thread can expire it if replies stop.
						if (!mServerDataMap.containsKey(hostId)) {
							// new server
							CompanionUtilServerData data = new CompanionUtilServerData(
									hostId, hostName, addr, requestPort, status);
							data.setRunningAppName( runningAppName );
							data.setConnectableGameNpTitleId( connectableGameNpTitleId );
							data.setSystemVersion( systemVersion );
							callback.addServer( data );
							putTtl( hostId, getTtl() );
							putServerData( hostId, data );
						} else {
							// update TTL
							discovery.serverTtlMap.put(hostId, getTtl());

							// The previous values are saved first, so they can be compared after
							// this reply's values overwrite them.
							CompanionUtilServerData data = mServerDataMap.get(hostId);
							String preRunningAppName = data.getRunningAppName();
							String preConnectableGameNpTitleId = data.getConnectableGameNpTitleId();

							data.setRunningAppName( runningAppName );
							data.setConnectableGameNpTitleId( connectableGameNpTitleId );
							data.setSystemVersion( systemVersion );

							// One reason is enough to report a change: a different status; a
							// running app name or connectable title that appeared, vanished or
							// differs; or, in wakeup mode, a host still in standby 30 s or more
							// after the wakeup began. That last case fires again on every such
							// reply. A changed system version alone is stored but not reported.
							boolean changed = false;
							if( data.getStatus() != status ){
								data.setStatus( status );
								changed = true;
							}else if( preRunningAppName != null && runningAppName != null && preRunningAppName.equals(runningAppName) == false
									|| preRunningAppName != null && runningAppName == null
									|| preRunningAppName == null && runningAppName != null ){
								changed = true;
							}else if( preConnectableGameNpTitleId != null && connectableGameNpTitleId != null
									&& preConnectableGameNpTitleId.equals(connectableGameNpTitleId) == false
									|| preConnectableGameNpTitleId != null && connectableGameNpTitleId == null
									|| preConnectableGameNpTitleId == null && connectableGameNpTitleId != null ){
								changed = true;
							}else if( data.getStatus()==STATUS_STANDBY &&
									searchMode == MODE_WAKEUP &&
									responseTime-searchStartTime >= 30000 ){
								changed = true;
							}

							if( changed ){
								callback.changeServer( data );
							}
						}
					} else {
						// ignored
						CompanionUtilLogUtil.debug("ignore:" + hostName);
					}
				} catch( Exception e ) {
					// include socket error
					CompanionUtilLogUtil.debug( "UdpReceiveThread Exception[" + e.getClass() + "]" );
				}
			}
		}
	}

	final class UdpSendThread extends Thread {
		private CompanionUtilDiscovery discovery;

		private UdpSendThread() {
			super();
			discovery = CompanionUtilDiscovery.this;
		}

		@Override
		public final void run() {
			try{
				// SRCH * HTTP/1.1\n
				// device-discovery-protocol-version:00020020\n
				byte[] searchMsg = { 0x53, 0x52, 0x43, 0x48, 0x20, 0x2a, 0x20,
						0x48, 0x54, 0x54, 0x50, 0x2f, 0x31, 0x2e, 0x31, 0x0a,
						0x64, 0x65, 0x76, 0x69, 0x63, 0x65, 0x2d, 0x64, 0x69,
						0x73, 0x63, 0x6f, 0x76, 0x65, 0x72, 0x79, 0x2d, 0x70,
						0x72, 0x6f, 0x74, 0x6f, 0x63, 0x6f, 0x6c, 0x2d, 0x76,
						0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3a, 0x30, 0x30,
						0x30, 0x32, 0x30, 0x30, 0x32, 0x30, 0x0a };
				// broadcastAddress was resolved by startDiscovery just before this thread started,
				// and the packet below is built once and resent unchanged every cycle.
				CompanionUtilLogUtil.debug( "UDP Broadcast = " + broadcastAddress.getHostAddress() );

				DatagramPacket packet = new DatagramPacket(searchMsg,
						searchMsg.length, broadcastAddress, DISCOVERY_PORT);
				while( !discovery.stopped ){
					// A failed send is tried again on the next cycle.
					try {
						discovery.socket.send( packet );
						CompanionUtilLogUtil.debug( "Send Search" );
					} catch( IOException e ) {
						CompanionUtilLogUtil.debug( "UdpSendThread send Exception[" + e.getClass() + "]" );
					}
					// The interrupt from stopDiscovery makes sleep throw, which ends the loop
					// through the outer catch.
					sleep( MS_PER_SECOND * 1 ); // 1s interval

					// Count down the TTL of each server and collect the expired ones
					ArrayList<String> delList = new ArrayList<>();
					// A host expires when its TTL reaches 0 after the decrement. For example, a
					// TTL of 10 with no replies survives nine cycles and is deleted on the tenth,
					// about 10 s later.
					for( Map.Entry<String, Integer> entry : discovery.serverTtlMap.entrySet() ){
						int ttl = entry.getValue() - 1;
						if( ttl <= 0 ){
							delList.add( entry.getKey() );
						}else{
							// Only if no reply has refreshed the TTL meanwhile.
							discovery.serverTtlMap.replace(entry.getKey(), entry.getValue(), ttl);
						}
					}

					// Deletion is reported with the stored server data before both map entries are
					// removed.
					for( String hostId : delList ){
						discovery.callback.deleteServer(mServerDataMap.get(hostId));
						discovery.serverTtlMap.remove(hostId);
						mServerDataMap.remove(hostId);
						CompanionUtilLogUtil.verbose( "UdpSendThread del["+hostId+"]");
					}
				}
			} catch( Exception e ) {
				// include socket error
				CompanionUtilLogUtil.debug( "UdpSendThread Exception[" + e.getClass() + "]" );
			}
		}
	}

}

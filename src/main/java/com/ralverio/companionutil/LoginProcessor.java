/*
 * Runs the client side of the login handshake as a state machine. It is driven by commands from
 * the app and packets from the server. Command 300 sends a client hello carrying clientVersion and
 * seed. When the server hello supplies a 16-byte seed, the 16-byte local key is RSA-encrypted with
 * the embedded server public key and sent, the socket manager is switched to encrypted mode using
 * the seed and local key, and a login request built from the stored application and account info
 * follows. A login result moves to logged in and enables every other processor in the shared list,
 * while bye disables them.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class LoginProcessor extends CommandProcessor {

	/*****************************************************************
	 *	Define
	 ******************************************************************/
	private static int			STATE_IDLE				= 0;
	private static int			STATE_WAIT_SHELLO		= 1;
	private static int			STATE_WAIT_LOGIN_RESULT	= 2;
	/**
	 * Any login result, zero or not, leads here; re-login (303) and logout (304) act only in this
	 * state.
	 */
	private static int			STATE_LOGGED_IN			= 3;
	private static int			STATE_WAIT_LOGOUT_RESULT= 4;
	/**
	 * Set on a logout result; no branch here leaves it except bye, so a new start login (300) is
	 * ignored until bye (301) resets to idle.
	 */
	private static int			STATE_LOGGED_OUT		= 5;
	private static final int	NULL_STATE				= STATE_IDLE;
	
	// X.509 (DER) encoded RSA public key of the server
	private static final byte[] serverPublicKey = {
		/* RSA_PUBLIC_KEY_PLACEHOLDER */
		48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1,
		1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1,
		0, -61, -14, 93, -37, -39, 121, -41, 5, -127, -97, -113, 23, -80, -96, -10,
		45, 33, -30, 100, 99, -15, 38, 74, -16, -95, -15, -113, 90, 88, -39, 16,
		-76, -39, 74, 121, -80, -12, 117, -89, -100, 11, 21, 55, -12, 72, 127, 98,
		-65, -49, -56, -49, 61, -117, -28, 122, 94, -86, -106, -40, -74, -54, -91, -101,
		114, 21, 79, 29, 89, 114, 40, 24, 71, -124, 38, 55, -39, -21, 123, 92,
		-64, -41, -13, 36, 72, -123, 71, -35, -74, 71, 112, -27, 16, -57, 95, 121,
		-112, -16, -53, -5, 37, -112, 60, 7, -104, 19, 89, -54, -27, -40, -7, 43,
		25, -78, 79, 79, -85, 39, -61, 43, 23, -85, -126, -119, 25, 102, -122, -121,
		-5, -37, 43, 106, -69, 55, 82, -78, 117, -82, -100, 37, -123, 89, 2, -15,
		-96, -39, 19, 99, -47, 67, -99, -31, -28, 104, -22, -54, -10, 46, 62, -60,
		-42, 47, 36, -87, 27, -50, -69, -84, -113, -15, -114, -116, 66, -98, -90, -122,
		100, 62, 88, 59, -14, 18, -61, -54, -60, -119, -52, 67, -105, -127, -104, 113,
		59, 1, 125, -78, 35, 11, 53, -53, -52, 42, -32, 102, -105, 6, -39, 29,
		108, -102, -128, -17, -53, 52, 126, 86, -102, 23, 39, 33, -15, 115, 119, 120,
		75, 101, 17, -36, 1, 4, 92, 97, -32, 69, -101, 19, 27, -6, -26, 0,
		-59, -116, 125, -122, -61, -114, -12, -87, 77, 99, 33, -37, 16, -68, -21, -73,
		-41, 2, 3, 1, 0, 1,
	};

	/**
	 * Sent in the client hello; command 302 replaces it, so it must be set before command 300 to
	 * apply to that login.
	 */
	private int	clientVersion	= 0x00020000;
	/**
	 * Takes the server's seed when the server hello arrives; the same 16 bytes are echoed in the
	 * session-key packet and handed to the socket manager for both directions.
	 */
	private final byte[] seed		= new byte[16];
	/**
	 * Filled in the constructor and by generateLocalKey; onPacket sends it to the server only
	 * RSA-encrypted but passes it as is to the socket manager.
	 */
	private final byte[] localKey	= new byte[16];
	
	LoginProcessor() {
		super();

		byte[] r;
		r = new byte[16];
		try {
			// Takes 16 bytes from the library's random source; if that throws, a SecureRandom
			// fills the preallocated 16-byte buffer instead, so the copy below still has a source.
			r = CompanionUtilRandom.randomBytes(16);
		} catch (Exception e) {
			SecureRandom random = new SecureRandom();
			random.nextBytes(r);
		}
		System.arraycopy(r, 0, localKey, 0, r.length);
	}
	
	/**
	 * Parses the embedded key as an RSA public key, builds a cipher with OAEP padding and encrypts
	 * plainKey in one doFinal call; the output is as long as the key's modulus in bytes, not 16,
	 * and OAEP's random padding makes each output differ. Any declared exception reaches the
	 * server-hello handler, which logs it and reports login failure 2051.
	 */
	@SuppressLint({ "GetInstance", "TrulyRandom" })
    private static byte[] encryptLocalKey(final byte[] plainKey) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

		// create key
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(serverPublicKey);
		// serverPublicKey must be a DER SubjectPublicKeyInfo; generatePublic throws
		// InvalidKeySpecException otherwise, which the caller turns into a login failure.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(keySpec);
		// create cipher
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// encrypt the local key
		return cipher.doFinal(plainKey);
    }
	
	/**
	 * Refills localKey in place with the same source and fallback as the constructor; a call must
	 * come before a session-key exchange to change the key that exchange sends.
	 */
	private void generateLocalKey() {
		byte[] r;
		r = new byte[16];
		try {
			r = CompanionUtilRandom.randomBytes(16);
		} catch (Exception e) {
			SecureRandom random = new SecureRandom();
			random.nextBytes(r);
		}
		System.arraycopy(r, 0, localKey, 0, r.length);
	}
	
	/*****************************************************************
	 *	Process
	 ******************************************************************/
	@Override
	final void onCommand(int command, Object arg) {
		
		// Most cases check state first and ignore a command that does not fit it; 302 applies at
		// any time, and 304 reports failure 2051 instead of ignoring.
		switch(command) {
		
		// bye
		case 301: {
			// Bye is sent from any non-idle state, including while a handshake or logout is still
			// waiting; the other processors get -1 before state drops to idle.
			if (state != STATE_IDLE) {
				CompanionUtilLogger.info("COMMAND_BYE:" + state);
				CompanionUtilPacketBye packetBye = new CompanionUtilPacketBye();
				socketManager.send(packetBye.getByte());
				CompanionUtilLogger.info("packetBye send");
				// disable the other processors
				for (CommandProcessor proc : processors) {
					if (proc != this) {
						// -1 is the disable command the other processors handle; this processor is
						// skipped since its own state is set just below.
						proc.onCommand(-1, null);
					}
				}
				state = STATE_IDLE;
			}
			break;
		}
			
		// start login
		case 300: {
			if (state == STATE_IDLE) {
				try {
					// clear() after put resets position to 0 and limit to 16, so the packet reads
					// all 16 seed bytes from the start rather than an empty remainder.
					ByteBuffer cseed = ByteBuffer.allocate(16);
					cseed.put(seed);
					cseed.clear();

					CompanionUtilPacketCHello packetCHello = new CompanionUtilPacketCHello(clientVersion, cseed);
					// Only a positive count from send counts as sent; zero or a negative value
					// reports failure 2051 through the login callback.
					int r = socketManager.send(packetCHello.getByte());
					if (r > 0) {
						CompanionUtilLogger.info("packetCHello send");
						state = STATE_WAIT_SHELLO;
					} else {
						// send fail
						clientCallbacks.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
						state = STATE_IDLE;
					}
				} catch (CompanionUtilPacketCreateException e) {
					// A packet-building failure is only logged: no callback fires and state stays
					// idle.
					CompanionUtilLogger.error("ProcLogin COMMAND_START_LOGIN exception");
                }
			}
			break;
		}
		// set client version info
		case 302: {
			// arg must be an Integer; the cast unboxes it, so null or another type throws here.
			clientVersion = (int)arg;
			CompanionUtilLogger.info("ProcLogin COMMAND_SET_VERSION:" + clientVersion);
			break;
		}
		// re login
		case 303: {
			// Re-login reuses the existing encrypted session with no hello or key exchange, just a
			// fresh login request; a send returning zero or less leaves the state logged in.
			if (state == STATE_LOGGED_IN) {
				CompanionUtilStoreApplicationInfo appinfo = CompanionUtilStoreApplicationInfo.getInstance();
				CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
				
				String id;
				// Shift binds tighter than the mask: info 0x10 gives (0x10 >> 4) & 1 = 1 and uses
				// getAccountId, while 0x0F gives 0 and uses getmAccountId.
				if ((appinfo.getInfo() >> 4 & 0x01) > 0) {
					id = account.getAccountId();
				} else {
					id = account.getmAccountId();
				}

				try {
					CompanionUtilPacketLoginRequest packetLoginRequest =
							new CompanionUtilPacketLoginRequest(
						    		appinfo.getInfo(),
						    		id,
						    		appinfo.getName(),
						    		appinfo.getOsVersion(),
						    		appinfo.getModelName(),
						    		account.getPassCode(),
						    		account.getPinCode());
					if (socketManager.send(packetLoginRequest.getByte()) > 0) {
						CompanionUtilLogger.info("packetLoginRequest send (retry)");
						state = STATE_WAIT_LOGIN_RESULT;
					}
				} catch (CompanionUtilPacketCreateException e) {
					CompanionUtilLogger.warn(e.getClass() + ":" + e.getMessage());
					clientCallbacks.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
                    state = STATE_IDLE;
                }
			}
			break;
		}
		// logout
		case 304: {
			// A send returning zero or less leaves the state logged in with no callback; any state
			// other than logged in gets result 2051 at once.
			if (state == STATE_LOGGED_IN) {
				CompanionUtilPacketLogoutRequest packetLogoutRequest = new CompanionUtilPacketLogoutRequest();
				int r = socketManager.send(packetLogoutRequest.getByte());
				if (r > 0) {
					// wait for response
					state = STATE_WAIT_LOGOUT_RESULT;
				}
			} else {
				// not logged in
				clientCallbacks.logoutResultCallback(new CompanionUtilPacketLogoutResult(2051));
			}
			break;
		}
		// socket close
		case -2: {
			// On socket close a pending login or logout is answered with 2051, so the caller is
			// not left waiting; other states are left as they are.
			if (state == STATE_WAIT_SHELLO || state == STATE_WAIT_LOGIN_RESULT) {
				clientCallbacks.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
				state = STATE_IDLE;
			} else if (state == STATE_WAIT_LOGOUT_RESULT) {
				clientCallbacks.logoutResultCallback(new CompanionUtilPacketLogoutResult(2051));
				state = STATE_IDLE;
			}
			break;
		}
        default:
        	break;
		}
	}
	
	@Override
	final void onPacket(CompanionUtilPacket packet) {

		try {
			// Packets are matched by ID and acted on only in the state that expects them. A
			// packet-building exception in any branch skips the rest of that branch, including its
			// failure callback, and is only logged.
			switch(packet.getID()) {
		
			// server hello
			case 1868784496:
				if (state == STATE_WAIT_SHELLO) {
					CompanionUtilPacketSHello packetSHello = (CompanionUtilPacketSHello)packet;

					int r = packetSHello.getResult();
					// A non-zero server result is passed on unchanged as the login result, after
					// the state is reset, and the session is then closed.
					if (r != 0) {
						CompanionUtilLogger.error("shello error: " + r);
						state = STATE_IDLE;
						clientCallbacks.loginResultCallback(new CompanionUtilPacketLoginResult(r, 0));
						socketManager.closeSession(Thread.currentThread());
					} else {
						ByteBuffer sseed = packetSHello.getSeed();

						// Copies 16 bytes from the seed buffer's current position, so it needs at
						// least 16 remaining.
						sseed.get(seed);
						byte[] encryptedKey = null;
						try {
							// encrypt local key
							encryptedKey = encryptLocalKey(localKey);
						} catch (Exception e) {
							CompanionUtilLogger.error(e.getClass() + ":" + e.getMessage());
						}
						// A null key means encryption threw, which drops straight to the 2051
						// failure below.
						if (encryptedKey != null) {
							ByteBuffer encryptedKeyBuf = ByteBuffer.allocate(encryptedKey.length);
							encryptedKeyBuf.put(encryptedKey);
							encryptedKeyBuf.clear();

							ByteBuffer cseed = ByteBuffer.allocate(16);
							cseed.put(seed);
							cseed.clear();
							
							PacketSessionKey packetSessionKey = new PacketSessionKey(encryptedKeyBuf, cseed);
							int sent = socketManager.send(packetSessionKey.getByte());
							if (sent > 0) {
								// Keys and encrypted mode are set only after the session-key
								// packet has gone out, so that packet is sent before encryption is
								// on and the login request after it.
								socketManager.setSendKeys(seed, localKey);
								socketManager.setRecvKeys(seed, localKey);
								socketManager.setEncryptMode(true);
								// start keep alive
								for (CommandProcessor proc : processors) {
									// Only the first StatusProcessor in the list is enabled here,
									// so keep-alive runs during login; the rest are enabled after
									// the login result.
									if (proc instanceof StatusProcessor) {
										proc.onCommand(0, null);
										break;
									}
								}
								
								CompanionUtilStoreApplicationInfo appinfo = CompanionUtilStoreApplicationInfo.getInstance();
								CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
	
								String id;
								if ((appinfo.getInfo() >> 4 & 0x01) > 0) {
									id = account.getAccountId();
								} else {
									id = account.getmAccountId();
								}
								CompanionUtilPacketLoginRequest packetLoginRequest =
										new CompanionUtilPacketLoginRequest(
								    		appinfo.getInfo(),
								    		id,
								    		appinfo.getName(),
								    		appinfo.getOsVersion(),
								    		appinfo.getModelName(),
								    		account.getPassCode(),
								    		account.getPinCode());
								sent = socketManager.send(packetLoginRequest.getByte());
								if (sent > 0) {
									CompanionUtilLogger.info("packetLoginRequest send");
									state = STATE_WAIT_LOGIN_RESULT;
									// This break leaves the switch and skips the failure report
									// below. Every other path through the hello handling reaches
									// that report: encryption failing, or either send returning
									// zero or less.
									break;
								} 
							}
						}
						// session key exchange or login request failed
						clientCallbacks.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
						state = STATE_IDLE;
					}
				}
				break;
				
			// login result
			case CompanionUtilPacketLoginResult.ID:
				if (state == STATE_WAIT_LOGIN_RESULT) {
					CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult)packet;

					CompanionUtilLogger.info("STATE_WAIT_LOGIN_RESULT[" + packetLoginResult.getResult() + "]");
					
					// Any result, including a non-zero one, is passed on, moves the state to
					// logged in and enables the other processors; only result 0 also sends the
					// app's package name and version.
					clientCallbacks.loginResultCallback(packetLoginResult);
					state = STATE_LOGGED_IN;
					
					// enable the other processors
					for (CommandProcessor p : processors) {
						if (p != this) {
							p.onCommand(0, null);
						}
					}

					// success login
					if (packetLoginResult.getResult() == 0) {
						CompanionUtilStoreApplicationInfo app = CompanionUtilStoreApplicationInfo.getInstance();
						PacketAppInfo packetAppInfo = new PacketAppInfo(app.getPackageName(), app.getAppVersion());
						socketManager.send(packetAppInfo.getByte());
					}
				}
				break;
				
			// logout result
			case CompanionUtilPacketLogoutResult.ID:
				if (state == STATE_WAIT_LOGOUT_RESULT) {
					CompanionUtilPacketLogoutResult packetLogoutResult = (CompanionUtilPacketLogoutResult)packet;

					CompanionUtilLogger.info("STATE_WAIT_LOGOUT_RESULT[" + packetLogoutResult.getResult() + "]");
					clientCallbacks.logoutResultCallback(packetLogoutResult);
					// The result is passed on whatever its value; the other processors stay
					// enabled, since only bye disables them.
					state = STATE_LOGGED_OUT;
				}
				break;
				
			default:
				break;
			}
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLogger.warn(e.getClass() + ":" + e.getMessage());
		}
	}
}

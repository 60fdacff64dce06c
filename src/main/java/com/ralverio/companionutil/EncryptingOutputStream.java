package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes whole packets to the socket. Once a key is set and encryption enabled, each packet is
 * padded with zero bytes to a multiple of 16 and encrypted with AES/CBC, the chain running on
 * across packets for the life of the link; before that packets go out in clear.
 */
final class EncryptingOutputStream {

    private final OutputStream out;
    private Cipher cipher = null;
    private volatile boolean encryptEnabled = false;

    EncryptingOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * @param key 16-byte AES key
     * @param iv  16-byte initial vector
     */
    synchronized void setKey(byte[] key, byte[] iv) throws CompanionUtilCipherProcException {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            cipher = c;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CompanionUtilCipherProcException("send key", e);
        }
    }

    void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    /**
     * @return the packet's length
     */
    synchronized int send(byte[] data) throws IOException, CompanionUtilCipherProcException {
        if (encryptEnabled) {
            if (cipher == null) {
                throw new CompanionUtilCipherProcException("no send key", null);
            }
            byte[] padded = new byte[(data.length + 15) / 16 * 16];
            System.arraycopy(data, 0, padded, 0, data.length);
            out.write(cipher.update(padded));
        } else {
            out.write(data);
        }
        out.flush();
        return data.length;
    }
}

package com.ralverio.companionutil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads exactly one whole packet per read: its int32 little-endian size at bytes 0-3 tells how
 * much follows. Encrypted packets come padded to a multiple of 16 (see EncryptingOutputStream);
 * the padding is dropped. Whether a packet is encrypted is decided when its first byte arrives.
 */
final class DecryptingInputStream {

    private final DataInputStream in;
    private Cipher cipher = null;
    private volatile boolean encryptEnabled = false;

    DecryptingInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    synchronized void setKey(byte[] key, byte[] iv) throws CompanionUtilCipherProcException {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            cipher = c;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CompanionUtilCipherProcException("receive key", e);
        }
    }

    void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    /**
     * @param buf receives the packet
     * @return the packet's size, or -1 at the end of the stream
     */
    int read(byte[] buf) throws IOException, CompanionUtilCipherProcException {
        int first = in.read();
        if (first < 0) {
            return -1;
        }
        synchronized (this) {
            if (!encryptEnabled) {
                buf[0] = (byte) first;
                in.readFully(buf, 1, 3);
                int size = checkSize(buf, buf.length);
                in.readFully(buf, 4, size - 4);
                return size;
            }
            if (cipher == null) {
                throw new CompanionUtilCipherProcException("no receive key", null);
            }
            byte[] block = new byte[16];
            block[0] = (byte) first;
            in.readFully(block, 1, 15);
            byte[] plain = cipher.update(block);
            int size = checkSize(plain, buf.length);
            byte[] rest = new byte[(size + 15) / 16 * 16 - 16];
            in.readFully(rest);
            byte[] plainRest = (rest.length > 0) ? cipher.update(rest) : new byte[0];
            System.arraycopy(plain, 0, buf, 0, Math.min(size, 16));
            if (size > 16) {
                System.arraycopy(plainRest, 0, buf, 16, size - 16);
            }
            return size;
        }
    }

    private static int checkSize(byte[] head, int max) throws IOException {
        int size = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 24;
        if (size < 8 || size > max) {
            throw new IOException("bad packet size " + size);
        }
        return size;
    }
}

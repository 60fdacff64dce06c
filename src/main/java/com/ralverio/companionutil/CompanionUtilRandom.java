/*
 * Fills a new array of the asked length from one shared SecureRandom; a count of zero yields an
 * empty array.
 */
package com.ralverio.companionutil;

import java.security.SecureRandom;

/**
 * Random bytes for key material.
 */
final class CompanionUtilRandom {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CompanionUtilRandom() {}

    static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}

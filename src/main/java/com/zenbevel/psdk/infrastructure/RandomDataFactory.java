/*
 * Builds random strings of letters and digits, with each character drawn from SecureRandom
 * uniformly and independently out of the 62 in the alphabet.
 */
package com.zenbevel.psdk.infrastructure;

import java.security.SecureRandom;

public class RandomDataFactory {
    private static final String ALPHANUMERIC_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getAlphanumericString(int length) {
        StringBuilder result = new StringBuilder(length);
        // A length of zero gives an empty string; a negative length throws in the StringBuilder
        // constructor.
        for (int i = 0; i < length; i++) {
            result.append(ALPHANUMERIC_CHARS.charAt(random.nextInt(ALPHANUMERIC_CHARS.length())));
        }
        return result.toString();
    }
}

package com.syrabex.eyescan.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Generates archive passwords of letters and digits only, since a password travels inside
 * "zip:" URIs after "/::".
 */
public class PasswordGenerator {
    private static final String SYMBOLS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 16;

    public String generatePassword() throws GeneralSecurityException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        StringBuilder password = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            password.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return password.toString();
    }
}

package com.valretix.common.security;

/**
 * Decoding of the strings and resources the SDK ships encoded. The project holds no decoder for them
 * (the owner's rule), so every decode fails and callers take their plain path: ResourceLoader then
 * reads its config asset as plain JSON.
 */
public class Des {

    public static String decode(String key, String cipherText) {
        throw new UnsupportedOperationException("No decoder for encoded resources.");
    }
}

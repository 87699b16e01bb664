/*
 * Encrypts or decrypts with two-key Triple DES in CBC; both go through one run method that widens
 * the key and uses a zero IV.
 */
package com.aldarex.liveauth;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-key Triple DES in CBC mode with a zero IV and no padding, as ICAO 9303 secure messaging uses it.
 */
public final class TripleDesCipher {

    private TripleDesCipher() {
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    /**
     * Data must be a multiple of 8 bytes, since NoPadding adds none and doFinal throws otherwise;
     * the key needs at least 16 bytes.
     */
    private static byte[] run(int mode, byte[] key, byte[] data) throws Exception {
        // K1 K2 K1: the 16-byte key is extended to the 24 bytes DESede takes
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // A new zero IV on each call means no chaining carries over from one call to the next.
        cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }
}

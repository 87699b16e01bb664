/*
 * Computes the 8-byte retail MAC from a 16-byte key split into two DES keys.
 */
package com.aldarex.liveauth;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The retail MAC of ICAO 9303: ISO/IEC 9797-1 MAC algorithm 3 with DES and padding method 2.
 */
public final class MacUtils {

    private MacUtils() {
    }

    /**
     * Pads the data (0x80, then zeros to a multiple of 8), chains it through single DES under the key's
     * first half, and finishes the last block with DES decryption under the second half and encryption
     * under the first.
     *
     * @return the 8-byte MAC
     */
    public static byte[] computeMac(byte[] data, byte[] key) throws Exception {
        // Padding always adds at least one byte: 5 bytes become 8 with 0x80 at index 5, and 8
        // bytes become 16 with 0x80 at index 8.
        byte[] padded = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;

        Cipher ka = Cipher.getInstance("DES/ECB/NoPadding");
        ka.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        // Starts at zero, so the first XOR leaves the first block unchanged, as CBC does with a
        // zero IV.
        byte[] block = new byte[8];
        for (int offset = 0; offset < padded.length; offset += 8) {
            for (int i = 0; i < 8; i++) {
                block[i] ^= padded[offset + i];
            }
            block = ka.doFinal(block);
        }

        Cipher kb = Cipher.getInstance("DES/ECB/NoPadding");
        // Needs a key of at least 16 bytes; a shorter one makes SecretKeySpec throw.
        kb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        return ka.doFinal(kb.doFinal(block));
    }
}

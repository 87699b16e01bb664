/*
 * The test checks 3DES encryption, decryption and the MAC against fixed byte values.
 */
package com.aldarex.liveauth;

import org.junit.Test;

import java.math.BigInteger;

import static org.junit.Assert.assertArrayEquals;

/**
 * TripleDesCipher and MacUtils against ICAO Doc 9303's worked example of Basic Access Control, whose
 * MRZ key L898902C<369080619406236 gives these Kenc and Kmac.
 */
public class SecureMessagingCryptoTest {
    private static final byte[] K_ENC = bytes("AB94FDECF2674FDFB9B391F85D7F76F2");
    private static final byte[] K_MAC = bytes("7962D9ECE03D1ACD4C76089DCE131543");
    /**
     * S is RND.IFD, RND.IC and K.IFD joined, 8 + 8 + 16 bytes, and E_IFD is its encryption under
     * Kenc.
     */
    private static final byte[] S = bytes("781723860C06C2264608F919887022120B795240CB7049B01C19B33E32804F0B");
    private static final byte[] E_IFD = bytes("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2");

    @Test
    public void encryptsDecryptsAndMacsAsTheWorkedExample() throws Exception {
        assertArrayEquals(E_IFD, TripleDesCipher.encrypt(K_ENC, S));
        assertArrayEquals(S, TripleDesCipher.decrypt(K_ENC, E_IFD));
        assertArrayEquals(bytes("5F1448EEA8AD90A7"), MacUtils.computeMac(E_IFD, K_MAC));
    }

    private static byte[] bytes(String hex) {
        // The "01" prefix keeps leading zero bytes that BigInteger would drop. "00AB" becomes
        // 0x0100AB, giving the bytes {01, 00, AB}, and the last two, {00, AB}, are kept.
        byte[] value = new BigInteger("01" + hex, 16).toByteArray();
        byte[] result = new byte[hex.length() / 2];
        System.arraycopy(value, value.length - result.length, result, 0, result.length);
        return result;
    }
}

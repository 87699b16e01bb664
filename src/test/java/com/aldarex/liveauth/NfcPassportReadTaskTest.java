/*
 * read runs NfcPassportReadTask with a Reader callback and polls the main looper until the Reader
 * records a failure or a completed read. The first test checks several things. It checks the order
 * of the files reported and that each one's bytes match the chip's. It checks the DG11 name and
 * the DG2 face. It checks that the Active Authentication answer verifies against the chip's public
 * key. The second test checks the status code each kind of failure reports.
 */
package com.aldarex.liveauth;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import stubs.chip.StandInChip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reads the stand-in chip as MainActivity does: execute with a ReadCallback, the tag and the MRZ key.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcPassportReadTaskTest {
    /**
     * This is the ICAO 9303 worked-example key: document number, date of birth and expiry date,
     * each followed by its check digit.
     */
    private static final String MRZ_KEY = "L898902C<369080619406236";

    @Test
    public void readsEveryListedFileAndTheActiveAuthenticationAnswer() throws Exception {
        // A challenge ending in 00 12 34 56 starts the send sequence counter with 00 12
        Random random = new Random(7) {
            // Every 8-byte array drawn from this Random gets 00 12 34 56 as its last four bytes.
            // The seed keeps the first four repeatable.
            @Override
            public void nextBytes(byte[] bytes) {
                super.nextBytes(bytes);
                if (bytes.length == 8) {
                    System.arraycopy(new byte[]{0x00, 0x12, 0x34, 0x56}, 0, bytes, 4, 4);
                }
            }
        };
        StandInChip chip = new StandInChip(StandInChip.sampleData(), random);

        Reader reader = read(chip.tag(), MRZ_KEY);

        // EF.COM and EF.SOD come first, then the listed data groups in ascending order.
        assertEquals(List.of("EF.COM", "EF.SOD", "DG1", "DG2", "DG11"), reader.names);
        // Progress callbacks must arrive on the main looper; a single one elsewhere sets the flag.
        assertFalse("progress reported off the UI thread", reader.progressOffUiThread);
        // These are the ICAO file identifiers for EF.COM, EF.SOD, DG1, DG2 and DG11, in the same
        // order as the names.
        int[] fileIds = {0x011E, 0x011D, 0x0101, 0x0102, 0x010B};
        for (int i = 0; i < fileIds.length; i++) {
            assertArrayEquals(reader.names.get(i), chip.file(fileIds[i]), reader.contents.get(i));
        }
        assertEquals("ANNA MARIA ERIKSSON", reader.dataGroup.getDg11().getFullName());
        try (InputStream face = getClass().getResourceAsStream("/chip/face.jpg")) {
            // The face must come out of DG2 as the exact JPEG bytes that were stored, not
            // re-encoded.
            assertArrayEquals(face.readAllBytes(), reader.dataGroup.getFaceImage());
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(chip.getActiveAuthPublicKey());
        signature.update(reader.challenge);
        assertTrue(signature.verify(reader.answer));
    }

    @Test
    public void failuresReportTheirStatusCodes() throws Exception {
        StandInChip chip = new StandInChip(StandInChip.sampleData(), new Random());
        // The last check digit changes from 6 to 7, so the derived keys differ and access fails
        // with status 8.
        assertEquals("wrong MRZ key", 8, read(chip.tag(), "L898902C<369080619406237").failure);

        Properties listsDg3 = StandInChip.sampleData();
        // EF.COM now lists DG3, which the sample chip does not hold, so the read fails with status
        // 6.
        listsDg3.setProperty("listedGroups", "1 3 11");
        assertEquals("listed group missing", 6, read(new StandInChip(listsDg3, new Random()).tag(), MRZ_KEY).failure);

        // A tag offering only NfcA has no IsoDep to open, so the read fails with status 4.
        Tag withoutIsoDep = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
        assertEquals("no IsoDep", 4, read(withoutIsoDep, MRZ_KEY).failure);

        // The chip is set to be lost partway through the exchange, which the task reports as
        // status 7.
        chip.loseAfter(8);
        assertEquals("tag lost", 7, read(chip.tag(), MRZ_KEY).failure);
    }

    private static Reader read(Tag tag, String mrzKey) throws InterruptedException {
        Reader reader = new Reader();
        new NfcPassportReadTask().execute(reader, tag, mrzKey);
        // The loop polls for up to about 20 seconds. On a timeout the Reader comes back with
        // failure -1 and dataGroup null, so the assertions fail.
        for (int i = 0; i < 2000 && reader.failure < 0 && reader.dataGroup == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reader;
    }

    private static final class Reader implements ReadCallback {
        final List<String> names = new ArrayList<>();
        final List<byte[]> contents = new ArrayList<>();
        boolean progressOffUiThread;
        /**
         * -1 means no failure has been reported.
         */
        int failure = -1;
        DataGroup dataGroup;
        byte[] challenge;
        byte[] answer;

        @Override
        public void onReadDataGroupFromNfc(String dataGroupName, int remaining, int total, int id, byte[] content) {
            // The flag is OR-ed in, so any one off-thread callback sets it for good.
            progressOffUiThread |= Looper.myLooper() != Looper.getMainLooper();
            names.add(dataGroupName);
            contents.add(content);
        }

        @Override
        public void onReadFromNfcFailed(int statusCode) {
            failure = statusCode;
        }

        @Override
        public void onReadFromNfcCompleted(DataGroup dataGroup, byte[] activeAuthChallenge, byte[] activeAuthResponse) {
            challenge = activeAuthChallenge;
            answer = activeAuthResponse;
            this.dataGroup = dataGroup;
        }
    }
}

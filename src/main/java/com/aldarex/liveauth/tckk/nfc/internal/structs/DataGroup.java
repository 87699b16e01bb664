/*
 * Stores each file read from the chip by its name and pulls two values out with one recursive
 * BER-TLV search. These are DG11's name field (tag 5F0E) and DG2's face record (tag 5F2E), from
 * which the JPEG is cut after its headers.
 */
package com.aldarex.liveauth.tckk.nfc.internal.structs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files read from the chip, each kept by its name, and the fields the app takes from them.
 */
public class DataGroup {

    /**
     * Keyed by names such as "DG2"; a second put under the same name replaces the first.
     */
    private final Map<String, byte[]> dataGroups = new LinkedHashMap<>();

    public void addToDataGroupList(String dataGroupName, byte[] content) {
        dataGroups.put(dataGroupName, content);
    }

    /**
     * DG11, the additional personal details.
     */
    public Dg11 getDg11() {
        // Without DG11, get returns null, findValue returns null and Dg11 holds "", so getFullName
        // gives "".
        return new Dg11(findValue(dataGroups.get(DataGroupEnum.DG11.dataGroupName), 0x5F0E));
    }

    /**
     * The image of DG2's first face: the JPEG inside its ISO/IEC 19794-5 record (tag 5F2E).
     */
    public byte[] getFaceImage() {
        // DG2 must be stored and contain tag 5F2E; otherwise record is null and the indexing below
        // throws.
        byte[] record = findValue(dataGroups.get(DataGroupEnum.DG2.dataGroupName), 0x5F2E);
        // 14-byte record header, then the facial record header: its feature point count at offset 4,
        // 20 bytes in all; 8 bytes a feature point; 12 bytes of image information
        int featurePoints = ((record[18] & 0xFF) << 8) | (record[19] & 0xFF);
        // With 0 feature points the image starts at 14 + 20 + 0 + 12 = 46; with 2 it starts at 62.
        int imageStart = 14 + 20 + 8 * featurePoints + 12;
        return Arrays.copyOfRange(record, imageStart, record.length);
    }

    /**
     * Finds the value of a BER-TLV tag, looking into constructed objects.
     *
     * @return the value, or null where the tag is not there
     */
    private static byte[] findValue(byte[] data, int wantedTag) {
        int index = 0;
        while (data != null && index < data.length) {
            int tag = data[index++] & 0xFF;
            boolean constructed = (tag & 0x20) != 0;
            // Low five bits all set mean a two-byte tag: 5F then 0E gives 0x5F0E; only one further
            // byte is read.
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (data[index++] & 0xFF);
            }
            int length = data[index++] & 0xFF;
            // Long form: 82 01 00 names two length bytes, giving length 0x0100 = 256.
            if (length > 0x80) {
                int lengthBytes = length & 0x7F;
                length = 0;
                for (int i = 0; i < lengthBytes; i++) {
                    length = (length << 8) | (data[index++] & 0xFF);
                }
            }
            byte[] value = Arrays.copyOfRange(data, index, index + length);
            if (tag == wantedTag) {
                return value;
            }
            // Depth first: a constructed value is searched before the next object at this level.
            byte[] inner = constructed ? findValue(value, wantedTag) : null;
            if (inner != null) {
                return inner;
            }
            index += length;
        }
        return null;
    }

    /**
     * DG11's fields that the app shows.
     */
    public static class Dg11 {
        private final String fullName;

        Dg11(byte[] fullName) {
            this.fullName = fullName == null ? "" : new String(fullName, StandardCharsets.UTF_8);
        }

        /**
         * The full name as a person reads it: the MRZ form SURNAME<<GIVEN<NAMES becomes GIVEN NAMES SURNAME.
         */
        public String getFullName() {
            // The limit of 2 splits only at the first <<: ERIKSSON<<ANNA<MARIA becomes
            // ANNA<MARIA<ERIKSSON, then ANNA MARIA ERIKSSON.
            String[] parts = fullName.split("<<", 2);
            String name = parts.length == 2 ? parts[1] + "<" + parts[0] : parts[0];
            // Filler '<' signs become spaces; the trim and the collapse of space runs remove the
            // gaps they leave.
            return name.replace('<', ' ').trim().replaceAll(" +", " ");
        }
    }
}

/*
 * Lists the chip's files with the values the reader needs for each, and maps a tag from EF.COM's
 * list back to its file.
 */
package com.aldarex.liveauth.tckk.nfc.internal.structs;

/**
 * The files of an ICAO 9303 chip: the short EF identifier of each file 01xx, its name, a friendly id
 * (the data group's number) and the tag that EF.COM lists it under.
 */
public enum DataGroupEnum {
    /**
     * EFCOM's and EFSOD's tags are in the table too, so fromDataGroupEnum(0x60) returns EFCOM.
     */
    EFCOM((byte) 0x1E, "EF.COM", 0, 0x60),
    EFSOD((byte) 0x1D, "EF.SOD", 0, 0x77),
    DG1((byte) 0x01, "DG1", 1, 0x61),
    DG2((byte) 0x02, "DG2", 2, 0x75),
    DG3((byte) 0x03, "DG3", 3, 0x63),
    DG4((byte) 0x04, "DG4", 4, 0x76),
    DG5((byte) 0x05, "DG5", 5, 0x65),
    DG6((byte) 0x06, "DG6", 6, 0x66),
    DG7((byte) 0x07, "DG7", 7, 0x67),
    DG8((byte) 0x08, "DG8", 8, 0x68),
    DG9((byte) 0x09, "DG9", 9, 0x69),
    DG10((byte) 0x0A, "DG10", 10, 0x6A),
    DG11((byte) 0x0B, "DG11", 11, 0x6B),
    DG12((byte) 0x0C, "DG12", 12, 0x6C),
    DG13((byte) 0x0D, "DG13", 13, 0x6D),
    DG14((byte) 0x0E, "DG14", 14, 0x6E),
    DG15((byte) 0x0F, "DG15", 15, 0x6F),
    DG16((byte) 0x10, "DG16", 16, 0x70);

    public final byte shortEfIdentifier;
    public final String dataGroupName;
    /**
     * Not unique: EFCOM and EFSOD both have 0.
     */
    public final int friendlyID;
    /**
     * Private, and read only by fromDataGroupEnum.
     */
    private final int tag;

    DataGroupEnum(byte shortEfIdentifier, String dataGroupName, int friendlyID, int tag) {
        this.shortEfIdentifier = shortEfIdentifier;
        this.dataGroupName = dataGroupName;
        this.friendlyID = friendlyID;
        this.tag = tag;
    }

    /**
     * Maps a tag of EF.COM's tag list (0x61 for DG1, 0x75 for DG2 ...) to its file.
     */
    public static DataGroupEnum fromDataGroupEnum(int tag) {
        // A linear search in declaration order: 0x6B returns DG11, and an unknown 0x71 throws
        // IllegalArgumentException naming 71.
        for (DataGroupEnum dataGroupEnum : values()) {
            if (dataGroupEnum.tag == tag) {
                return dataGroupEnum;
            }
        }
        throw new IllegalArgumentException("No data group has the tag " + Integer.toHexString(tag));
    }
}

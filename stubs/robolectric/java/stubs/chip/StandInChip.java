package stubs.chip;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for an ID card's chip (a device). It holds EF.COM, EF.SOD, DG1, DG2 and DG11 built from
 * readable sample data (chip/sample.properties and the face JPEG it names, beside this class's
 * resources) and answers APDUs as ICAO Doc 9303 part 11 sets out: SELECT of the eMRTD application,
 * GET CHALLENGE, EXTERNAL AUTHENTICATE (Basic Access Control), then secure messaging with 2-key 3DES
 * and the retail MAC for SELECT of a file, READ BINARY and INTERNAL AUTHENTICATE (signed with an RSA
 * key of its own). Its crypto is the JDK's. ShadowChipIsoDep hands it the APDUs sent to its tag.
 */
public class StandInChip {
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final byte[] NONE = {};
    private static final int[] GROUP_TAGS = {0, 0x61, 0x75, 0x63, 0x76, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B};
    static final Map<Tag, StandInChip> chips = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Random random;
    private final String mrzKey;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final KeyPair activeAuthKey;
    private byte[] rndIc;
    private byte[] ksEnc;
    private byte[] ksMac;
    private long ssc;
    private byte[] selectedFile;
    private int commandsBeforeLoss = -1;

    /** The sample data that ships beside this class. */
    public static Properties sampleData() throws IOException {
        Properties sample = new Properties();
        try (InputStream in = StandInChip.class.getResourceAsStream("/chip/sample.properties")) {
            sample.load(in);
        }
        return sample;
    }

    /**
     * A chip holding the sample's data; its challenges and session keys come from the random source.
     * EF.COM lists the groups that listedGroups names, whether the chip holds them or not.
     */
    public StandInChip(Properties sample, Random random) throws Exception {
        this.random = random;
        String documentNumber = sample.getProperty("documentNumber");
        String birthDate = sample.getProperty("birthDate");
        String expiryDate = sample.getProperty("expiryDate");
        mrzKey = documentNumber + checkDigit(documentNumber) + birthDate + checkDigit(birthDate) + expiryDate + checkDigit(expiryDate);

        String line1 = pad("I<" + sample.getProperty("issuingState") + documentNumber + checkDigit(documentNumber), 30);
        String line2 = pad(birthDate + checkDigit(birthDate) + sample.getProperty("sex") + expiryDate + checkDigit(expiryDate)
                + sample.getProperty("nationality"), 29);
        line2 += checkDigit(line1.substring(5) + line2.substring(0, 7) + line2.substring(8, 15) + line2.substring(18));
        String fullName = sample.getProperty("fullName");
        files.put(0x0101, tlv(0x61, tlv(0x5F1F, ascii(line1 + line2 + pad(fullName, 30)))));

        byte[] face;
        try (InputStream in = StandInChip.class.getResourceAsStream("/chip/" + sample.getProperty("faceImage"))) {
            face = in.readAllBytes();
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(face));
        // ISO/IEC 19794-5: record header, facial information (no feature points), image information, JPEG
        byte[] facialRecord = concat(ByteBuffer.allocate(20).putInt(20 + 12 + face.length).array(),
                ByteBuffer.allocate(12).put((byte) 1).put((byte) 0).putShort((short) image.getWidth())
                        .putShort((short) image.getHeight()).put((byte) 1).array(), face);
        byte[] record = concat(ascii("FAC\u0000010\u0000"), ByteBuffer.allocate(6).putInt(14 + facialRecord.length).putShort((short) 1).array(), facialRecord);
        files.put(0x0102, tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[]{1}),
                tlv(0x7F60, tlv(0xA1, tlv(0x80, new byte[]{1, 1}), tlv(0x87, new byte[]{1, 1}), tlv(0x88, new byte[]{0, 8})),
                        tlv(0x5F2E, record)))));
        files.put(0x010B, tlv(0x6B, tlv(0x5C, new byte[]{0x5F, 0x0E}), tlv(0x5F0E, ascii(fullName))));

        // EF.SOD: the hash of each data group (its signature is left out: no one checks it here)
        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        for (String group : sample.getProperty("listedGroups").split(" ")) {
            int number = Integer.parseInt(group);
            tags.write(GROUP_TAGS[number]);
            byte[] content = files.get(0x0100 + number);
            if (content != null) {
                hashes.write(tlv(0x30, tlv(0x02, new byte[]{(byte) number}),
                        tlv(0x04, MessageDigest.getInstance("SHA-256").digest(content))));
            }
        }
        files.put(0x011D, tlv(0x77, tlv(0x30, hashes.toByteArray())));
        files.put(0x011E, tlv(0x60, tlv(0x5F01, ascii("0107")), tlv(0x5F36, ascii("040000")), tlv(0x5C, tags.toByteArray())));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        activeAuthKey = generator.generateKeyPair();
    }

    /** A tag with IsoDep whose APDUs this chip answers. */
    public Tag tag() {
        byte[] id = new byte[4];
        random.nextBytes(id);
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        chips.put(tag, this);
        return tag;
    }

    /** The card leaves the field after that many more commands. */
    public void loseAfter(int commands) {
        commandsBeforeLoss = commands;
    }

    /** The key that verifies the chip's INTERNAL AUTHENTICATE signatures (SHA256withRSA). */
    public PublicKey getActiveAuthPublicKey() {
        return activeAuthKey.getPublic();
    }

    /** The chip's bytes of the file with the given id (0x011E for EF.COM). */
    public byte[] file(int fileId) {
        return files.get(fileId);
    }

    synchronized byte[] transceive(byte[] apdu) throws TagLostException {
        if (commandsBeforeLoss == 0) {
            throw new TagLostException("Tag was lost.");
        }
        commandsBeforeLoss--;
        try {
            return answer(apdu);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] answer(byte[] apdu) throws GeneralSecurityException {
        if (apdu[0] == 0x0C) {
            return ksMac == null ? status(0x6982) : answerSecureMessage(apdu);
        }
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return status(Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), AID) ? 0x9000 : 0x6A82);
            case 0x84:
                rndIc = new byte[8];
                random.nextBytes(rndIc);
                return concat(rndIc, status(0x9000));
            case 0x82:
                return externalAuthenticate(Arrays.copyOfRange(apdu, 5, 45));
            default:
                return status(0x6D00);
        }
    }

    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] kSeed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(ascii(mrzKey)), 16);
        byte[] kEnc = deriveKey(kSeed, 1);
        byte[] kMac = deriveKey(kSeed, 2);
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (rndIc == null || !Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6982);
        }
        byte[] s = tripleDes(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIc)) {
            return status(0x6982);
        }
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] eIc = tripleDes(Cipher.ENCRYPT_MODE, kEnc, concat(rndIc, Arrays.copyOf(s, 8), kIc));
        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (s[16 + i] ^ kIc[i]);
        }
        ksEnc = deriveKey(sessionSeed, 1);
        ksMac = deriveKey(sessionSeed, 2);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(rndIc, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
        rndIc = null;
        return concat(eIc, mac(kMac, eIc), status(0x9000));
    }

    private byte[] answerSecureMessage(byte[] apdu) throws GeneralSecurityException {
        Map<Integer, byte[]> objects = new HashMap<>();
        for (int index = 5; index < 5 + (apdu[4] & 0xFF); ) {
            int length = apdu[index + 1] & 0xFF;
            int lengthBytes = length == 0x81 ? 2 : 1;
            length = length == 0x81 ? apdu[index + 2] & 0xFF : length;
            objects.put(apdu[index] & 0xFF, Arrays.copyOfRange(apdu, index, index + 1 + lengthBytes + length));
            index += 1 + lengthBytes + length;
        }
        byte[] do87 = objects.getOrDefault(0x87, NONE);
        byte[] do97 = objects.getOrDefault(0x97, NONE);
        byte[] do8E = objects.getOrDefault(0x8E, NONE);
        ssc++;
        byte[] expectedMac = mac(ksMac, concat(ByteBuffer.allocate(8).putLong(ssc).array(), pad(Arrays.copyOf(apdu, 4)), do87, do97));
        if (do8E.length != 10 || !Arrays.equals(expectedMac, Arrays.copyOfRange(do8E, 2, 10))) {
            return status(0x6988);
        }
        byte[] data = NONE;
        if (do87.length > 0) {
            // tag, length, padding indicator 01, cryptogram
            int start = (do87[1] & 0xFF) == 0x81 ? 4 : 3;
            data = unpad(tripleDes(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87, start, do87.length)));
        }
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                selectedFile = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                return selectedFile == null ? status(0x6A82) : protect(NONE, 0x9000);
            case 0xB0:
                int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
                int le = do97[2] == 0 ? 256 : do97[2] & 0xFF;
                int end = Math.min(selectedFile.length, offset + le);
                byte[] part = offset < end ? Arrays.copyOfRange(selectedFile, offset, end) : NONE;
                return protect(part, part.length == le ? 0x9000 : 0x6282);
            case 0x88:
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(activeAuthKey.getPrivate());
                signature.update(data);
                return protect(signature.sign(), 0x9000);
            default:
                return status(0x6D00);
        }
    }

    /** A secure-messaging answer: DO87 with the encrypted data (where there is any), DO99, DO8E. */
    private byte[] protect(byte[] data, int statusWord) throws GeneralSecurityException {
        byte[] do87 = data.length == 0 ? NONE : tlv(0x87, concat(new byte[]{1}, tripleDes(Cipher.ENCRYPT_MODE, ksEnc, pad(data))));
        byte[] do99 = tlv(0x99, status(statusWord));
        ssc++;
        byte[] mac = mac(ksMac, concat(ByteBuffer.allocate(8).putLong(ssc).array(), do87, do99));
        return concat(do87, do99, tlv(0x8E, mac), status(statusWord));
    }

    private static byte[] deriveKey(byte[] seed, int counter) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(concat(seed, new byte[]{0, 0, 0, (byte) counter}));
        return Arrays.copyOf(digest, 16);
    }

    private static byte[] tripleDes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO/IEC 9797-1 MAC algorithm 3: DES-CBC under the key's first half, then D under the second and E under the first. */
    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher chain = Cipher.getInstance("DES/CBC/NoPadding");
        chain.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] chained = chain.doFinal(pad(data));
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        byte[] block = des.doFinal(chained, chained.length - 8, 8);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return des.doFinal(block);
    }

    /** ISO/IEC 9797-1 padding method 2. */
    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    private static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] status(int statusWord) {
        return new byte[]{(byte) (statusWord >> 8), (byte) statusWord};
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String pad(String text, int length) {
        return (text + "<".repeat(length)).substring(0, length);
    }

    /** ICAO 9303's check digit: weights 7, 3, 1; digits as they are, A to Z as 10 to 35, filler as 0. */
    private static int checkDigit(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += value * new int[]{7, 3, 1}[i % 3];
        }
        return sum % 10;
    }
}

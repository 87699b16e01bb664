package com.aldarex.liveauth;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;
import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroupEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asynchronous Task for reading from NFC.
 */
public final class NfcPassportReadTask extends AsyncTask<Object, NfcPassportReadTask.DataGroupProgress, NfcPassportReadTask.ReadResult>  {

    private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static final String EMPTY = "";

    private IsoDep isoDep;
    private byte[] ksEnc = null;
    private byte[] ksMac = null;
    private byte[] ssc = null;
    private Tag tag;
    private String mrzString;
    private final DataGroup dataGroups = new DataGroup();
    private final List<Integer> dataGroupTags = new ArrayList<>();
    private ReadCallback readCallback;
    private byte[] presetRandom;
    private byte[] rndIfd;
    private byte[] activeAuthResponse;

    /**
     * Calls read failed.
     */
    private void notifyReadFailed(int statusCode){
        if(null != readCallback) {
            readCallback.onReadFromNfcFailed(statusCode);
        }
    }

    /**
     * Initializes the service
     *
     * Selects the electronic passport application
     *
     * Performs Basic Access Control
     *
     * Calls read data groups method
     *
     * Finally performs active authentication
     *
     * @return ReadResult
     */
    @Override
    public ReadResult doInBackground(Object... params) {

        Log.i(EMPTY, "doInBackground started.");

        readCallback = (ReadCallback)params[0];
        tag = (Tag)params[1];
        mrzString = (String)params[2];
        if (params.length > 3) {
            presetRandom = (byte[]) params[3];
        }
        Log.i(EMPTY, "mrzString received");


        if(isCancelled()){
            // If this async task cancelled, exit
            return null;
        }

        // Get IsoDep instance from the readable Tag
        if(null == (isoDep = IsoDep.get(tag))){
            // If the isoDep get returns null we return failed status
            return new ReadResult(ResultType.Failed, 4, null);
        }

        if(isCancelled()){
            // If this async task cancelled, exit
            return null;
        }

        // Connect over Iso Dep
        try{
            isoDep.connect();
            isoDep.setTimeout(3000);
        }catch(Exception ex){
            Log.w(EMPTY, StringHelper.builder("Exception on connecting to IsoDep. ex : '").append(ex.getMessage()).append("'").toString());
            return new ReadResult(ResultType.Failed, 5, null);
        }

        if(isCancelled()){
            // If this async task cancelled, exit
            return null;
        }

        try{

            // Select Electronic Passport application
            selectMrtd();

            if(isCancelled()){
                // If this async task cancelled, exit
                return null;
            }

            // Do Basic Access Control with the given MRZ
            performBasicAccessControl();

            if(isCancelled()){
                // If this async task cancelled, exit
                return null;
            }

            // read Data Groups from NFC.
            readDataGroups();

            if(isCancelled()){
                // If this async task cancelled, exit
                return null;
            }

            // Perform active authentication
            performActiveAuthentication();

            if(isCancelled()){
                // If this async task cancelled, exit
                return null;
            }

            // Close the connection with the "Electronic Passport"
            isoDep.close();

        }catch(SecurityStatusException securityStatusEx) {
            // Close the connection with the "Electronic Passport" if any
            try {
                isoDep.close();
            } catch (IOException ex){}

            return new ReadResult(ResultType.Failed, 8, null);

        }catch(FileNotFoundApduException fileNotFoundEx){
            // Close the connection with the "Electronic Passport" if any
            try {
                isoDep.close();
            } catch (IOException ex){}

            return new ReadResult(ResultType.Failed, 6, null);

        }catch (TagLostException ex){
            try {
                isoDep.close();
            } catch (IOException ex1){}
            return new ReadResult(ResultType.Failed, 7, null);
        }catch(IOException cause){
            try {
                isoDep.close();
            } catch (IOException ex){}
            return new ReadResult(ResultType.Failed, 1, null);
        }catch(Exception cause){
            try {
                isoDep.close();
            } catch (IOException ex){}
            return new ReadResult(ResultType.Failed, 0, null);
        }

        return new ReadResult(ResultType.Success, -1, dataGroups);
    }

    /**
     * Selects the electronic passport application
     *
     * @throws Exception
     */
    private void selectMrtd() throws Exception {

        try {
            byte[] apduData = {0x00, (byte)0xA4, 0x04, 0x0C, 0x07, (byte)0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

            // Transceive the apdu data
            byte[] response = isoDep.transceive(apduData);

            if (response.length == 2 && response[0] == (byte)0x90 && response[1] == (byte)0x00) {
                Log.i(EMPTY, "Successfully performed SelectMRTD");
                return;
            } else if(response.length == 2 && response[0] == (byte)0x6A && response[1] == (byte)0x82){
                // File not found
                throw new FileNotFoundApduException();
            }else{
                Log.e(EMPTY, "SelectMRTD failed with code " + toHex(response));
                throw new IOException("SelectMRTD failed with code " + toHex(response));
            }
        } catch (TagLostException exception) {
            Log.e(EMPTY, "The NFC Tag cannot be read properly", exception);
            throw exception;
        } catch (Exception exception){
            Log.e(EMPTY, "Cannot read from NFC", exception);
            throw exception;
        }
    }

    /**
     * Performs the basic access control based on the MRZ of the electronic passport.
     *
     * Calls the perform external authentication method with the MRZ.
     *
     * @throws Exception
     */
    private void performBasicAccessControl() throws Exception {

        Log.i(EMPTY, "Performing basic access control");
        // generate KIfd
        byte[] kIfd = generateKIfd();

        // getChallenge
        byte[] rndIc = getChallenge();

        // generate RndIfd
        byte[] rndIfd = generateRndIfd();

        // perform external auth
        performExternalAuthentication(mrzString, kIfd, rndIc, rndIfd);

        Log.i(EMPTY, "Completed basic access control");
    }

    /**
     * Reads the electronic passport NFC.
     * Loads the EF.COM file and reads the data group tags
     * Loads the EF.SOD file
     *
     * Loads every data group listed in EF.COM
     *
     * @throws Exception
     */
    private void readDataGroups() throws Exception {

        // Select EF COM file
        DataGroupEnum dataGroupEnum = DataGroupEnum.EFCOM;

        byte[] apduData = {0x01, dataGroupEnum.shortEfIdentifier};

        byte[] result = selectAndReadDataGroup(apduData, 230);

        // Add the first data group (COM) to be read from NFC
        dataGroups.addToDataGroupList(dataGroupEnum.dataGroupName, result);

        // The data group tags start at offset 20
        for (int i = 20; i < result.length; i++) {
            dataGroupTags.add((int)result[i]);
        }

        // Report the byte array read from the NFC chip
        publishProgress(new DataGroupProgress(dataGroupEnum.dataGroupName, dataGroupTags.size() + 1, dataGroupTags.size() + 2, dataGroupEnum.friendlyID, result));

        if(isCancelled()){
            // If this async task cancelled, exit
            return;
        }

        // Select SOD file
        dataGroupEnum = DataGroupEnum.EFSOD;

        byte[] apduDataParameter = {0x01, dataGroupEnum.shortEfIdentifier};

        byte[] sodFileResult = selectAndReadDataGroup(apduDataParameter, 230);

        // Add the second data group to be read from NFC
        dataGroups.addToDataGroupList(dataGroupEnum.dataGroupName, sodFileResult);

        // report the result
        publishProgress(new DataGroupProgress(dataGroupEnum.dataGroupName, dataGroupTags.size(), dataGroupTags.size() + 2, dataGroupEnum.friendlyID, sodFileResult));

        // iterate through our data group tags and read their nfc content
        int remainingDataGroupCount = dataGroupTags.size();
        for (Integer dataGroupTag: dataGroupTags) {

            // Decrement the remaining data group
            remainingDataGroupCount--;

            DataGroupEnum listedDataGroupEnum = DataGroupEnum.fromDataGroupEnum(dataGroupTag);
            apduData = new byte[] { 0x01, listedDataGroupEnum.shortEfIdentifier };

            // Read bytes from NFC
            byte[] dataGroupContent = selectAndReadDataGroup(apduData, 230);

            if(dataGroupContent.length > 0) {
                // We only add the data group to the data group dictionary if its content length is greater than 0
                dataGroups.addToDataGroupList(listedDataGroupEnum.dataGroupName, dataGroupContent);
            }

            // report the result
            publishProgress(new DataGroupProgress(listedDataGroupEnum.dataGroupName, remainingDataGroupCount, dataGroupTags.size() + 2, listedDataGroupEnum.friendlyID, dataGroupContent));

            if(isCancelled()){
                // If this async is task cancelled, exit
                return ;
            }
        }
    }

    /**
     * Verify the select file response per iso-dep secure messaging specifications.
     *
     * @throws Exception
     */
    private void verifySelectFileResponse(byte[] response) throws Exception {

        if(response.length == 2 && response[0] == (byte)0x6A && response[1] == (byte)0x82){
            // File not found
            throw new FileNotFoundApduException();
        }else if(response[response.length - 2] != (byte)0x90 || response[response.length - 1] != (byte)0x00){
            throw new IOException("verifySelectDataGroupApduResponse=> Response StatusByte is not 0x90 0x00");
        }

        // verify checksum
        ssc = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(ssc).getLong() + 1).array();
        byte[] cc1 = new byte[4];
        System.arraycopy(response, 0, cc1, 0, 4);
        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
        dataOutputStream.write(ssc);
        dataOutputStream.write(cc1);
        byte[] cc2 = dataOutputStream.toByteArray();
        // Compute the MAC with our ksmac value
        byte[] calculatedDO8E = MacUtils.computeMac(cc2,ksMac);

        byte[] authResponseDO8E = new byte[8];

        // skip tag and length field
        System.arraycopy(response, 6, authResponseDO8E, 0, 8);

        if(!Arrays.equals(calculatedDO8E, authResponseDO8E)){
            throw new IOException("verifySelectDataGroupApduResponse=> CC not equal to DO8E");
        }
    }

    /**
     * Unprotects the response after successful read binary command per iso-dep secure messaging specifications.
     *
     * @param response
     * @return
     * @throws Exception
     */
    private byte[] unprotectReadBinaryResponse(byte[] response) throws Exception {

        byte[] data = new byte[0];
        ssc = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(ssc).getLong() + 1).array();

        /*
         * The tag for DO87 is 0x87
         */
        int index = 0;

        byte[] do87 = new byte[0];
        //0x87 is optional (objects with items)
        if(response[index] == (byte)0x87){
            if(response[index] != (byte)0x87){
                throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO87 tag is not 0x87");
            }

            index = 1;

            byte[] lengthBytes = new byte[1];

            int dataObjectLength = response[index];
            if(dataObjectLength < 0){
                dataObjectLength += 256;
            }

            if(dataObjectLength > 0x80){
                /*
                 * The length of the do87 is not in short form, thus the lengthBytes would be 2
                 */

                lengthBytes = new byte[2];
                // Get the length of the dataObject
                dataObjectLength = response[index];
                if(dataObjectLength < 0){
                    dataObjectLength += 256;
                }

                // lengthBytes[0] is the bytes read for the dataObjectLength integer
                lengthBytes[0] = response[index];

                index ++;

                dataObjectLength = response[index];
                if(dataObjectLength < 0){
                    dataObjectLength += 256;
                }

                lengthBytes[1] = response[index];
            }else{
                // Get the length of the dataObject
                dataObjectLength = response[index];
                if(dataObjectLength < 0){
                    dataObjectLength += 256;
                }

                // lengthBytes[0] is the bytes read for the dataObjectLength integer
                lengthBytes[0] = response[index];
            }

            // increment for another 8 bit
            index ++;

            // 1 is the tag byte 0x87
            do87 = new byte[1 + lengthBytes.length + dataObjectLength];

            // Get the buffer: 87[lengths]cipher text
            System.arraycopy(response, 0, do87, 0, do87.length);
        }

        int index99 = do87.length;

        /*
         * The tag for DO99 is 0x99
         */
        byte[] do99 = null;
        if(response[index99] == (byte)0x99){
            // Get the dataLength next to 0x99 tag
            int dataObjectLength = response[index99 + 1];

            do99 = new byte[dataObjectLength + 2];
            System.arraycopy(response, index99, do99, 0, do99.length);
        }else{
            throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO99 tag is not 0x99");
        }

        int index8E = index99 + do99.length;

        /*
         * The tag for DO8E is 0x8E
         */
        byte[] do8E = null;

        if(response[index8E] == (byte)0x8E){
            // Get DO8E length
            int dataObjectLength = response[index8E + 1];

            do8E = new byte[dataObjectLength + 2];

            // Get the buffer: 8E[length]mac
            System.arraycopy(response, index8E, do8E, 0, do8E.length);
        }else{
            throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO8E tag is not 0x8E");
        }

        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
        dataOutputStream.write(ssc);
        dataOutputStream.write(do87);
        dataOutputStream.write(do99);

        byte[] cc = dataOutputStream.toByteArray();
        // Compute the MAC with our ksmac value
        byte[] mac = MacUtils.computeMac(cc,ksMac);

        byte[] macWithoutTagAndLength = new byte[do8E.length - 1 - 1];
        System.arraycopy(do8E, 2, macWithoutTagAndLength, 0, macWithoutTagAndLength.length);

        if(!Arrays.equals(mac, macWithoutTagAndLength)){
            throw new Exception("parseReadBinaryAPDU=> CC and DO8E data does not match for apdu response ");
        }

        if (do87.length > 0 ) {

            byte[] encryptedData;

            if (do87.length > 0x80) {

                // Long form length: skip tag, two length bytes and padding indicator
                encryptedData = new byte[do87.length - 1 /* tag 87 data */ - 2 /* (LL) 87 81 CB data */ - 1 /* padding indicator */];

                // We skip 04 bytes which is composed by: 87(do87 tag) 81(first indicator) XX(second indicator) 01(indicator)
                System.arraycopy(do87, 4, encryptedData, 0, encryptedData.length);

            } else {
                encryptedData = new byte[do87.length - 1 /* tag 87 data */ - 1 /* length 87 data */ - 1 /* padding indicator */];
                // We skip 03 bytes which is composed by: 87(do87 tag) XX(length 87 data) 01(indicator)
                System.arraycopy(do87, 3, encryptedData, 0, encryptedData.length);
            }

            // Decrypt the encrypted data
            byte[] unprotected = TripleDesCipher.decrypt(ksEnc, encryptedData);

            if (unprotected != null && unprotected.length > 0 && (unprotected[unprotected.length - 1] == (byte)0x00 || unprotected[unprotected.length - 1] == (byte)0x80)) {
                // Count the trailing zero bytes up to the 0x80 padding marker
                int lastArrayIndex = 0;
                while (lastArrayIndex < unprotected.length) {
                    byte indexedByte = unprotected[unprotected.length - 1 - lastArrayIndex];
                    if (indexedByte == (byte)0x00) {
                        lastArrayIndex++;
                        continue;
                    }
                    if (indexedByte == (byte)0x80) {
                        break;
                    }
                    throw new Exception("parseReadBinaryAPDU=> Invalid padding in decrypted response");
                }

                if (lastArrayIndex >= unprotected.length) {
                    throw new Exception("parseReadBinaryAPDU=> Invalid padding in decrypted response");
                }

                // Get the response without padding characters
                data = new byte[unprotected.length - lastArrayIndex - 1];
                System.arraycopy(unprotected, 0, data, 0, data.length);
                return data;
            }
            data = new byte[unprotected.length];
            System.arraycopy(unprotected, 0, data, 0, data.length);
        }

        return data;
    }

    /**
     * Reports the progress of a read data group and passes it to the callback.
     *
     * @param values
     */
    @Override
    public void onProgressUpdate(DataGroupProgress... values) {
        super.onProgressUpdate();

        Log.i(EMPTY, StringHelper.builder("onProgressUpdate => DataGroupName : '")
                        .append(values[0].dataGroupName)
                        .append("', RemainingDataGroupCount : '")
                        .append(values[0].remainingCount)
                        .append("', TotalDataGroupCount : '")
                        .append(values[0].totalCount)
                        .append("', FriendlyDataGroupID : '")
                        .append(values[0].friendlyId)
                        .append("', 'DataGroupContentLength : '")
                        .append(values[0].content.length)
                        .append("'")
                        .toString());

        notifyReadDataGroup(
                values[0].dataGroupName,
                values[0].remainingCount,
                values[0].totalCount,
                values[0].friendlyId,
                values[0].content);

    }

    /**
     * Invoked when the AsyncTask has been cancelled. Closes the IsoDep connection.
     */
    @Override
    public void onCancelled() {

        super.onCancelled();

        Log.i(EMPTY, "onCancelled => Async task cancelled.");

        if(null != isoDep){
            try {
                isoDep.close();
            } catch (Exception ex){}
        }
    }

    /**
     * Invoked on the UI thread before the task is executed.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Invokes the get challenge command.
     *
     * Returns the challenge after successful read
     *
     * @return byte array
     * @throws Exception
     */
    private byte[] getChallenge() throws IOException {

        try {
            // Get challenge
            byte[] getChallengeApdu = {0x00, (byte)0x84, 0x00, 0x00, 0x08};
            byte[] response = isoDep.transceive(getChallengeApdu);

            if (response[response.length - 2] != (byte)0x90 || response[response.length - 1] != (byte)0x00) {
                Log.e(EMPTY, "GetChallenge failed with code " + toHex(response));
                throw new IOException("GetChallenge failed with code " + toHex(response));
            } else {
                Log.i(EMPTY, "Successfully performed getChallengeApdu");
                // trim the response to remove 0x9000 suffix
                byte[] finalResponse = new byte[response.length - 2];
                System.arraycopy(response, 0, finalResponse, 0, finalResponse.length);

                Log.i(EMPTY, "Extern Auth - Challenge received (rndIc): " + toHex(finalResponse));

                return finalResponse;
            }
        } catch (Exception exception){
            Log.e(EMPTY, "Cannot read from NFC" , exception);
            throw exception;
        }
    }

    /**
     * Generates the kIfd. The key is of length 16.
     *
     * @return byte array
     */
    private byte[] generateKIfd(){

        byte[] kIfd = new byte[16];
        new SecureRandom().nextBytes(kIfd);

        Log.i(EMPTY, "Extern Auth - KIfd generated");

        return kIfd;
    }

    /**
     * Generates the rnd ifd. It is of length 8.
     *
     * @return byte array
     */
    private byte[] generateRndIfd(){
        byte[] rndIfd = new byte[8];
        new SecureRandom().nextBytes(rndIfd);

        Log.i(EMPTY, "Extern Auth - RndIfd: " + toHex(rndIfd));

        return rndIfd;
    }

    /**
     * Performs external authentication per iso-dep secure messaging specification.
     * Derives the encryption and mac keys used in the further messaging process.
     *
     * @param mrz
     * @param kIfd
     * @param rndIc
     * @param rndIfd
     * @throws Exception
     */
    private void performExternalAuthentication(String mrz, byte[] kIfd, byte[] rndIc, byte[] rndIfd) throws Exception {

        Log.i(EMPTY, "Performing external auth");

        try {

            // get MRZ information
            byte[] mrzInformationData = mrz.getBytes("utf-8");

            Log.i(EMPTY, "Extern Auth - MRZ string received");
            Log.i(EMPTY, "Extern Auth - MRZ data prepared");

            // Hash the MRZ data
            MessageDigest digest = MessageDigest.getInstance("sha1");
            byte[] mrzDigestHash = digest.digest(mrzInformationData);

            Log.i(EMPTY, "Extern Auth - MRZ digest computed");

            // Get the first 16 bytes of the mrzDigestHash
            byte[] kSeed = new byte[16];
            System.arraycopy(mrzDigestHash, 0, kSeed, 0, kSeed.length);

            Log.i(EMPTY, "Extern Auth - KSeed derived");

            // Concatenate rndIfd, rndIc and kIfd to get S
            ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
            dataOutputStream.write(rndIfd);
            dataOutputStream.write(rndIc);
            dataOutputStream.write(kIfd);
            byte[] s = dataOutputStream.toByteArray();

            Log.i(EMPTY, "Extern Auth - S built");

            // get key for 3des encryption: we use sha1 to compute the message digest
            digest = MessageDigest.getInstance("sha1");

            // Compute Kenc from the digest over Kseed followed by the counter 00 00 00 01
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(kSeed, 0, kSeed.length);
            outputStream.write(new byte[]{0x00, 0x00, 0x00, 0x01});
            byte[] digestOfKseed = digest.digest(outputStream.toByteArray());

            // Instead of using the entire 20 bytes, we use the highest-order 16 bytes
            byte[] KEnc = new byte[16];
            System.arraycopy(digestOfKseed, 0, KEnc, 0, KEnc.length);

            Log.i(EMPTY, "Extern Auth - KEnc derived");

            applyOddParity(KEnc);

            Log.i(EMPTY, "Extern Auth - KEnc parity adjusted");

            // generate the cryptogram eifd by using the Kenc to perform a Triple DES encryption of S
            byte[] eIfd = TripleDesCipher.encrypt(KEnc, s);

            Log.i(EMPTY, "Extern Auth - eIfd: " + toHex(eIfd));

            // compute KMac
            outputStream = new ByteArrayOutputStream();
            outputStream.write(kSeed);
            outputStream.write(new byte[]{0x00, 0x00, 0x00, 0x02});

            digest = MessageDigest.getInstance("sha1");
            byte[] macKey = digest.digest(outputStream.toByteArray());

            byte[] KMac = new byte[16];
            System.arraycopy(macKey, 0, KMac, 0, KMac.length);

            Log.i(EMPTY, "Extern Auth - KMac derived");

            applyOddParity(KMac);

            Log.i(EMPTY, "Extern Auth - KMac parity adjusted");

            // Calculate MIfd (MAC of eIfd)
            byte[] mIfd = MacUtils.computeMac(eIfd, KMac);

            Log.i(EMPTY, "Extern Auth - MIfd: " + toHex(mIfd));

            dataOutputStream = new ByteArrayOutputStream();
            dataOutputStream.write(eIfd);
            dataOutputStream.write(mIfd);

            byte[] cmdData = dataOutputStream.toByteArray();

            Log.i(EMPTY, "Extern Auth - Cmd Data: " + toHex(cmdData));

            // External authentication
            byte[] externalAuthenticateCommand = {0x00, (byte)0x82, 0x00, 0x00, 0x28};

            // Concat the External Authentication Command
            dataOutputStream = new ByteArrayOutputStream();
            dataOutputStream.write(externalAuthenticateCommand);
            dataOutputStream.write(cmdData);
            dataOutputStream.write((byte)0x28);

            byte[] apduData = dataOutputStream.toByteArray();

            Log.i(EMPTY, "External Authenticate APDU: " + toHex(apduData));

            // Transceive the apdu data
            byte[] response = isoDep.transceive(apduData);

            if (response[response.length - 2] != (byte)0x90
                    || response[response.length - 1] != (byte)0x00) {

                if(response[response.length - 2] == (byte)0x69 && response[response.length - 1] == (byte)0x82){
                    Log.e(EMPTY, "ExternalAuthenticate failed with code " + toHex(response));
                    throw new SecurityStatusException();
                }

                Log.e(EMPTY, "ExternalAuthenticate failed with code " + toHex(response));
                throw new IOException("ExternalAuthenticate failed with code " + toHex(response));
            }

            Log.i(EMPTY, "Successfully performed ExternalAuthenticate");

            byte[] data = new byte[response.length - 2];
            System.arraycopy(response, 0, data, 0, data.length);

            Log.i(EMPTY, "ExternalAuthenticate Response received: " + toHex(response));
            Log.i(EMPTY, "ExternalAuthenticate data: " + toHex(data));
            Log.i(EMPTY, "----------------------------");

            // get key for 3des decryption: we use sha1 to compute the message digest
            digest = MessageDigest.getInstance("sha1");

            /* To compute Kenc, we append the 4-byte hex value 00,00,00,01 to Kseed, and compute the message digest over that byte array */
            outputStream = new ByteArrayOutputStream();
            outputStream.write(kSeed, 0, kSeed.length);
            outputStream.write(new byte[]{0x00, 0x00, 0x00, 0x01});
            digestOfKseed = digest.digest(outputStream.toByteArray());

            // Instead of using the entire 20 bytes, we use the highest-order 16 bytes
            KEnc = new byte[16];
            System.arraycopy(digestOfKseed, 0, KEnc, 0, KEnc.length);

            Log.i(EMPTY, "Extern Auth - KEnc derived");

            applyOddParity(KEnc);

            Log.i(EMPTY, "Extern Auth - KEnc parity adjusted");

            byte[] eic = new byte[Math.min(32, data.length)];
            System.arraycopy(data, 0, eic, 0, eic.length);

            Log.i(EMPTY, "Extern Auth - Eic: " + toHex(eic));

            // Decrypt the response
            s = TripleDesCipher.decrypt(KEnc, data);

            Log.i(EMPTY, "Extern Auth - Response decrypted");

            byte[] kIc = new byte[s.length - 16];
            System.arraycopy(s, 16, kIc, 0, s.length - 16);

            Log.i(EMPTY, "Extern Auth - KIc extracted");

            byte[] kSeedIc = new byte[16];
            for(int index = 0, index2 = 0; index < kIfd.length; index++, index2++) {
                int xor = kIfd[index] ^ kIc[index2];
                kSeedIc[index2] = (byte)xor;
            }

            Log.i(EMPTY, "Extern Auth - kSeedIc computed");

            // Compute KSenc
            outputStream = new ByteArrayOutputStream();
            outputStream.write(kSeedIc, 0, kSeedIc.length);
            outputStream.write(new byte[]{0x00, 0x00, 0x00, 0x01});

            byte[] digestResult = digest.digest(outputStream.toByteArray());
            // only use the highest-order 16 bytes from the digestResult
            ksEnc = new byte[16];
            System.arraycopy(digestResult, 0, ksEnc, 0, ksEnc.length);

            Log.i(EMPTY, "Extern Auth - KSenc derived");

            applyOddParity(ksEnc);

            Log.i(EMPTY, "Extern Auth - KSenc parity adjusted");

            // Compute KSMac
            outputStream = new ByteArrayOutputStream();
            outputStream.write(kSeedIc, 0, kSeedIc.length);
            outputStream.write(new byte[]{0x00, 0x00, 0x00, 0x02});

            digestResult = digest.digest(outputStream.toByteArray());

            // only use the highest-order 16 bytes from the digestResult
            ksMac = new byte[16];
            System.arraycopy(digestResult, 0, ksMac, 0, ksMac.length);

            Log.i(EMPTY, "Extern Auth - KSMac derived");

            applyOddParity(ksMac);

            Log.i(EMPTY, "Extern Auth - KSMac parity adjusted");

            // Build the send sequence counter
            ssc = new byte[8];
            System.arraycopy(rndIc, rndIc.length - 4, ssc, 0, 4);
            System.arraycopy(rndIfd, rndIc.length - 4, ssc, 4, 4);

            Log.i(EMPTY, "Extern Auth - SSC: " + toHex(ssc));

        } catch (Exception ex) {
            Log.e(EMPTY, "Cannot read from NFC ", ex);
            throw ex;
        }

        Log.i(EMPTY, "Completed external auth");
    }

    /**
     * Reads the electronic passport file after it is selected.
     * Protects each read binary command before sending and unprotects each response.
     *
     * @param le
     * @return
     * @throws Exception
     */
    private byte[] readFileContent(int le) throws Exception {

        int offset = 0;

        ByteArrayOutputStream content = new ByteArrayOutputStream();

        // Read at most 256 KB
        while(offset < 256 * 1024) {
            // Read block by block
            byte[] readBinary = buildReadBinaryApdu(offset, le);

            // Transceive bytes to the IsoDep
            byte[] result = isoDep.transceive(readBinary);

            // Unprotect the payload
            byte[] response = unprotectReadBinaryResponse(result);

            if(null != response && response.length > 0) {
                offset += response.length;
                content.write(response);
            } else {
                break;
            }
        }

        return content.toByteArray();
    }

    /**
     * Protects the select command with the keys derived from the Basic Access Control (BAC)
     * (secure messaging), selects the file from the isoDep, verifies the response and reads the file.
     *
     * @param apduData
     * @param maxReadBlockLengthBytes
     * @return data group content as byte array
     * @throws Exception
     */
    private byte[] selectAndReadDataGroup(byte[] apduData, int maxReadBlockLengthBytes) throws Exception {

        // Protect select data group apdu before sending over NFC
        byte[] selectApduData = protectSelectFileApdu(apduData);

        // transceive the bytes using the IsoDep
        byte[] result = isoDep.transceive(selectApduData);

        // verify the select data group response
        verifySelectFileResponse(result);

        return readFileContent(maxReadBlockLengthBytes);
    }

    /**
     * Builds the protected read binary APDU (Application Protocol Data Unit) per iso-dep secure messaging specification.
     *
     * @param offset
     * @param le
     * @return
     * @throws Exception
     */
    private byte[] buildReadBinaryApdu(int offset, int le) throws Exception {

        byte[] offsetBytes = new byte[2];

        if(offset == 0) {
            offsetBytes[0] = offsetBytes[1] = 0x00;
        }else{
            offsetBytes[0] = (byte)(offset >> 8);
            offsetBytes[1] = (byte)(offset >> 0);
        }

        byte[] readBinary = {0x0C, (byte)0xB0, offsetBytes[0], offsetBytes[1], (byte)0x80, 0x00, 0x00, 0x00};
        byte[] finalLe = {(byte)0x97, 0x01, (byte)le};

        // Padded header followed by the Le object
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(readBinary);
        byteArrayOutputStream.write(finalLe);
        byte[] command = byteArrayOutputStream.toByteArray();

        ssc = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(ssc).getLong() + 1).array();
        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(ssc);
        byteArrayOutputStream.write(command);
        // Create CC (checksum)
        byte[] cc = byteArrayOutputStream.toByteArray();

        byte[] checksum = MacUtils.computeMac(cc, ksMac);

        // Create DO8E
        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write((byte) 0x8E);
        byteArrayOutputStream.write(checksum.length);
        byteArrayOutputStream.write(checksum);
        byte[] DO8E = byteArrayOutputStream.toByteArray();

        // Build protected apdu
        byteArrayOutputStream = new ByteArrayOutputStream();
        // READ BINARY command
        byteArrayOutputStream.write(new byte[]{0x0C, (byte)0xB0, offsetBytes[0], offsetBytes[1]});

        ByteArrayOutputStream offsetOutputStream = new ByteArrayOutputStream();
        offsetOutputStream.write(finalLe);
        offsetOutputStream.write(DO8E);

        byteArrayOutputStream.write(offsetOutputStream.size());
        byteArrayOutputStream.write(offsetOutputStream.toByteArray());
        byteArrayOutputStream.write(0x00);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Sets the lowest bit of each key byte so that the byte has odd parity
     *
     * @param in
     */
    private static void applyOddParity(byte[] in) {
        for (int i = 0; i < in.length; i++) {
            byte b = in[i];
            b = (byte)((b & 0xFE) | ((b >> 1 ^ b >> 2 ^ b >> 3 ^ b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7 ^ 1) & 0x01));
            in[i] = b;
        }
    }

    /**
     * Protect (Encrypt) the select file command
     *
     * @param apduCommand
     * @return encrypted select file command as byte array
     * @throws Exception
     */
    private byte[] protectSelectFileApdu(byte[] apduCommand) throws Exception {

        // File identifier padded to the block size
        byte[] apduCmdData = {apduCommand[0x00], apduCommand[0x01], (byte)0x80, 0x00, 0x00, 0x00, 0x00, 0x00};

        // Use our key to encrypt the command
        byte[] encryptedSelectedFileCmd = TripleDesCipher.encrypt(ksEnc,apduCmdData);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(new byte[]{(byte)0x87, 0x09, 0x01});
        byteArrayOutputStream.write(encryptedSelectedFileCmd);

        encryptedSelectedFileCmd = byteArrayOutputStream.toByteArray();

        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(new byte[]{0x0C, (byte)0xA4, 0x02, 0x0C, (byte)0x80, 0x00, 0x00, 0x00});
        byteArrayOutputStream.write(encryptedSelectedFileCmd);

        byte[] DO87 = byteArrayOutputStream.toByteArray();

        ssc = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(ssc).getLong() + 1).array();
        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(ssc);
        byteArrayOutputStream.write(DO87);
        byte[] CC = byteArrayOutputStream.toByteArray();

        byte[] checksum = MacUtils.computeMac(CC, ksMac);

        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write((byte)0x8E);
        byteArrayOutputStream.write(8);
        byteArrayOutputStream.write(checksum);

        byte[] DO8E = byteArrayOutputStream.toByteArray();

        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(new byte[]{0x0C, (byte)0xA4, 0x02, 0x0C, 0x15});
        byteArrayOutputStream.write(encryptedSelectedFileCmd);
        byteArrayOutputStream.write(DO8E);
        byteArrayOutputStream.write(0x00);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Convert byte array to hex string representation
     *
     * @param bytes
     * @return hex string
     */
    private static String toHex(byte[] bytes) {
        // Parse to ascii, every byte on 2 chars
        byte[] hex = new byte[2 * bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            // High nibble
            hex[2 * i] = HEX_DIGITS[v >>> 4];
            // Low nibble
            hex[2 * i + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex, StandardCharsets.UTF_8);
    }

    /**
     * Unprotect (Decrypt) the active authentication response
     * and check the checksum of the received data
     *
     * @param data
     * @return the decrypted response, or null if it has no DO87
     * @throws Exception
     */
    private byte[] unprotectActiveAuthResponse(byte[] data) throws Exception {

        ssc = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(ssc).getLong() + 1).array();

        if(data[0x00] == (byte) 0x87){

            byte[] lengthBytes = new byte[1];
            int dataObjectLength = data[0x01];

            if(dataObjectLength < 0){
                dataObjectLength += 256;
            }

            if(dataObjectLength > 0x80){

                lengthBytes = new byte[2];
                // Get the length of the dataObject
                dataObjectLength = data[0x01];
                if(dataObjectLength < 0){
                    dataObjectLength += 256;
                }

                // lengthBytes[0] is the bytes read for the dataObjectLength integer
                lengthBytes[0] = data[0x01];

                dataObjectLength = data[0x02];
                if(dataObjectLength < 0){
                    dataObjectLength += 256;
                }

                lengthBytes[1] = data[0x02];
            }else{
                // Get the length of the dataObject
                dataObjectLength = data[0x01];
                if(dataObjectLength < 0){
                    dataObjectLength += 256;
                }

                // lengthBytes[0] is the bytes read for the dataObjectLength integer
                lengthBytes[0] = data[0x01];
            }

            // 1 is the tag byte 0x87
            byte[] do87 = new byte[1 + lengthBytes.length + dataObjectLength];

            // Get the buffer: 87[lengths]cipher text
            System.arraycopy(data, 0, do87, 0, do87.length);

            int index99 = do87.length;
            byte[] do99 = null;

            if(data[index99] == (byte)0x99){

                int dataObjectLengthFor99 = data[index99 + 0x01];

                do99 = new byte[dataObjectLengthFor99 + 2];

                System.arraycopy(data, index99, do99, 0, do99.length);
            }else{
                throw new Exception("unprotectActiveAuthenticationResponse=>  Inappropriate apdu response tag. DO99 tag is not 0x99");
            }

            int index8E = index99 + do99.length;
            byte[] do8E = null;

            if(data[index8E] == (byte)0x8E){
                int dataObjectLengthFor8E = data[index8E + 0x01];

                do8E = new byte[dataObjectLengthFor8E + 2];
                System.arraycopy(data, index8E, do8E, 0, do8E.length);

            }else{
                throw new Exception("unprotectActiveAuthenticationResponse=> Inappropriate apdu response tag. DO8E tag is not 0x8E");
            }

            ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
            dataOutputStream.write(ssc);
            dataOutputStream.write(do87);
            dataOutputStream.write(do99);

            // Get CC
            byte[] cc = dataOutputStream.toByteArray();

            // Get mac
            byte[] mac = MacUtils.computeMac(cc,ksMac);

            byte[] macWithoutTagAndLength = new byte[do8E.length - 0x01 - 0x01];
            System.arraycopy(do8E, 0x02, macWithoutTagAndLength, 0, macWithoutTagAndLength.length);

            if(!Arrays.equals(mac, macWithoutTagAndLength)){
                throw new Exception("unprotectActiveAuthenticationResponse=> CC and DO8E data does not match for apdu response ");
            }

            byte[] encryptedData;

            if (do87.length > 0x80) {

                // Long form length
                encryptedData = new byte[do87.length - 1 - 2 - 1];
                System.arraycopy(do87, 4, encryptedData, 0, encryptedData.length);
            } else {
                encryptedData = new byte[do87.length - 1 - 1
                        - 1];
                System.arraycopy(do87, 3, encryptedData, 0, encryptedData.length);
            }

            byte[] unprotected = TripleDesCipher.decrypt(ksEnc, encryptedData);

            byte[] response;

            if (unprotected != null
                    && unprotected.length > 0
                    && (unprotected[unprotected.length - 1] == (byte)0x00 || unprotected[unprotected.length - 1] == (byte)0x80)) {
                // Count the trailing zero bytes up to the 0x80 padding marker
                int lastArrayIndex = 0;
                while (lastArrayIndex < unprotected.length) {
                    byte indexedByte = unprotected[unprotected.length - 1 - lastArrayIndex];
                    if (indexedByte == (byte)0x00) {
                        lastArrayIndex++;
                        continue;
                    }
                    if (indexedByte == (byte)0x80) {
                        break;
                    }
                    throw new Exception("unprotectActiveAuthenticationResponse=> Invalid padding in decrypted response");
                }

                if (lastArrayIndex >= unprotected.length) {
                    throw new Exception("unprotectActiveAuthenticationResponse=> Invalid padding in decrypted response");
                }

                // Get the response without padding characters
                response = new byte[unprotected.length - lastArrayIndex - 1];
                System.arraycopy(unprotected, 0, response, 0, response.length);
            } else {
                response = new byte[unprotected.length];
                System.arraycopy(unprotected, 0, response, 0, response.length);
            }

            return response;
        }
        else{
            return null;
        }
    }

    /**
     * Performs the active authentication.
     * Challenge variable can be preset by the user or randomly generated.
     *
     * @throws Exception
     */
    private void performActiveAuthentication() throws Exception {

        // Challenge: 8 bytes
        if(null == presetRandom) {
            rndIfd = new byte[8];
            new SecureRandom().nextBytes(rndIfd);
        } else {
            // Preset random bytes
            rndIfd = presetRandom;
        }

        byte[] protectedActiveAuthenticationCmd = protectInternalAuthApdu(rndIfd);

        byte[] response = isoDep.transceive(protectedActiveAuthenticationCmd);

        int lengthExclStatusBytes = response.length - 2;

        byte[] statusBytes = new byte[2];
        System.arraycopy(response, response.length - statusBytes.length, statusBytes, 0, statusBytes.length);

        if(statusBytes[statusBytes.length - 2] != (byte)0x90 || statusBytes[statusBytes.length - 1] != (byte)0x00){
            throw new Exception("performActiveAuthentication=> Internal Auth Command Failed. Status bytes are not 0x90 0x00");
        } else {

            // get apdu response without status bytes;
            byte[] finalResponseArr = new byte[lengthExclStatusBytes];
            System.arraycopy(response, 0, finalResponseArr, 0, lengthExclStatusBytes);

            // Set the active auth response for returning to the UI
            activeAuthResponse = finalResponseArr;

            byte[] decrypted = unprotectActiveAuthResponse(finalResponseArr);

            if(null == decrypted){
                throw new Exception("performActiveAuthentication=> Failed to unprotect active auth response!");
            }

            activeAuthResponse = decrypted;
        }
    }

    /**
     * Protect (Encrypt) the internal auth command.
     *
     * @param data
     * @return
     * @throws Exception
     */
    private byte[] protectInternalAuthApdu(byte[] data) throws Exception {

        // First 8 bytes of the challenge followed by a padding block
        byte[] commandData = new byte[16];

        System.arraycopy(data, 0, commandData, 0, 8);
        // Pad
        commandData[8] = (byte)0x80;

        byte[] encrypted = TripleDesCipher.encrypt(ksEnc, commandData);

        ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();

        dataOutput.write(new byte[]{(byte)0x87, 0x11, 0x01});
        dataOutput.write(encrypted);

        byte[] dataToEncrypt = dataOutput.toByteArray();

        dataOutput = new ByteArrayOutputStream();
        dataOutput.write(new byte[]{0x0C, (byte)0x88, 0x00, 0x00, (byte)0x80, 0x00, 0x00, 0x00});
        dataOutput.write(dataToEncrypt);
        dataOutput.write(new byte[]{(byte)0x97, 0x01, 0x00});

        byte[] digestInputNc = dataOutput.toByteArray();

        ssc = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(ssc).getLong() + 1).array();

        dataOutput = new ByteArrayOutputStream();
        dataOutput.write(ssc);
        dataOutput.write(digestInputNc);

        byte[] digestInput = dataOutput.toByteArray();

        byte[] mac = MacUtils.computeMac(digestInput, ksMac);

        // Get do8E
        dataOutput = new ByteArrayOutputStream();
        dataOutput.write((byte)0x8E);
        dataOutput.write(mac.length);
        dataOutput.write(mac);

        byte[] DO8E = dataOutput.toByteArray();

        dataOutput = new ByteArrayOutputStream();
        dataOutput.write(new byte[]{0x0C, (byte)0x88, 0x00, 0x00});

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(dataToEncrypt);
        outputStream.write(new byte[]{(byte)0x97, 0x01, 0x00});
        outputStream.write(DO8E);

        dataOutput.write(outputStream.size());
        dataOutput.write(outputStream.toByteArray());

        dataOutput.write(0x00);

        return dataOutput.toByteArray();
    }


    /**
     * Passes the read data groups and the active authentication data to the callback.
     * Called from the onPostExecute method.
     */
    private void notifyReadCompleted(DataGroup dataGroup){
        if(null != readCallback) {
            readCallback.onReadFromNfcCompleted(dataGroup, rndIfd, activeAuthResponse);
        }
    }

    /**
     * Passes a read data group to the callback for displaying the progress.
     *
     * @param dataGroupName
     * @param remainingDataGroupCount
     * @param totalDatagroupCount
     * @param dataGroupID
     * @param dataGroupContent
     */
    private void notifyReadDataGroup(String dataGroupName, int remainingDataGroupCount, int totalDatagroupCount, int dataGroupID, byte[] dataGroupContent){
        if(null != readCallback) {
            readCallback.onReadDataGroupFromNfc(dataGroupName, remainingDataGroupCount, totalDatagroupCount, dataGroupID, dataGroupContent);
        }
    }

    /**
     * Invoked on the UI thread after the background computation finishes.
     * Closes the connection and notifies the callback of the result.
     *
     * @param readResult The result of the operation computed by {@link #doInBackground}.
     */
    @Override
    public void onPostExecute(ReadResult readResult) {
        super.onPostExecute(readResult);

        Log.i(EMPTY, StringHelper.builder("onPostExecute called. ResultType : '")
                        .append(readResult.resultType.toString())
                        .append("', StatusCode : + '")
                        .append(readResult.statusCode)
                        .append("'")
                        .toString());

        if(null != isoDep) {
            try {
                isoDep.close();
            } catch (Exception ex) {
            }
        }

        if(readResult.resultType == ResultType.Success){
            // If success, notify the user interface
            notifyReadCompleted(readResult.dataGroups);
        }else{
            // Else notify and pass the status code
            notifyReadFailed(readResult.statusCode);
        }
    }

    /**
     * Result type of read from NFC operation
     */
    public enum ResultType{
        Success,
        Failed
    }

    /**
     * Read from NFC data group progress class.
     */
    public final static class DataGroupProgress{

        public DataGroupProgress(String dataGroupName, int remainingCount, int totalCount, int friendlyId, byte[] content) {
            this.dataGroupName = dataGroupName;
            this.remainingCount = remainingCount;
            this.totalCount = totalCount;
            this.friendlyId = friendlyId;
            this.content = content;
        }
        public String dataGroupName;
        public int remainingCount;
        public int totalCount;
        public int friendlyId;
        public byte[] content;
    }

    /**
     * Read from NFC data group result class.
     */
    public final static class ReadResult{

        public ReadResult(ResultType resultType, int statusCode, DataGroup dataGroups) {
            this.resultType = resultType;
            this.statusCode = statusCode;
            this.dataGroups = dataGroups;
        }

        public ResultType resultType;
        public int statusCode;
        public DataGroup dataGroups;
    }
}

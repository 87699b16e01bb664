package com.aldarex.liveauth;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

/**
 * Receives the progress and the outcome of an NfcPassportReadTask.
 */
public interface ReadCallback {

    /**
     * A file was read; called on the UI thread.
     */
    void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int dataGroupID, byte[] dataGroupContent);

    /**
     * The read failed with the task's status code; called on the UI thread.
     */
    void onReadFromNfcFailed(int statusCode);

    /**
     * Every file was read and the chip answered the active authentication challenge; called on the UI thread.
     */
    void onReadFromNfcCompleted(DataGroup dataGroup, byte[] activeAuthChallenge, byte[] activeAuthResponse);
}

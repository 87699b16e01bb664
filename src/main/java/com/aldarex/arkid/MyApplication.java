package com.aldarex.arkid;

import android.app.Application;

import com.aldarex.arkid.Structs.FragmentsEnum;
import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The application; its static fields carry the check's state from one screen to the next.
 */
public class MyApplication extends Application {
    /** The screen shown last. */
    public static FragmentsEnum CurrentFragment;
    /** The files read from the ID chip. */
    public static DataGroup dataGroup;
    /** DG2's face image, Base64. */
    public static String nfcPhotoBase64;
    /** The photos taken in the liveness step, JPEG in Base64. */
    public static List<String> livenessPhotosBase64 = new ArrayList<>();
    /** The liveness photos' average face-match score, a whole number. */
    public static String livenessPhotos_AvgScore;
    /** The calling page's transaction id. */
    public static String transactionUUID;
}

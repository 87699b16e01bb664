/*
 * Drives MainActivity as the plugin would, under Robolectric, through CordovaExample's helpers.
 * startCheck opens it with a key, a transaction id and a recording CallbackContext; holdChip
 * presents a chip, showFace feeds a camera image, and shown and text read the screen. The tests
 * cover a passing face, a failing face with recreation, retry and exit, and a wrong access key
 * followed by the right one. Answers to the page are checked as recorded text starting "success "
 * or "error ".
 */
package com.aldarex.arkid;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import com.aldarex.arkid.Fragments.Liveness.ScanVideoFailedFragment;
import com.aldarex.arkid.Fragments.Liveness.ScanVideoFragment;
import com.aldarex.arkid.Fragments.ResultSuccessFragment;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Properties;
import java.util.Random;

import androidx.fragment.app.Fragment;
import stubs.chip.StandInChip;
import tr.com.welnolor.dijital.R;

import static com.aldarex.arkid.CordovaExample.holdChip;
import static com.aldarex.arkid.CordovaExample.resource;
import static com.aldarex.arkid.CordovaExample.showFace;
import static com.aldarex.arkid.CordovaExample.shown;
import static com.aldarex.arkid.CordovaExample.startCheck;
import static com.aldarex.arkid.CordovaExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whole check as Cordova starts it: the plugin, the NFC step, the liveness step and the result
 * and failure screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckFlowTest {
    /**
     * Opens the chip built from sampleData; the third test changes only the document number to
     * make the read fail.
     */
    private static final String MRZ_KEY = "L898902C<369080619406236";
    /**
     * JUnit makes a new instance for each test, so each test sees only its own messages.
     */
    private final CallbackContext cordova = new CallbackContext();

    @Test
    public void passingCheckReturnsTheUserInfoToCordova() throws Exception {
        MainActivity activity = startCheck(MRZ_KEY, "tx-1", cordova);
        holdChip(activity, new StandInChip(StandInChip.sampleData(), new Random()));
        showFace(resource("/chip/face.jpg"));

        assertTrue(shown(activity) instanceof ResultSuccessFragment);
        assertEquals("ANNA MARIA ERIKSSON", text(activity, R.id.result_fullname_textview));
        int score = Integer.parseInt(MyApplication.livenessPhotos_AvgScore);
        assertTrue(score >= ScanVideoFragment.PASS_MARK);
        // The expected text is the resultSuccess string followed by the score capped at 100.
        assertEquals(activity.getString(R.string.resultSuccess) + Math.min(score, 100), text(activity, R.id.result_avarageScore_textview));
        assertEquals(ScanVideoFragment.PHOTO_COUNT, MyApplication.livenessPhotosBase64.size());

        activity.findViewById(R.id.result_next_button).performClick();
        assertEquals(1, cordova.getMessages().size());
        // Removing the "success " prefix leaves the UserInfo JSON.
        JSONObject userInfo = new JSONObject(cordova.getMessages().get(0).substring("success ".length()));
        assertEquals("ANNA MARIA ERIKSSON", userInfo.getString("fullName"));
        assertEquals("tx-1", userInfo.getString("transactionUUID"));
        // The photo sent is the chip's face image, not a liveness frame.
        assertEquals(MyApplication.nfcPhotoBase64, userInfo.getString("photo"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherFaceFailsAndCanRetryOrExit() throws Exception {
        MainActivity activity = startCheck(MRZ_KEY, "tx-2", cordova);
        holdChip(activity, new StandInChip(StandInChip.sampleData(), new Random()));
        Fragment firstStep = shown(activity);
        showFace(resource("/camera/other-face.jpg"));

        assertTrue(shown(activity) instanceof ScanVideoFailedFragment);
        assertEquals(activity.getString(R.string.liveness_failed), text(activity, R.id.fragment_video_failed_new_error_textview));

        // The system re-creates the activity, as after a rotation, with the failure screen showing
        Bundle state = new Bundle();
        // The state is saved as the system would before recreating the activity; the new activity
        // must still show the failure text.
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(state).get();
        assertEquals(activity.getString(R.string.liveness_failed), text(activity, R.id.fragment_video_failed_new_error_textview));

        activity.findViewById(R.id.fragment_video_failed_new_next_button).performClick();
        // commit only schedules the transaction; idling the main looper runs it before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ScanVideoFragment);
        // A retry shows a new ScanVideoFragment instance, not the first one.
        assertNotSame(firstStep, shown(activity));
        showFace(resource("/camera/other-face.jpg"));

        activity.findViewById(R.id.fragment_video_failed_exit_button).performClick();
        // The exit sends the only message; neither failure sent anything before it.
        assertEquals(List.of("error FaceMatchFailed"), cordova.getMessages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongMrzKeyShowsItsCodeAndTheNextTapReadsAgain() throws Exception {
        Properties otherCard = StandInChip.sampleData();
        otherCard.setProperty("documentNumber", "X12345678");
        MainActivity activity = startCheck(MRZ_KEY, "tx-3", cordova);

        holdChip(activity, new StandInChip(otherCard, new Random()));
        // The read fails and the status line shows nfc_failed with the task's code 8.
        assertEquals(activity.getString(R.string.nfc_failed, 8), text(activity, R.id.main_status_textview));

        // Reader mode stays on after a failure, so the next card starts a new read.
        holdChip(activity, new StandInChip(StandInChip.sampleData(), new Random()));
        assertTrue(shown(activity) instanceof ScanVideoFragment);
    }
}

package com.aldarex.arkid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import stubs.camera.ShadowFrontCamera;
import stubs.chip.StandInChip;
import tr.com.welnolor.dijital.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program started as Cordova starts it, under Robolectric (not one of the tests): the page calls
 * the plugin with an MRZ key and a transaction id, the stand-in chip is held to the phone, the front
 * camera sees a face, and each screen and what Cordova receives is printed. Set -Dmrz, -DtransactionId
 * and -Dface (an image file; the chip's own face by default) on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {

    @Test
    public void run() throws Exception {
        // The default key is the one NfcPassportReadTaskTest reads the sample chip with, so by
        // default the read can succeed.
        String mrzKey = System.getProperty("mrz", "L898902C<369080619406236");
        String transactionId = System.getProperty("transactionId", "8d0f7c3e-5b1a-4f8e-9c2d-3a6b7e1f0a42");
        String face = System.getProperty("face", "");
        // With no -Dface the camera is fed the same JPEG that the sample chip holds in DG2, so the
        // liveness step sees the chip's own face.
        byte[] faceImage = face.isEmpty() ? resource("/chip/face.jpg") : Files.readAllBytes(Path.of(face));

        System.out.println("Cordova calls the plugin with [" + mrzKey + ", " + transactionId + "]");
        CallbackContext callbackContext = new CallbackContext();
        MainActivity activity = startCheck(mrzKey, transactionId, callbackContext);
        System.out.println("NFC screen: " + status(activity));

        System.out.println("The stand-in chip is held to the phone");
        holdChip(activity, new StandInChip(StandInChip.sampleData(), new Random()));
        // Any other fragment here means the read did not reach liveness, so the messages printed
        // are all the plugin sent.
        if (!(shown(activity) instanceof com.aldarex.arkid.Fragments.Liveness.ScanVideoFragment)) {
            System.out.println("The check stops here; Cordova received " + callbackContext.getMessages());
            return;
        }
        System.out.println("Liveness screen: the front camera sees " + (face.isEmpty() ? "the chip's face" : face));
        // showFace relies on the liveness fragment having already opened the camera, which
        // ShadowFrontCamera remembers as the last one opened.
        showFace(faceImage);

        if (MyApplication.CurrentFragment == com.aldarex.arkid.Structs.FragmentsEnum.ResultSuccessFragment) {
            System.out.println("Result screen: " + text(activity, R.id.result_fullname_textview) + ", "
                    + text(activity, R.id.result_avarageScore_textview));
            System.out.println("The user presses " + text(activity, R.id.result_next_button));
            activity.findViewById(R.id.result_next_button).performClick();
        } else {
            System.out.println("Liveness failed screen: " + text(activity, R.id.fragment_video_failed_new_error_textview));
            System.out.println("The user presses " + text(activity, R.id.fragment_video_failed_exit_button));
            activity.findViewById(R.id.fragment_video_failed_exit_button).performClick();
        }
        // isFinishing tells whether the pressed button closed the activity, which is what hands
        // control back to the page.
        System.out.println("The check's activity is " + (activity.isFinishing() ? "closed" : "still open"));
    }

    /** Cordova's part: calls the plugin from the page's activity and starts the activity it asks for. */
    static MainActivity startCheck(String mrzKey, String transactionId, CallbackContext callbackContext) throws Exception {
        // These must run before MainActivity is built, so that the activity and holdChip find an
        // NFC adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowFrontCamera.addFrontCamera();
        // A plain Activity stands in for the Cordova page that calls the plugin.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ArkIdPlugin plugin = new ArkIdPlugin();
        // The lambda implements the stub CordovaInterface, whose only method is getActivity.
        plugin.cordova = () -> page;
        // The arguments are positional: the MRZ key first, then the transaction id.
        plugin.execute("start", new JSONArray(List.of(mrzKey, transactionId)), callbackContext);
        // Robolectric records the Intent the plugin starts instead of launching it, so
        // MainActivity is built from that Intent to receive its extras.
        Intent started = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /** Holds the chip to the phone and waits until the read ends, printing each status shown. */
    static void holdChip(MainActivity activity, StandInChip chip) throws InterruptedException {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(chip.tag());
        String done = activity.getString(R.string.nfc_done);
        // nfc_failed takes a number, so it is formatted with 0 and cut at the first '('. Whatever
        // status code a failure shows, the part before it matches as a prefix.
        String failed = activity.getString(R.string.nfc_failed, 0).split("\\(")[0];
        String shown = "";
        // The loop runs at most 3000 rounds of 10 ms, about 30 seconds, and stops at the done text
        // or a failure text.
        for (int i = 0; i < 3000 && !shown.equals(done) && !shown.startsWith(failed); i++) {
            if (!status(activity).equals(shown)) {
                shown = status(activity);
                System.out.println("NFC screen: " + shown);
            }
            // The sleep gives the background read time to run. Idling the main looper then runs
            // the status updates it posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The front camera sees the face for as many frames as the liveness step takes photos. */
    static void showFace(byte[] image) throws Exception {
        ShadowFrontCamera.feed(image, com.aldarex.arkid.Fragments.Liveness.ScanVideoFragment.PHOTO_COUNT);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment is in the container.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static byte[] resource(String name) throws Exception {
        // The resource must be on the test classpath; getResourceAsStream gives null otherwise.
        try (InputStream in = CordovaExample.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static String status(MainActivity activity) {
        return text(activity, R.id.main_status_textview);
    }
}

/*
 * The test fills MyApplication's static fields before the fragment is shown, because the fragment
 * reads them when it is created. Those fields are a hand-built DG11, the chip photo, three
 * liveness photos and a score. Each photo is a flat single-colour JPEG, so the photo on screen can
 * be identified by the nearest colour at one pixel. Four left swipes then four right swipes check
 * that browsing stops at both ends. The score check confirms that "130" is shown as 100.
 */
package com.aldarex.arkid.Fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldarex.arkid.MainActivity;
import com.aldarex.arkid.MyApplication;
import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import tr.com.welnolor.dijital.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultSuccessFragmentTest {
    /**
     * Index 0 is the chip photo and indices 1 to 3 are the liveness photos. The colours are far
     * apart so that JPEG shifts never change the nearest match.
     */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    @Test
    public void swipesThroughTheChipPhotoAndTheLivenessPhotosAndCapsTheScore() throws IOException {
        byte[] name = "ERIKSSON<<ANNA<MARIA".getBytes(StandardCharsets.US_ASCII);
        // DG11 is built from these parts. Tag 6B and its length come first. Next is the tag list
        // 5C 02 naming 5F0E. Last is 5F0E with the name's length and the name. For the 20-byte
        // name the array is 29 bytes and the outer length is 27. Single-byte lengths hold only for
        // names under 128 bytes.
        byte[] dg11 = new byte[9 + name.length];
        System.arraycopy(new byte[]{0x6B, (byte) (7 + name.length), 0x5C, 0x02, 0x5F, 0x0E, 0x5F, 0x0E, (byte) name.length}, 0, dg11, 0, 9);
        System.arraycopy(name, 0, dg11, 9, name.length);
        MyApplication.dataGroup = new DataGroup();
        MyApplication.dataGroup.addToDataGroupList("DG11", dg11);
        MyApplication.nfcPhotoBase64 = jpeg(COLOURS[0]);
        List<String> photos = new ArrayList<>();
        for (int i = 1; i < COLOURS.length; i++) {
            photos.add(jpeg(COLOURS[i]));
        }
        MyApplication.livenessPhotosBase64 = photos;
        MyApplication.livenessPhotos_AvgScore = "130";

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.ShowFragment(new ResultSuccessFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();

        // The name comes out with the given names first and the '<' fillers turned into spaces.
        assertEquals("ANNA MARIA ERIKSSON", ((TextView) activity.findViewById(R.id.result_fullname_textview)).getText().toString());
        // "130" is shown as 100, so the score is capped.
        assertEquals(activity.getString(R.string.resultSuccess) + 100,
                ((TextView) activity.findViewById(R.id.result_avarageScore_textview)).getText().toString());
        ImageView image = activity.findViewById(R.id.result_imageview);
        // Left swipes go 1, 2, 3 and stay at 3 on the last photo. Right swipes go back 2, 1, 0 and
        // stay at 0.
        int[] leftThenRight = {1, 2, 3, 3, 2, 1, 0, 0};
        assertEquals(0, shown(image));
        for (int i = 0; i < leftThenRight.length; i++) {
            // The first four swipes move left (-1), the rest right (+1).
            swipe(image, i < 4 ? -1 : 1);
            assertEquals("after swipe " + (i + 1), leftThenRight[i], shown(image));
        }
    }

    private static void swipe(ImageView image, int direction) {
        long start = SystemClock.uptimeMillis();
        // A swipe is a 200-pixel horizontal drag over 20 ms from x=300. A right swipe passes 400
        // and ends at 500.
        image.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, 200, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 300 + 100 * direction, 200, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 300 + 200 * direction, 200, 0));
    }

    /** The index of the colour nearest to the one shown (JPEG shifts colours a little). */
    private static int shown(ImageView image) {
        // Any pixel of the flat 8x8 source gives its colour; (4,4) is one inside the image. This
        // assumes the ImageView holds a BitmapDrawable.
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4);
        int nearest = 0;
        for (int i = 1; i < COLOURS.length; i++) {
            // The strict < keeps the lower index on a tie.
            if (distance(pixel, COLOURS[i]) < distance(pixel, COLOURS[nearest])) {
                nearest = i;
            }
        }
        return nearest;
    }

    private static int distance(int pixel, int colour) {
        int sum = 0;
        // Only the three 8-bit colour channels are summed; alpha, above bit 24, is ignored. Red
        // against green gives 255 + 255 = 510.
        for (int shift = 0; shift < 24; shift += 8) {
            sum += Math.abs(((pixel >> shift) & 0xFF) - ((colour >> shift) & 0xFF));
        }
        return sum;
    }

    private static String jpeg(int colour) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, colour);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        // NO_WRAP yields one line without line breaks.
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }
}

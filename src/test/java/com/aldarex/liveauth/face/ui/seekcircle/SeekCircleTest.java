/*
 * The test sets the active and inactive indicator sizes and lays out a 100x100 circle. It then
 * checks two things. updatePosition reports true only on a change. The drawn pixels at the top and
 * bottom indicators show the active or the inactive look for positions 3 and 0.
 */
package com.aldarex.liveauth.face.ui.seekcircle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeekCircleTest {

    @Test
    public void drawsIndicatorsBeforeThePositionAtTheActiveSize() {
        SeekCircle seekCircle = new SeekCircle(RuntimeEnvironment.getApplication());
        seekCircle.setActiveIndicatorWidth(10);
        seekCircle.setActiveIndicatorHeight(30);
        seekCircle.setInactiveIndicatorWidth(4);
        seekCircle.setInactiveIndicatorHeight(10);
        seekCircle.setIndicatorCornerRadius(2);
        // layout sets the 100x100 bounds directly, with no parent to measure it.
        seekCircle.layout(0, 0, 100, 100);

        assertTrue(seekCircle.updatePosition(3));
        assertFalse(seekCircle.updatePosition(3));
        Bitmap drawn = draw(seekCircle);
        // The first indicator points up from the top edge; the seventh points down from the bottom edge
        int active = drawn.getPixel(50, 20);
        // At position 3 the first indicator is drawn active and the seventh is drawn inactive.
        int inactive = drawn.getPixel(50, 95);
        assertEquals(0xFF, active >>> 24);
        assertEquals(0xFF, inactive >>> 24);
        assertNotEquals(active, inactive);
        // (53,5) lies inside the 10-pixel active width around x=50, so it has the same colour as
        // (50,20).
        assertEquals(active, drawn.getPixel(53, 5));
        // A 0 pixel is fully transparent: y=80 is outside the bottom indicator's 10-pixel inactive
        // height.
        assertEquals(0, drawn.getPixel(50, 80));

        assertTrue(seekCircle.updatePosition(0));
        drawn = draw(seekCircle);
        // At position 0 the first indicator becomes inactive. Its 10-pixel height no longer
        // reaches y=20, but y=5 takes the inactive colour.
        assertEquals(0, drawn.getPixel(50, 20));
        assertEquals(inactive, drawn.getPixel(50, 5));
    }

    private static Bitmap draw(SeekCircle seekCircle) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        seekCircle.draw(new Canvas(bitmap));
        return bitmap;
    }
}

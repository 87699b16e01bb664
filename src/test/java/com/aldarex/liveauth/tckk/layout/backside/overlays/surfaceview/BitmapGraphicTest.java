/*
 * A 2x1 red-and-blue bitmap is stretched by BitmapGraphic over a 100x50 canvas. The left half
 * should be red and the right half blue. The check samples the corners of each half.
 */
package com.aldarex.liveauth.tckk.layout.backside.overlays.surfaceview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapGraphicTest {

    @Test
    public void stretchesItsBitmapOverTheSurfacesCanvas() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.RED);
        source.setPixel(1, 0, Color.BLUE);
        // No attributes are given (null), as when the view is built in code.
        BaseSurface surface = new BaseSurface(RuntimeEnvironment.getApplication(), null);
        surface.addGraphic(new BitmapGraphic(source));

        // Robolectric's surface gives no canvas to lock: the graphics are drawn on a bitmap's
        Bitmap target = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        surface.drawGraphics(new Canvas(target));

        assertEquals(Color.RED, target.getPixel(0, 0));
        // x=20 and x=80 stay well inside each half, where filtering around the x=50 boundary
        // cannot blend the two colours.
        assertEquals(Color.RED, target.getPixel(20, 49));
        assertEquals(Color.BLUE, target.getPixel(80, 0));
        assertEquals(Color.BLUE, target.getPixel(99, 49));
    }
}

/*
 * With a 1080x1440 view and a 480x640 preview, both scale factors are 2.25, so 100 maps to 225 on
 * each axis. With facing 0, x is mirrored to 1080 - 225 = 855; with facing 1 it is not.
 */
package com.aldarex.liveauth.tckk.layout.backside.overlays.view;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GraphicOverlayTest {

    @Test
    public void scalesAndMirrorsItsGraphicsToThePreviewSize() {
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 1080, 1440);
        // The anonymous Graphic can only write to an effectively final local, so an array carries
        // the results out.
        float[] drawn = new float[2];
        overlay.addGraphic(new GraphicOverlay.Graphic(overlay) {
            @Override
            public void draw(Canvas canvas) {
                drawn[0] = translateX(100);
                drawn[1] = translateY(100);
            }
        });

        overlay.setCameraInfo(480, 640, 0);
        // A Canvas with no bitmap is enough, since the Graphic only records its translated
        // coordinates.
        overlay.draw(new Canvas());
        assertEquals(1080 - 225, drawn[0], 0.01);
        assertEquals(225, drawn[1], 0.01);

        overlay.setCameraInfo(480, 640, 1);
        overlay.draw(new Canvas());
        assertEquals(225, drawn[0], 0.01);
    }
}

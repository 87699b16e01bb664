/*
 * Draws one fixed bitmap as a graphic layer that fills the whole canvas.
 */
package com.aldarex.liveauth.tckk.layout.backside.overlays.surfaceview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public final class BitmapGraphic extends BaseSurface.Graphic {
    private final Bitmap bitmap;

    public BitmapGraphic(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // The null source rect takes the whole bitmap and the destination is the full canvas, so a
        // 640x480 bitmap on a 1080x1920 canvas is stretched unevenly.
        canvas.drawBitmap(
                bitmap,
                null,
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                null
        );
    }
}

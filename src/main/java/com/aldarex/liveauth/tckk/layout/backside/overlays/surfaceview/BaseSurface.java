/*
 * Keeps a list of Graphic objects and paints them onto the surface on demand. addGraphic and clear
 * change the list under a lock, and redraw locks the canvas and draws every graphic in list order.
 */
package com.aldarex.liveauth.tckk.layout.backside.overlays.surfaceview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView that draws its graphics on its surface. As on GraphicOverlay, graphics may be added
 * and cleared from any thread; clearing redraws, adding waits for the next redraw.
 */
public class BaseSurface extends SurfaceView {

    /**
     * drawGraphics holds this while drawing, so an add or clear waits for a draw in progress to
     * finish.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();

    public BaseSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        redraw();
    }

    /**
     * Draws the graphics on the surface; does nothing while the surface cannot be locked.
     */
    public void redraw() {
        SurfaceHolder holder = getHolder();
        // Null while the surface is not yet created or is already destroyed, hence the early
        // return.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            drawGraphics(canvas);
        } finally {
            // Placed in finally so the canvas is still posted and unlocked when a graphic throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    void drawGraphics(Canvas canvas) {
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    public static abstract class Graphic {
        public abstract void draw(Canvas canvas);
    }
}

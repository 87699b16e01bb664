/*
 * Draws Graphic layers over a view and converts camera-preview coordinates into view pixels.
 * setCameraInfo stores the preview size and facing, and onDraw turns them into scale factors
 * before drawing each graphic in insertion order. Graphics read those factors through scaleX,
 * scaleY and translateX, and one lock lets other threads change the list or the preview settings.
 */
package com.aldarex.liveauth.tckk.layout.backside.overlays.view;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {

    private int imageHeight;
    private int imageWidth;
    /**
     * Guards graphics, imageWidth, imageHeight and facing between the drawing thread and the
     * callers that change them.
     */
    private final Object lock = new Object();
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    private final List<Graphic> graphics = new ArrayList<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this.lock) {
            // A zero size keeps the previous factors, which start at 1.0. For example, a 640x480
            // preview in a 1080x1440 view gives widthScale 1.6875 and heightScale 3.0.
            if (!(this.imageWidth == 0 || this.imageHeight == 0)) {
                this.widthScale = (float) getWidth() / this.imageWidth;
                this.heightScale = (float) getHeight() / this.imageHeight;
            }
            // Graphics draw while the lock is held, so a draw method must not add or remove
            // graphics: the lock is reentrant and won't block, but changing the list mid-loop
            // throws ConcurrentModificationException.
            for (Graphic graphic : this.graphics) {
                graphic.draw(canvas);
            }
        }
    }


    public static abstract class Graphic {
        private final GraphicOverlay overlay;

        public abstract void draw(Canvas canvas);

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public float scaleX(float horizontal) {
            return this.overlay.widthScale * horizontal;
        }

        public float scaleY(float vertical) {
            return this.overlay.heightScale * vertical;
        }

        public float translateX(float x) {
            // A back-facing camera mirrors the x coordinate
            if (this.overlay.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // With widthScale 1.6875 on a 1080-wide view, x = 100 maps to 1080 - 168.75 =
                // 911.25.
                return this.overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public Context getContext() {
            return this.overlay.getContext().getApplicationContext();
        }

        public void invalidate() {
            this.overlay.postInvalidate();
        }
    }

    public void clear() {
        synchronized (this.lock) {
            this.graphics.clear();
        }
        postInvalidate();
    }

    public void removeGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * No redraw is posted here, so the graphic first appears at the next draw, for example after
     * its invalidate().
     */
    public void addGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.add(graphic);
        }
    }

    /**
     * The scale factors are recomputed from these values only at the next onDraw.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (this.lock) {
            this.imageWidth = previewWidth;
            this.imageHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }
}

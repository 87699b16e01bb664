/*
 * Draws the progress ring. updatePosition stores how many indicators are active and invalidates
 * the view. onDraw paints INDICATOR_COUNT rounded bars, rotating the canvas about the centre for
 * each. The size and corner setters also invalidate, so each change shows on the next draw.
 */
package com.aldarex.liveauth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a ring of indicators, each a rounded bar pointing at the centre with its outer end on the
 * view's edge. The indicators before the position are active: drawn at the active size and colour;
 * the rest are drawn at the inactive size and colour.
 */
public class CircularIndicatorView extends View {

    /** How many indicators the ring has. */
    public static final int INDICATOR_COUNT = 12;

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Number of active indicators: 0 makes none active, INDICATOR_COUNT or more makes all active,
     * and a negative value acts like 0.
     */
    private int position;
    /**
     * Sizes are in canvas pixels, not dp.
     */
    private float indicatorCornerRadius = 2;
    private float indicatorInactiveWidth = 4;
    private float indicatorInactiveHeight = 12;
    private float indicatorActiveWidth = 8;
    private float indicatorActiveHeight = 24;

    public CircularIndicatorView(Context context) {
        this(context, null);
    }

    public CircularIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activePaint.setColor(Color.rgb(0x2E, 0xAD, 0x4B));
        inactivePaint.setColor(Color.LTGRAY);
    }

    /**
     * Moves the position: the indicators before it become active.
     *
     * @return whether the position changed; the view is redrawn when it did
     */
    public boolean updatePosition(int position) {
        if (this.position == position) {
            return false;
        }
        this.position = position;
        invalidate();
        return true;
    }

    public void setIndicatorCornerRadius(int indicatorCornerRadius) {
        this.indicatorCornerRadius = indicatorCornerRadius;
        invalidate();
    }

    public void setIndicatorInactiveWidth(float indicatorInactiveWidth) {
        this.indicatorInactiveWidth = indicatorInactiveWidth;
        invalidate();
    }

    public void setIndicatorInactiveHeight(float indicatorInactiveHeight) {
        this.indicatorInactiveHeight = indicatorInactiveHeight;
        invalidate();
    }

    public void setIndicatorActiveWidth(float indicatorActiveWidth) {
        this.indicatorActiveWidth = indicatorActiveWidth;
        invalidate();
    }

    public void setIndicatorActiveHeight(float indicatorActiveHeight) {
        this.indicatorActiveHeight = indicatorActiveHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Top of the largest circle centred in the view. In a 200 by 300 view the centre is (100,
        // 150), the radius is 100 and top is 50, so the bars touch the shorter side's edges.
        float top = centerY - Math.min(centerX, centerY);
        for (int i = 0; i < INDICATOR_COUNT; i++) {
            // Position 4 makes indicators 0 to 3 active.
            boolean active = i < position;
            float width = active ? indicatorActiveWidth : indicatorInactiveWidth;
            float height = active ? indicatorActiveHeight : indicatorInactiveHeight;
            // The first indicator points up; the others follow clockwise
            canvas.save();
            // Each step turns 360 / 12 = 30 degrees, so indicator 3 sits at 90 degrees, on the
            // right.
            canvas.rotate(360f * i / INDICATOR_COUNT, centerX, centerY);
            // The bar is centred on the vertical axis and runs inward from top by its height; by
            // default an active bar reaches 24 pixels in.
            canvas.drawRoundRect(centerX - width / 2, top, centerX + width / 2, top + height,
                    indicatorCornerRadius, indicatorCornerRadius, active ? activePaint : inactivePaint);
            // Undoing the rotation makes the next indicator turn from upright rather than from the
            // previous angle.
            canvas.restore();
        }
    }
}

/*
 * Presents CircularIndicatorView under this type: the three standard view constructors, the
 * position update and the indicator size and corner setters all pass their arguments unchanged to
 * the parent.
 */
package com.aldarex.liveauth.face.ui.seekcircle;

import android.content.Context;
import android.util.AttributeSet;

import com.aldarex.liveauth.CircularIndicatorView;

public class SeekCircle extends CircularIndicatorView {
    public SeekCircle(Context context) {
        super(context);
    }

    public SeekCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Adds no behaviour and returns whatever the parent returns, so changes to position handling
     * belong in the parent.
     */
    @Override
    public boolean updatePosition(int position) {
        return super.updatePosition(position);
    }

    @Override
    public void setIndicatorCornerRadius(int indicatorCornerRadius) {
        super.setIndicatorCornerRadius(indicatorCornerRadius);
    }

    /**
     * These four setters put active or inactive first in their names, where the parent puts it
     * after the word indicator, and forward the value as is.
     */
    public void setInactiveIndicatorWidth(float indicatorWidth) {
        super.setIndicatorInactiveWidth(indicatorWidth);
    }

    public void setInactiveIndicatorHeight(float indicatorHeight) {
        super.setIndicatorInactiveHeight(indicatorHeight);
    }

    public void setActiveIndicatorWidth(float indicatorWidth) {
        super.setIndicatorActiveWidth(indicatorWidth);
    }

    public void setActiveIndicatorHeight(float indicatorHeight) {
        super.setIndicatorActiveHeight(indicatorHeight);
    }
}

package com.syrabex.eyescan.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeRight when a view is flung to the right, more sideways than up or down.
 */
public class OnSwipeToRightListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeToRightListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector sees the rest of a gesture only when its down event is consumed.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                if (diffX > SWIPE_DISTANCE && Math.abs(diffX) > Math.abs(diffY)
                        && velocityX > SWIPE_VELOCITY) {
                    onSwipeRight();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }
}

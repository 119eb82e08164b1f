package com.syrabex.eyescan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the outline of a rectangle, such as the frame around a found eye.
 */
public class RectFrameView extends View {
    private static final float STROKE_WIDTH = 4f;

    private final RectF mFrame = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setColor(Color.GREEN);
    }

    /**
     * The relative coordinates (0..1) are scaled by the real width and height.
     */
    public void setFrameRect(float relX, float relY, float relWidth, float relHeight,
                             int realWidth, int realHeight) {
        mFrame.set(relX * realWidth, relY * realHeight,
                (relX + relWidth) * realWidth, (relY + relHeight) * realHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(mFrame, mPaint);
    }
}

/*
 * Draws a spinning 270-degree stroked arc while started and nothing while stopped. startSpinning
 * and stopSpinning set one flag and ask for a redraw. Each onDraw moves the start angle on and
 * schedules the next frame, so the animation runs only while the flag stays set.
 */
package com.valmerix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: an arc that turns while spinning and is not drawn otherwise.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DimensUtils.dpToPx(context, 4));
        paint.setColor(0xFF1976D2);
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 48 dp square; resolveSize lets an EXACTLY spec override this and an AT_MOST
        // spec cap it.
        int size = DimensUtils.dpToPx(getContext(), 48);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!spinning)
            return;
        // The round-capped stroke reaches half its width past the path, so insetting by the full
        // width keeps it inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // Moves 8 degrees a frame, wrapped below 360, so one turn takes 45 frames.
        angle = (angle + 8) % 360;
        postInvalidateOnAnimation();
    }
}

/*
 * Draws a circular gauge: a dark grey ring stroked 12 dp wide, a yellow arc over it and a white
 * label in the middle. setText and setProgress only store their value and call invalidate, so the
 * next onDraw draws ring, arc and text from the current state.
 */
package me.empirical.android.application.fillmemory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A grey ring with a yellow arc over it, clockwise from the top, and a text in its middle.
 */
public class ProgressWheel extends View
{
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private String text = "";
    private int progress = 0;

    public ProgressWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(12 * density);
        ringPaint.setColor(Color.DKGRAY);
        // Copying the ring's paint gives the arc the same stroke style and width, so the arc lies
        // exactly on the ring; only its colour changes after.
        arcPaint.set(ringPaint);
        arcPaint.setColor(Color.YELLOW);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text)
    {
        this.text = text;
        invalidate();
    }

    /**
     * Sets the arc's length in degrees, from 0 to 360.
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A stroke is centered on the oval's edge, so insetting by half its width keeps it inside
        // the view: at density 2 the stroke is 24 px and the inset 12 px.
        float inset = ringPaint.getStrokeWidth() / 2;
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ringBounds, ringPaint);
        // Start angle -90 is the top and angles grow clockwise, so a progress of 270 covers three
        // quarters; a sweep of 360 or more draws the whole oval.
        canvas.drawArc(ringBounds, -90, progress, false, arcPaint);
        // ascent is negative, so this baseline centers the text vertically: for a height of 200,
        // ascent -30 and descent 8 it is (200 + 30 - 8) / 2 = 111.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}

// Stand-in for the circle-progress library's DonutProgress view
// (com.github.lzyzsd.circleprogress.DonutProgress): a ring whose finished arc grows with the
// progress, with the percent written in its middle. Written from this app's calls; it takes no
// custom XML attributes, only the Java setters below.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a ring whose finished arc starts at the top and sweeps clockwise by progress × 3.6
 * degrees, with the unfinished arc filling the rest and the percent centred inside. The attrs
 * argument only reaches View, so the library's XML attributes are ignored. The maximum is fixed at
 * 100 and setProgress clamps to 0–100, whereas the library has setMax.
 */
public class DonutProgress extends View
{
    private static final int MAX = 100;

    private int progress = 0;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private int unfinishedStrokeColor = Color.rgb(204, 204, 204);
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;
    private int textColor = Color.rgb(66, 145, 241);

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public DonutProgress(Context context)
    {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        finishedStrokeWidth = Utils.dp2px(getResources(), 10);
        unfinishedStrokeWidth = Utils.dp2px(getResources(), 10);
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.sp2px(getResources(), 18));
    }

    public int getProgress() { return progress; }

    public void setProgress(int progress)
    {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color)
    {
        this.finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color)
    {
        this.unfinishedStrokeColor = color;
        invalidate();
    }

    public void setFinishedStrokeWidth(float width)
    {
        this.finishedStrokeWidth = width;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width)
    {
        this.unfinishedStrokeWidth = width;
        invalidate();
    }

    public void setTextColor(int color)
    {
        this.textColor = color;
        invalidate();
    }

    /** The text drawn in the middle of the ring. */
    public String getText()
    {
        return progress + "%";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int preferred = (int) Utils.dp2px(getResources(), 100);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float stroke = Math.max(finishedStrokeWidth, unfinishedStrokeWidth);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        ring.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);

        float sweep = progress * 360f / MAX;

        unfinishedPaint.setColor(unfinishedStrokeColor);
        unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);
        canvas.drawArc(ring, -90f + sweep, 360f - sweep, false, unfinishedPaint);

        finishedPaint.setColor(finishedStrokeColor);
        finishedPaint.setStrokeWidth(finishedStrokeWidth);
        canvas.drawArc(ring, -90f, sweep, false, finishedPaint);

        textPaint.setColor(textColor);
        float baseline = ring.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(getText(), ring.centerX(), baseline, textPaint);
    }
}

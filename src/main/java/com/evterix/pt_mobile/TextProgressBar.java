/*
 * A ProgressBar that draws a text string centred over the bar. The text Paint takes its size from
 * a default TextView and uses a sans-serif typeface. setText, setTextColor and setTypeface change
 * the string or paint, remeasure textBounds and call drawableStateChanged. onDraw then places the
 * text using the view's size at draw time.
 */
package com.evterix.pt_mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TextProgressBar extends ProgressBar
{
    public String text = "";
    public Paint textPaint;
    public int textY;
    public Rect textBounds;

    public TextProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDefaultTextStyle(context);
    }

    /**
     * The view has not been laid out during construction, so getWidth and getHeight are 0 here;
     * onDraw recomputes the position.
     */
    private void setDefaultTextStyle(Context context)
    {
    	// Default properties from TextView
        TextView textView = new TextView(context);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textView.getTextSize());
        textPaint.setTypeface(Typeface.SANS_SERIF);

        textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int x = getWidth() / 2 - textBounds.centerX();
        textY = getHeight() / 2 - textBounds.centerY();
    }

    public Rect getMinBounds()
    {
    	// A fresh Rect is measured so callers get the text size without touching the shared
    	// textBounds.
    	Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        
        return bounds;
    }

    @Override
    public final synchronized void onDraw(Canvas canvas)
    {
        // The bar is drawn first so the text lands on top of it.
        super.onDraw(canvas);
        
        // Subtracting the bounds' centre centres the glyphs: with height 40 and bounds top -14,
        // bottom 4, centerY is -5, so the baseline is at 20 + 5 = 25.
        textY = getHeight() / 2 - textBounds.centerY();
        int x = getWidth() / 2 - textBounds.centerX();
        canvas.drawText(text, x, textY, textPaint);
    }

    public synchronized void setText(String text)
    {
        this.text = text;

        // onDraw centres the text using textBounds, so the bounds are remeasured for the new
        // string.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int x = getWidth() / 2 - textBounds.centerX();
        textY = getHeight() / 2 - textBounds.centerY();

        this.drawableStateChanged();
    }

    public void setTextColor(int color)
    {
        textPaint.setColor(color);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int x = getWidth() / 2 - textBounds.centerX();
        textY = getHeight() / 2 - textBounds.centerY();

        this.drawableStateChanged();
    }

    public void setTypeface(Typeface tf)
    {
        textPaint.setTypeface(tf);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int x = getWidth() / 2 - textBounds.centerX();
        textY = getHeight() / 2 - textBounds.centerY();

        this.drawableStateChanged();
    }
}

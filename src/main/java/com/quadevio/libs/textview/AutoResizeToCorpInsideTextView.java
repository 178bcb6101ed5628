/*
 * A TextView that uses binary search to find the largest text size at which its text fits the
 * inner width and height over maxLines lines. onLayout runs resizeText when the layout changed or
 * a size change is pending. The search starts from the size last given to setTextSize and writes
 * its result only to the paint, so each later resize starts again from the requested size.
 * maxLines, line spacing and typeface are copied from their setters so the measurements match what
 * the view draws.
 */
package com.quadevio.libs.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeToCorpInsideTextView extends TextView {

    public interface OnResizeListener {
    }

    private boolean pendingResize = false;

    private float maxTextSize = 999;
    private float minTextSize = 5;
    private float spacingMult = 1.0f;
    private float spacingAdd = 1;
    private float currentTextSize;
    private Typeface typeface;
    private int maxLines = 1;

    public AutoResizeToCorpInsideTextView(Context context) {
        this(context, null);
    }

    public AutoResizeToCorpInsideTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeToCorpInsideTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        currentTextSize = getTextSize();

        // Reads android:maxLines from the layout and uses one line when it is absent.
        TypedArray tArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        maxLines = tArray.getInt(0, 1);
        tArray.recycle();

    }

    /**
     * Height of one laid-out line holding a single fixed character at the given width, used as the
     * line height for the current paint size.
     */
    private int measureTextHeight(TextPaint textPaint, int textWidth) {
        final CharSequence text = "國";
        StaticLayout textLocationLayout = new StaticLayout(text, textPaint,
                textWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, true);
        return textLocationLayout.getHeight();
    }

    /**
     * Estimates each line's width as the full single-line width split evenly over maxLines,
     * without regard to where lines would really break.
     */
    private int measureTextWidth(CharSequence text, TextPaint textPaint) {
        return (int) (textPaint.measureText(text.toString())/maxLines);
    }

    public void resizeText() {
        final int h = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
        final int w = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        resizeText(w, h);
    }

    public void resizeText(int width, int height) {
        if (maxLines < 1) {
            maxLines = 1;
        }
        if (height <= 0 || width <= 0) {
            return;
        }
        float targetTextSize = currentTextSize;
        float lowerTextSize = minTextSize;
        float upperTextSize = maxTextSize;

        if (targetTextSize < lowerTextSize) {
            targetTextSize = lowerTextSize;
        }
        if (targetTextSize > upperTextSize) {
            targetTextSize = upperTextSize;
        }

        TextPaint p = getPaint();
        if (typeface != null) {
            p.setTypeface(typeface);
        }

        CharSequence currentText = getText();

        // Text longer than five characters gets one extra character per line, which leaves a
        // margin in the width check.
        if (currentText.length() > 5) {
            for (int i = 0; i < maxLines; i++) {
                currentText += "國";
            }
        }

        // Height budget per line: the inner height split evenly over maxLines.
        float textHeight = height * 1.0f / maxLines;

        int tempHeight;
        int tempWidth;

        // Binary search between the lower and upper size bounds
        while (true) {
            p.setTextSize(targetTextSize);
            tempHeight = measureTextHeight(p,width);
            tempWidth = measureTextWidth(currentText, p);

            float nextTextSize;
            // A size that fails either check becomes the upper bound, a size that fits becomes the
            // lower bound, and the next try is the midpoint. Example starting at 40: it fits, so
            // the bounds are 40 and 999 and the next try is 519.5; if that fails, the next is
            // 279.75.
            if (tempHeight > textHeight || tempWidth > width) {
                upperTextSize = targetTextSize;
                nextTextSize = (lowerTextSize + upperTextSize) / 2f;
            } else {
                lowerTextSize = targetTextSize;
                nextTextSize = (lowerTextSize + upperTextSize) / 2f;
            }

            // Stops once the step is one unit or less. While still climbing, one unit is taken
            // off, but the size never goes below 5.
            if (Math.abs(nextTextSize - targetTextSize) <= 1f) {
                if (nextTextSize > targetTextSize) {
                    nextTextSize -= 1f;

                    if (nextTextSize < 5f) {
                        nextTextSize = 5f;
                    }
                }
                targetTextSize = nextTextSize;
                break;
            }
            targetTextSize = nextTextSize;

        }


        // Only the paint changes here, not currentTextSize, so the next resize searches again from
        // the requested size.
        p.setTextSize(targetTextSize);
        this.setLineSpacing(spacingAdd, spacingMult);

        pendingResize = false;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // onSizeChanged sets pendingResize, so a size change resizes on the next layout even when
        // changed is false.
        if (changed || pendingResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
            if (isVerticalScrollBarEnabled()) {
                scrollTo(0, 5);
            } else if (isHorizontalScrollBarEnabled()) {
                scrollTo(5, 0);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            pendingResize = true;
        }
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingMult = mult;
        spacingAdd = add;
    }

    /**
     * Kept in step with TextView so the search divides the width and height over the same line
     * count the view uses.
     */
    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        currentTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        currentTextSize = getTextSize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        typeface = tf;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        typeface = tf;
    }
}

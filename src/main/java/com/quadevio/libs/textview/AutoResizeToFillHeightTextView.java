package com.quadevio.libs.textview;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Steps the text size in 2 px increments, within min and max, until the text fills the available
 * height.
 */
public class AutoResizeToFillHeightTextView extends AlwaysMarqueeTextView {
    public interface OnResizeListener {
    }

    private boolean pendingResize = false;

    private float maxTextSize = 999;
    private float minTextSize = 20;
    private float spacingMult = 1.0f;
    private float spacingAdd = 0;
    private float currentTextSize;

    public AutoResizeToFillHeightTextView(Context context) {
        this(context, null);
    }

    public AutoResizeToFillHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeToFillHeightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        currentTextSize = getTextSize();
    }

    /**
     * Leaves the paint at textSize as a side effect, so the last call decides the paint size.
     */
    private int measureTextHeight(CharSequence text, TextPaint textPaint, int textWidth, float textSize) {
        textPaint.setTextSize(textSize);
        return new StaticLayout(text, textPaint,
                textWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, true).getHeight();
    }

    public void resizeText(int width, int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text or if the text size has not been initialized.
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || currentTextSize == 0) {
            return;
        }
        TextPaint p = getPaint();
        float curTextSize = currentTextSize;
        // If there is a max text size set, use the lesser of that and the
        // default text size.
        if (maxTextSize > 0) {
            // Starts from the smaller of the requested size and the maximum.
            curTextSize = Math.min(currentTextSize, maxTextSize);
        }
        int textHeight = measureTextHeight(text, p,width,curTextSize);
        // Shrink while too tall, then grow while there is room left
        while (textHeight > height && curTextSize > this.minTextSize){
            curTextSize = Math.max(curTextSize-2, minTextSize);
            textHeight = measureTextHeight(text, p,width,curTextSize);
        }
        // A step is taken only when the larger size still fits the height
        while (curTextSize < this.maxTextSize
                && measureTextHeight(text, p,width,Math.min(curTextSize+2, maxTextSize)) <= height){
            curTextSize = Math.min(curTextSize+2, maxTextSize);
        }

        // Apply the final size and reset the line spacing
        p.setTextSize(curTextSize);
        setLineSpacing(spacingAdd, spacingMult);
        pendingResize = false;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed || pendingResize) {
            int widthLimit = (r - l) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int heightLimit = (b - t) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
            // Sets the text again so the layout is rebuilt with the new paint size.
            setText(getText());
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only flags the change; the resize happens in onLayout.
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
     * Set the upper text size limit and invalidate the view.
     *
     * @param maxTextSize
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Set the lower text size limit and invalidate the view.
     *
     * @param minTextSize
     */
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

}

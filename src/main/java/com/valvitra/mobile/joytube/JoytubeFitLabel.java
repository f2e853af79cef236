/*
 * onMeasure runs the fit only when the padded width or the text differs from the last pair it
 * fitted. fit then walks the text size down in half-sp steps, starting from the size the view had
 * at its first measure, until the check passes or the floor is reached. Because that starting size
 * is read once and every fit starts from it, a later fit can make the text larger again as well as
 * smaller.
 */
package com.valvitra.mobile.joytube;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shrinks its text until every word fits on one line at the view's
 * measured width and the whole text takes at most two lines. Runs at measure time via
 * setTextSize.
 */
public class JoytubeFitLabel extends AppCompatTextView {
    // Shrink floor in sp.
    private static final float MIN_SP = 7f;
    private float mMaxPx = -1f;
    private CharSequence mFitText;
    private int mFitWidth = -1;

    public JoytubeFitLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxPx < 0) mMaxPx = getTextSize();
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // A width of zero or less, such as under an unspecified spec or with padding wider than
        // the view, leaves the current size untouched.
        if (available > 0 && (available != mFitWidth || !getText().equals(mFitText))) {
            mFitWidth = available;
            mFitText = getText();
            fit(available);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fit(int availablePx) {
        String text = getText().toString();
        // Splitting on runs of whitespace gives the words that must each fit the width alone,
        // since a wrapping layout would otherwise break inside a word that is too long.
        String[] words = text.split("\\s+");
        float minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SP,
                getResources().getDisplayMetrics());
        float stepPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0.5f,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxPx;
        while (size > minPx) {
            paint.setTextSize(size);
            boolean fits = true;
            for (String word : words) {
                if (paint.measureText(word) > availablePx) { fits = false; break; }
            }
            if (fits) {
                // Words fitting alone isn't enough: the wrapped text must also stay
                // within two lines.
                StaticLayout layout = StaticLayout.Builder
                        .obtain(text, 0, text.length(), paint, availablePx)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .build();
                if (layout.getLineCount() <= 2) break;
            }
            size -= stepPx;
        }
        // When the loop runs out, size can end up to one step below the floor and is clamped back.
        // For example, a start of 7.3sp fails, drops to 6.8sp, the loop stops, and 7sp is applied.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minPx));
    }
}

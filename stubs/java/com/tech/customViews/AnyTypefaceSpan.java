// Stand-in for the outside views library com.tech.customViews (no registry serves it): a span with an asset font.
package com.tech.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws and measures its text with the font loaded from the app's assets under the
 * given file name, e.g. "Roboto-Condensed.ttf" for assets/Roboto-Condensed.ttf.
 */
public class AnyTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public AnyTypefaceSpan(Context context, String fontFileName) {
        mTypeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}

/*
 * All three constructors call init, so the typeface is set whether the view is built in code or
 * inflated from XML, with or without a default style attribute.
 */
package com.sydalin.vhs.camcorder.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the VCR font from the assets.
 */
public class RDCustomFontTextView extends TextView {

    public RDCustomFontTextView(Context context) {
        super(context);
        init();
    }

    public RDCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RDCustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Creates the typeface from the asset file again for each view built.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Fonts/VCR_OSD_MONO_1_001.ttf"));
    }
}

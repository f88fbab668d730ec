/*
 * A TextView that draws its text in Arial Black from the app's assets; each constructor calls
 * init, which loads the typeface once into a static cache separate from the button's and applies
 * it.
 */
package io.wings.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ArialBlackTextView extends TextView {

    private static Typeface arialBlack = null;

    public ArialBlackTextView(Context context) {
        super(context);

        init();
    }

    public ArialBlackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ArialBlackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        if (arialBlack == null)
            arialBlack = Typeface.createFromAsset(getContext().getAssets(), "arial-black.ttf");

        setTypeface(arialBlack);
    }
}

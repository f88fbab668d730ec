/*
 * A Button that draws its text in Arial Black loaded from the app's assets; each constructor ends
 * in init, which creates the typeface once into a static field shared by all instances and applies
 * it.
 */
package io.wings.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ArialBlackButton extends Button {

    private static Typeface arialBlack = null;

    public ArialBlackButton(Context context) {
        super(context);

        init();
    }

    public ArialBlackButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ArialBlackButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        if (arialBlack == null)
            arialBlack = Typeface.createFromAsset(getContext().getAssets(), "arial-black.ttf");

        setTypeface(arialBlack);
    }
}

/*
 * An image view created from code with wrap-content size and a 3dp right margin, converted to
 * pixels with AppHelper.dpToPx, to space it from the view after it.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.taltator.flitrack.vts.extra.AppHelper;

public class SpacedImageView extends AppCompatImageView {
    public SpacedImageView(Context context) {
        super(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, AppHelper.dpToPx(context, 3), 0);
        setLayoutParams(layoutParams);
    }
}

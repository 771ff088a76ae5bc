/*
 * Shows the lay_progress layout as a modal dialog that the user can't cancel, on a transparent
 * window background.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.ButterKnife;

import com.taltator.mytrack.vts.R;

import java.util.Objects;

public class ProgressDialog extends AppCompatDialog {
    /**
     * Package-private, so only code in this package can create it.
     */
    ProgressDialog(Context context, int theme) {
        super(context, theme);
        initLayout(context);
    }

    private void initLayout(Context context) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.lay_progress, null);
        setContentView(inflate);
        ButterKnife.bind(this, inflate);
        setCancelable(false);
        Window window = getWindow();
        // Fails fast with NullPointerException if the dialog has no window.
        Objects.requireNonNull(window);
        // A transparent background, so only the inflated layout is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}

/*
 * Shows the lay_progress layout as a modal wait dialog on a transparent window, so only the
 * layout's own views appear.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.ButterKnife;

import com.taltator.mytrack.vts.R;

public class LoadingDialog extends AppCompatDialog {
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        View inflate = LayoutInflater.from(context).inflate(R.layout.lay_progress, null);
        setContentView(inflate);
        ButterKnife.bind(this, inflate);
        // Not cancelable, so Back and outside taps leave it open; the caller must dismiss it.
        setCancelable(false);
        // The window is not null-checked here.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}

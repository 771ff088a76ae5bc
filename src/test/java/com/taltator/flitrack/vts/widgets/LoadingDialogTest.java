/*
 * Opens a LoadingDialog and then a ProgressDialog on a test activity, and checks that each shows a
 * ProgressBar first in its layout, stays open on back, and closes only on dismiss().
 */
package com.taltator.flitrack.vts.widgets;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {
    @Test
    public void theSpinnerStaysUntilTheCallerClosesIt() {
        AppCompatActivity activity = DialogHost.activity();
        for (AppCompatDialog dialog : new AppCompatDialog[]{
                new LoadingDialog(activity, R.style.FullScreenDialogUpDownAnimation),
                new ProgressDialog(activity, R.style.FullScreenDialogUpDownAnimation)}) {
            dialog.show();
            // The content frame's first child is the dialog's own layout, whose first child must
            // be the spinner.
            ViewGroup overlay = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
            assertFalse(dialog.isShowing());
        }
    }
}

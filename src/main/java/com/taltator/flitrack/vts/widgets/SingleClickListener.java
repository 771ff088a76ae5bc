/*
 * Adapts a one-argument function to View.OnClickListener, passing the clicked view straight to it
 * on every click.
 */
package com.taltator.flitrack.vts.widgets;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class SingleClickListener implements View.OnClickListener {
    private final Function1<? super View, Unit> callback;

    SingleClickListener(Function1<? super View, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        this.callback.invoke(view);
    }
}

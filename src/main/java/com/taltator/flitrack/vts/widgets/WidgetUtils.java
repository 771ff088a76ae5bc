/*
 * View helpers: inflating a layout against a parent, and attaching a function as a click listener
 * through SingleClickListener.
 */
package com.taltator.flitrack.vts.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class WidgetUtils {
    public static final View inflate(ViewGroup viewGroup, int layoutId, boolean attachToRoot) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, attachToRoot);
        return inflate;
    }

    /**
     * Bit 2 in mask marks attachToRoot as omitted, defaulting it to false, so the view gets the
     * parent's layout params but is not added to it.
     */
    public static View inflate$default(ViewGroup viewGroup, int layoutId, boolean attachToRoot, int mask, Object marker) {
        if ((mask & 2) != 0) {
            attachToRoot = false;
        }
        return inflate(viewGroup, layoutId, attachToRoot);
    }

    public static final void setSingleClickListener(View view, Function1<? super View, Unit> action) {
        view.setOnClickListener(new SingleClickListener(action));
    }
}

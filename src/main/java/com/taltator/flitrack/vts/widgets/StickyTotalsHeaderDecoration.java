/*
 * Draws a date header with per-day totals over a RecyclerView list. One header view is inflated
 * from headerLayoutId on the first draw and laid out once to the list's width. After that, for
 * each visible child, the SectionCallback supplies a section title and up to four totals, which
 * are written into the header's text views before it is drawn above that child. getItemOffsets
 * reserves headerOffset pixels above rows the callback marks as header positions, leaving room for
 * the drawn header.
 */
package com.taltator.flitrack.vts.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StickyTotalsHeaderDecoration extends RecyclerView.ItemDecoration {
    /**
     * Source of titles, totals and header positions, all looked up by adapter position.
     */
    private final SectionCallback callback;
    private AppCompatTextView dateView;
    private AppCompatTextView distanceView;
    private AppCompatTextView durationView;
    private View headerView;
    private final int headerLayoutId;
    private final int headerOffset;
    private AppCompatTextView alertsView;
    private final boolean headerAtTop;
    private AppCompatTextView tripsView;

    public interface SectionCallback {
        ArrayList<String> getSectionItems(int position);

        boolean isHeaderPosition(int position);

        String getSectionTitle(int position);
    }

    public StickyTotalsHeaderDecoration(int headerLayoutId, int headerOffset, boolean headerAtTop, SectionCallback sectionCallback) {
        this.headerLayoutId = headerLayoutId;
        this.headerOffset = headerOffset;
        this.headerAtTop = headerAtTop;
        this.callback = sectionCallback;
    }

    /**
     * Draws the header so its bottom meets the top of the given child. Example: child top 200 and
     * header height 60 draw it at y 140; a child top of 40 gives -20, which headerAtTop clamps to
     * 0, while otherwise the header is drawn partly above the list.
     */
    private final void drawHeader(Canvas canvas, View view, View header) {
        canvas.save();
        if (this.headerAtTop) {
            // Keep the header pinned at the top edge
            Intrinsics.checkNotNull(header);
            canvas.translate(0.0f, (float) Math.max(0, view.getTop() - header.getHeight()));
        } else {
            Intrinsics.checkNotNull(header);
            canvas.translate(0, view.getTop() - header.getHeight());
        }
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * Measures the header at exactly the list's width, less the list's padding and per the
     * header's layout params, with unbounded height, then lays it out at the origin so drawing
     * uses its measured size. It runs only once, when the header is created.
     */
    private final void layoutHeader(View view, ViewGroup viewGroup) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(viewGroup.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(viewGroup.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, viewGroup.getPaddingLeft() + viewGroup.getPaddingRight(), view.getLayoutParams().width);
        Intrinsics.checkNotNull(view);
        view.measure(childWidthSpec, ViewGroup.getChildMeasureSpec(heightSpec, viewGroup.getPaddingTop() + viewGroup.getPaddingBottom(), view.getLayoutParams().height));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, recyclerView, state);
        // Only rows the callback marks as header positions get the extra top gap; others keep the
        // default offsets.
        if (this.callback.isHeaderPosition(recyclerView.getChildAdapterPosition(view))) {
            outRect.top = this.headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);
        // Creation waits for the first draw because it needs the RecyclerView's context; the text
        // views are cached for reuse on every frame.
        if (this.headerView == null) {
            View header = LayoutInflater.from(recyclerView.getContext()).inflate(this.headerLayoutId, recyclerView, false);
            this.headerView = header;
            this.dateView = header != null ? header.findViewById(R.id.tvDate) : null;
            this.tripsView = header != null ? header.findViewById(R.id.tvSingleDateTotalTrip) : null;
            this.distanceView = header != null ? header.findViewById(R.id.tvSingleDateTotalDistance) : null;
            this.durationView = header != null ? header.findViewById(R.id.tvSingleDateTotalDuration) : null;
            this.alertsView = header != null ? header.findViewById(R.id.tvSingleDateTotalAlerts) : null;
            layoutHeader(this.headerView, recyclerView);
        }
        int childCount = recyclerView.getChildCount();
        // Title of the last child that got a header in this pass; it is reset on each frame.
        String lastTitle = "";
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);
            String sectionTitle = this.callback.getSectionTitle(position);
            // The header's text is rewritten for every visible child, even those that get no
            // header, so it always shows the section of the child it is drawn for.
            AppCompatTextView titleView = this.dateView;
            if (titleView != null) {
                titleView.setText(sectionTitle);
            }
            int index = 0;
            // Values map by order to trips, distance, duration and alerts; a fifth or later value
            // has no view and is skipped.
            for (String value : this.callback.getSectionItems(position)) {
                AppCompatTextView textView = null;
                int next = index + 1;
                if (index >= 0) {
                    if (index == 0) {
                        textView = this.tripsView;
                    } else if (index == 1) {
                        textView = this.distanceView;
                    } else if (index == 2) {
                        textView = this.durationView;
                    } else if (index == 3) {
                        textView = this.alertsView;
                    }
                    if (textView != null) {
                        textView.setText(value);
                    }
                    index = next;
                } else {
                    // The counter goes negative only if it overflows past Integer.MAX_VALUE, and
                    // then the iteration stops with an exception.
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
            }
            // A header is drawn at the first child of each new title from top to bottom and at
            // every header position. Example: titles A, A, B with no header positions draw headers
            // at children 0 and 2.
            if (!Intrinsics.areEqual(lastTitle, sectionTitle) || this.callback.isHeaderPosition(position)) {
                drawHeader(canvas, child, this.headerView);
                lastTitle = sectionTitle;
            }
        }
    }
}

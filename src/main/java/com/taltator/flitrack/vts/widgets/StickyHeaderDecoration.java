/*
 * Draws floating section headers over a RecyclerView from one shared header view, inflated on
 * first use. getItemOffsets reserves headerOffset pixels above each item that the callback marks
 * as a header position. onDrawOver walks the visible children in layout order and sets the shared
 * header's text to each child's section text. It draws the header just above a child when that
 * text differs from the last drawn one or when the child is a header position. With headerAtTop, a
 * header that would start above the list is pinned at its top edge.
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

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface StickyHeaderCallback {
        boolean isHeaderPosition(int itemPosition);
        CharSequence getHeaderText(int itemPosition);
    }

    private final int headerOffset;
    private final boolean headerAtTop;
    private final StickyHeaderCallback callback;
    private View headerView;
    private int layoutId;
    /**
     * One TextView is reused for every header drawn, and its text is overwritten for each child
     * before drawing.
     */
    private AppCompatTextView headerText;

    public StickyHeaderDecoration(int headerOffset, boolean headerAtTop, StickyHeaderCallback callback) {
        this.headerOffset = headerOffset;
        this.headerAtTop = headerAtTop;
        this.callback = callback;
        this.layoutId = R.layout.lay_sticky_header_trip_detail;
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        // With headerAtTop, a negative offset is clamped to 0; for example, a child at top 20 with
        // a 50 px header gives -30 and is drawn at 0. Otherwise the header may sit partly above
        // the list.
        float headerDy = headerAtTop ? Math.max(0, child.getTop() - headerView.getHeight()) : (child.getTop() - headerView.getHeight());
        c.translate(0, headerDy);
        headerView.draw(c);
        c.restore();
    }

    private void measureAndLayout(View headerView, ViewGroup layoutParent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(layoutParent.getWidth(), View.MeasureSpec.EXACTLY);
        // The height is unspecified so the header takes its own content height rather than the
        // list's.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(layoutParent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int widthChildSpec = ViewGroup.getChildMeasureSpec(widthSpec, layoutParent.getPaddingLeft() + layoutParent.getPaddingRight(), headerView.getLayoutParams().width);
        int heightChildSpec = ViewGroup.getChildMeasureSpec(heightSpec, layoutParent.getPaddingTop() + layoutParent.getPaddingBottom(), headerView.getLayoutParams().height);

        headerView.measure(widthChildSpec, heightChildSpec);
        // Laid out at the origin; drawHeader places it by translating the canvas instead.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A view being removed can report NO_POSITION (-1), and that value is passed to the
        // callback as it is.
        int position = parent.getChildAdapterPosition(view);
        if (callback.isHeaderPosition(position)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // Inflated and measured on the first draw, when the parent's width is already known.
        if (headerView == null) {
            headerView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            headerText = headerView.findViewById(R.id.list_item_section_text);
            measureAndLayout(headerView, parent);

        }

        // Compared against each child's text, so one header is drawn per run of children sharing a
        // text, plus one at every header position.
        CharSequence prevHeaderText = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            CharSequence headerText = callback.getHeaderText(position);
            // Drawing follows right after the text is set, so each drawn copy shows its own
            // child's section text.
            this.headerText.setText(headerText);

            // draw header
            if ((!prevHeaderText.equals(headerText)) || (callback.isHeaderPosition(position))){
                // drawHeader restores the canvas afterwards, so the next child's translation
                // starts from the unshifted canvas.
                drawHeader(canvas, child, headerView);
                prevHeaderText = headerText;
            }
        }
    }

}

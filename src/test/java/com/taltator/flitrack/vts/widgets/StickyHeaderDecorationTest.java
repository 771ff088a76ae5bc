/*
 * Lays out a plain eight-row RecyclerView and draws it into a bitmap to check two sticky header
 * decorations. One is StickyHeaderDecoration with a text callback; the other is
 * StickyTotalsHeaderDecoration with a layout, a title and totals. Each must reserve its 30-pixel
 * height above section starts only and draw a white header holding dark text over the top of the
 * black list.
 */
package com.taltator.flitrack.vts.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which the bitmap checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickyHeaderDecorationTest {
    /** Eight plain rows on black; rows 0 and 4 start a section. */
    private static RecyclerView list(AppCompatActivity activity, RecyclerView.ItemDecoration decoration) {
        RecyclerView list = new RecyclerView(activity);
        list.setBackgroundColor(Color.BLACK);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Each row is 40 pixels, and rows 0 and 4 get 30-pixel headers: 8 × 40 + 2 × 30 =
                // 380 of the 400 pixels. So all rows are laid out and child i is row i.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 8;
            }
        });
        list.addItemDecoration(decoration);
        // Measuring and laying out by hand gives the list its 200 by 400 size without a window,
        // which the decoration offsets and drawing need.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        return list;
    }

    private static int topLeftAfterDrawing(RecyclerView list) {
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // Pixel (2, 2) lies inside the 30-pixel header strip, so black there would mean no header
        // was drawn over the list.
        return bitmap.getPixel(2, 2);
    }

    /** Whether the header drawn at the top holds text: dark pixels on its white. */
    private static boolean headerShowsText(RecyclerView list) {
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // Scans only the top 30 rows, the header's height; on its white, a red channel below 128
        // marks a dark pixel.
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 200; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sectionStartsGetRoomAndTheHeaderIsDrawnAtTheTop() {
        AppCompatActivity activity = DialogHost.activity();
        RecyclerView list = list(activity, new StickyHeaderDecoration(30, true, new StickyHeaderDecoration.StickyHeaderCallback() {
            @Override
            public boolean isHeaderPosition(int position) {
                // Rows 0 and 4 start sections, giving the eight rows two sections of four.
                return position % 4 == 0;
            }

            @Override
            public CharSequence getHeaderText(int position) {
                return position < 4 ? "Monday" : "Tuesday";
            }
        }));
        assertEquals(30, list.getLayoutManager().getTopDecorationHeight(list.getChildAt(0)));
        assertEquals(0, list.getLayoutManager().getTopDecorationHeight(list.getChildAt(1)));
        assertEquals(Color.WHITE, topLeftAfterDrawing(list));
        assertTrue(headerShowsText(list));

        list = list(activity, new StickyTotalsHeaderDecoration(R.layout.lay_sticky_header_date_totals, 30, true, new StickyTotalsHeaderDecoration.SectionCallback() {
            @Override
            public ArrayList<String> getSectionItems(int position) {
                return new ArrayList<>(Arrays.asList("3 trips", "42 km", "1 h", "0 alerts"));
            }

            @Override
            public boolean isHeaderPosition(int position) {
                return position % 4 == 0;
            }

            @Override
            public String getSectionTitle(int position) {
                return position < 4 ? "01-05-2024" : "02-05-2024";
            }
        }));
        // Row 4, the second section start, also gets the offset, so headers are not reserved for
        // the first row only.
        assertEquals(30, list.getLayoutManager().getTopDecorationHeight(list.getChildAt(4)));
        assertEquals(Color.WHITE, topLeftAfterDrawing(list));
        assertTrue(headerShowsText(list));
    }
}

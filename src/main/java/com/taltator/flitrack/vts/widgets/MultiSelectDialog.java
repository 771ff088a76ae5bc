/*
 * Presents a searchable, checkable list of SpinnerItem rows in a dialog and reports the applied
 * choice through a SelectionCallback. Callers load rows with setItems or preset checks with
 * setCheckedId, and both record the id string in selectedId and push it to the
 * SpinnerMultiSelectAdapter. Checks made in the list stay provisional: the apply menu joins them
 * into a new selectedId and fires the callback with the ids and a readable summary, while the
 * toolbar navigation button and Back reset the adapter to the last selectedId. The apply,
 * navigation and Back paths all close through dismiss, which clears the search box and hides the
 * keyboard.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.res.callbacks.SelectionCallback;
import com.taltator.flitrack.vts.adapters.SpinnerMultiSelectAdapter;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.models.SpinnerItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MultiSelectDialog extends AppCompatDialog {
    /**
     * Built in the constructor; it holds the live check state that selectedId is copied into and
     * read back from.
     */
    private SpinnerMultiSelectAdapter adapter;
    private Context context;
    private SelectionCallback selectionCallback;
    /**
     * Last applied or caller-supplied id string, used as the restore point when checks are
     * discarded; starts as "" and becomes null only if apply runs without an adapter.
     */
    private String selectedId;

    public MultiSelectDialog(Context context, int theme, boolean isVehicleSpinner) {
        super(context, theme);
        this.selectedId = "";
        setCancelable(false);
        setContentView(LayoutInflater.from(context).inflate(R.layout.lay_dialog_multi_selection, null));
        this.context = context;
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Cancel path: reverting the adapter to the last applied ids drops any checks made
                // since, so the next opening shows the previous selection.
                if (MultiSelectDialog.this.selectedId != null) {
                    SpinnerMultiSelectAdapter adapter = MultiSelectDialog.this.getAdapter();
                    if (adapter != null) {
                        adapter.setCheckedIds(MultiSelectDialog.this.selectedId);
                    }
                }
                MultiSelectDialog.this.dismiss();
            }
        });
        ((Toolbar) findViewById(R.id.toolbar)).inflateMenu(R.menu.menu_apply);
        ((Toolbar) findViewById(R.id.toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                // Acts only for the apply item and only while the dialog is showing.
                if (menuItem.getItemId() == R.id.menu_apply && MultiSelectDialog.this.isShowing()) {
                    MultiSelectDialog multiSelectDialog = MultiSelectDialog.this;
                    SpinnerMultiSelectAdapter adapter = multiSelectDialog.getAdapter();
                    // isVehicleSpinner is fixed at construction and is passed through to
                    // joinSelectedIds unchanged.
                    multiSelectDialog.selectedId = adapter != null ? adapter.joinSelectedIds(isVehicleSpinner) : null;
                    SpinnerMultiSelectAdapter adapter2 = MultiSelectDialog.this.getAdapter();
                    if (adapter2 != null) {
                        // Re-applies the joined string so the adapter's check state matches the
                        // value reported below.
                        adapter2.setCheckedIds(MultiSelectDialog.this.selectedId);
                    }
                    SelectionCallback selectionCallback = MultiSelectDialog.this.selectionCallback;
                    if (selectionCallback != null) {
                        String ids = MultiSelectDialog.this.selectedId;
                        // Throws if the adapter was missing and selectedId became null.
                        Intrinsics.checkNotNull(ids);
                        selectionCallback.onSelectionApplied(ids, MultiSelectDialog.this.getSelectedSummary());
                    }
                    MultiSelectDialog.this.dismiss();
                }
                // Returning false reports the menu event as not consumed.
                return false;
            }
        });
        this.adapter = new SpinnerMultiSelectAdapter(context);
        BaseRecyclerView baseRecyclerView = findViewById(R.id.rvData);
        baseRecyclerView.setAdapter(this.adapter);
        baseRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        ((SearchView) findViewById(R.id.searchView)).setOnQueryTextListener(new SearchQueryListener());
        BaseItemAdapter baseAdapter = this.adapter;
        if (baseAdapter != null) {
            baseAdapter.setLabelProvider(new SpinnerItemTextProvider());
        }
    }

    public MultiSelectDialog(Context context, int theme, boolean isVehicleSpinner, int mask, DefaultConstructorMarker marker) {
        // Bit 4 in mask marks isVehicleSpinner as omitted, and it then defaults to false.
        this(context, theme, (mask & 4) != 0 ? false : isVehicleSpinner);
    }

    public final SpinnerMultiSelectAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Every close path ends here, so the next opening starts with an empty query, an unfocused
     * search box and the keyboard hidden.
     */
    @Override
    public void dismiss() {
        ((SearchView) findViewById(R.id.searchView)).setQuery("", false);
        ((SearchView) findViewById(R.id.searchView)).clearFocus();
        AppHelper.hideKeyboard(this.context, (BaseRecyclerView) findViewById(R.id.rvData));
        super.dismiss();
    }

    /**
     * Builds the text for the applied choice: "All" when id "0" is checked, the first checked name
     * plus the count of the others when more than two ids are checked, otherwise the checked names
     * joined by commas. Example: names A, B, C give "A  +2"; names A and B give "A,B".
     */
    public final String getSelectedSummary() {
        ArrayList<String> checkedNames;
        SpinnerMultiSelectAdapter spinnerMultiSelectAdapter = this.adapter;
        ArrayList<String> arrayList = null;
        ArrayList<String> checkedIds = spinnerMultiSelectAdapter != null ? spinnerMultiSelectAdapter.getCheckedIds() : null;
        Intrinsics.checkNotNull(checkedIds);
        // Id "0" stands for all items
        if (checkedIds.contains("0")) {
            return "All";
        }
        // The branch is chosen by the number of checked ids, while the figure after "+" is one
        // less than the number of checked names.
        if (checkedIds.size() > 2) {
            StringBuilder sb = new StringBuilder();
            SpinnerMultiSelectAdapter spinnerMultiSelectAdapter2 = this.adapter;
            if (!(spinnerMultiSelectAdapter2 == null || (checkedNames = spinnerMultiSelectAdapter2.getCheckedTexts()) == null)) {
                arrayList = checkedNames;
            }
            Intrinsics.checkNotNull(arrayList);
            sb.append(arrayList.get(0));
            sb.append("  +");
            SpinnerMultiSelectAdapter spinnerMultiSelectAdapter3 = this.adapter;
            ArrayList<String> names = spinnerMultiSelectAdapter3 != null ? spinnerMultiSelectAdapter3.getCheckedTexts() : null;
            Intrinsics.checkNotNull(names);
            sb.append(String.valueOf(names.size() - 1));
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        SpinnerMultiSelectAdapter spinnerMultiSelectAdapter4 = this.adapter;
        if (!(spinnerMultiSelectAdapter4 == null || (checkedNames = spinnerMultiSelectAdapter4.getCheckedTexts()) == null)) {
            arrayList = checkedNames;
        }
        Intrinsics.checkNotNull(arrayList);
        for (String name : arrayList) {
            // Prefixes a comma on every name but the first, so no separator appears at either end.
            if (sb2.length() > 0) {
                name = "," + name;
            }
            sb2.append(name);
        }
        return sb2.toString();
    }

    /**
     * Back discards unapplied checks the same way as the navigation button: the adapter is reset
     * to the last selectedId before dismiss.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        String id = this.selectedId;
        if (id != null) {
            SpinnerMultiSelectAdapter spinnerMultiSelectAdapter = this.adapter;
            if (spinnerMultiSelectAdapter != null) {
                spinnerMultiSelectAdapter.setCheckedIds(id);
            }
        }
        dismiss();
    }

    /**
     * Presets the selection without invoking the callback; the given string also becomes the value
     * restored on cancel.
     */
    public final void setCheckedId(String checkId) {
        this.selectedId = checkId;
        SpinnerMultiSelectAdapter spinnerMultiSelectAdapter = this.adapter;
        if (spinnerMultiSelectAdapter != null) {
            spinnerMultiSelectAdapter.setCheckedIds(checkId);
        }
    }

    public final void setSelectionCallback(SelectionCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * Replaces the rows and their checked ids together; the id string is also kept as the cancel
     * restore point.
     */
    public final void setItems(ArrayList<SpinnerItem> list, String checkId) {
        this.selectedId = checkId;
        SpinnerMultiSelectAdapter spinnerMultiSelectAdapter = this.adapter;
        if (spinnerMultiSelectAdapter != null) {
            spinnerMultiSelectAdapter.setItems(list, this.selectedId);
        }
    }

    /**
     * Feeds search text into the adapter's Filter: each text change filters the rows, and
     * submitting filters once more and drops focus from the search box. Returning true from both
     * tells SearchView the query was handled.
     */
    private final class SearchQueryListener implements SearchView.OnQueryTextListener {
        public SearchQueryListener() {
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            Filter filter;
            // An exception from filtering while typing is printed and swallowed rather than
            // propagated.
            try {
                BaseItemAdapter adapter = MultiSelectDialog.this.getAdapter();
                if (!(adapter == null || (filter = adapter.getFilter()) == null)) {
                    filter.filter(newText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            Filter filter;
            BaseItemAdapter adapter = MultiSelectDialog.this.getAdapter();
            if (!(adapter == null || (filter = adapter.getFilter()) == null)) {
                filter.filter(query);
            }
            ((SearchView) MultiSelectDialog.this.findViewById(R.id.searchView)).clearFocus();
            return true;
        }
    }
}

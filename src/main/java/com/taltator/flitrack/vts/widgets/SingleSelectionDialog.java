/*
 * Shows a dialog with a searchable list of DefaultItem entries, where tapping a row picks that
 * entry. setItems passes the list and the preset id to the adapter, scrolls to that entry and
 * records each id's name. A row tap goes through finishSelection, which reads the adapter's id,
 * reports it with the name to onConfirm and closes the dialog. The toolbar arrow and the back key
 * instead reset the adapter to the saved id before closing. Every close clears the search and
 * hides the keyboard.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;
import java.util.Hashtable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SingleSelectionDialog extends AppCompatDialog {

    /**
     * Filled by setItems; entries from earlier calls stay, and a repeated id keeps the last name
     * put.
     */
    private final Hashtable<Integer,String> idToName=new Hashtable<>();
    private Function2<? super Integer, ? super String, Unit> onConfirm;
    private SingleSelectionAdapter adapter;
    /**
     * The last confirmed or preset id, used to reset the adapter when the dialog is left without a
     * tap.
     */
    private int selectedId;

    private final class SearchQueryListener implements SearchView.OnQueryTextListener {
        public SearchQueryListener() {}

        @Override
        public boolean onQueryTextChange(String newText) {
           // Errors from filtering on each keystroke are printed rather than thrown.
           try {
               adapter.getFilter().filter(newText);
           }catch (Exception e){
               e.printStackTrace();
           }
            // Returning true tells SearchView that the listener handled the change.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            adapter.getFilter().filter(query);
            ((SearchView)findViewById(R.id.searchView)).clearFocus();
            return true;
        }
    }

    private final void finishSelection(){
        // By now the adapter already holds the tapped id, so this copies it into the saved id
        // before reporting it.
        selectedId=adapter.getSelectedId();
        adapter.updateSelection(selectedId);
        if(onConfirm!=null){
            // The name comes from the adapter, which set it in the same click that stored the id.
            onConfirm.invoke(selectedId,adapter.getSelectedName());
        }
        dismiss();
    }



    public SingleSelectionDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The dialog cannot be cancelled by the base back handling or by outside touches, so the
        // listeners below and onBackPressed close it themselves.
        setCancelable(false);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_single_selection,null));
        ((Toolbar)findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_arrow_back);
        ((Toolbar)findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // Drops any change in the adapter by resetting it to the id saved before the dialog
               // was closed this way.
               adapter.updateSelection(selectedId);
               dismiss();
            }
        });

        // Created in the constructor so every later method can use it; the click listeners above
        // only touch it once they run.
        adapter=new SingleSelectionAdapter();
        BaseRecyclerView rvData=findViewById(R.id.rvData);
        rvData.setAdapter(adapter);
        rvData.setLayoutManager(new LinearLayoutManager(context));
        ((SearchView)findViewById(R.id.searchView)).setOnQueryTextListener(new SearchQueryListener());
        adapter.setLabelProvider(new DefaultItemLabelProvider());

       adapter.setOnItemClickListener(new SingleSelectionAdapter.OnItemClickListener() {
           @Override
           public final void onItemClick(int id) {
               // The id argument is ignored; finishSelection reads the same id back from the
               // adapter, which stored it before calling this.
               finishSelection();
           }
       });
    }

    public final void setTitle(String title){
        Toolbar toolbar=findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    public final void setOnConfirm(Function2<? super Integer, ? super String, Unit> onConfirm){
        this.onConfirm=onConfirm;
    }

    /**
     * Every close path ends here, so the search text and focus are cleared and the keyboard hidden
     * before the base dismiss runs.
     */
    @Override
    public void dismiss() {
        ((SearchView)findViewById(R.id.searchView)).setQuery("",false);
        ((SearchView)findViewById(R.id.searchView)).clearFocus();
        AppHelper.hideKeyboard(getContext(),(BaseRecyclerView)findViewById(R.id.rvData));
        super.dismiss();
    }


    public final void setItems(ArrayList<DefaultItem> items,int selectedId){
        this.selectedId=selectedId;
        // The adapter gets the selection in the same call, so the first bind already checks the
        // right row.
        adapter.setItemsWithSelection(items,selectedId);

        int len=items.size();
        // The scan stops at the first matching id, and if no id matches the list is not scrolled;
        // for example, ids [4, 7, 9] with selectedId 7 scroll to position 1.
        for(int i=0;i<len;i++){
            if(items.get(i).getId()==selectedId){
                ((BaseRecyclerView)findViewById(R.id.rvData)).scrollToPosition(i);
                break;
            }
        }

        for(DefaultItem item:items){
            idToName.put(item.getId(),item.getName());
        }
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, the base call does not close it, so the selection
        // is reset and dismiss is called here.
        super.onBackPressed();
        adapter.updateSelection(selectedId);
        dismiss();
    }

    public final SingleSelectionAdapter getAdapter() {
        return adapter;
    }
}

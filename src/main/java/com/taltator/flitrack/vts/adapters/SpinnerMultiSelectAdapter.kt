/*
 * Binds SpinnerItem rows into a checkbox list and converts their check state to and from
 * comma-separated id strings. Check state lives on the items themselves; views only mirror
 * isChecked when bound, and taps write to both. The id "0" acts as a select-all entry: tapping it
 * copies its new state to every item, and the setChecked methods check everything when given "0".
 * Items must be set before the setChecked methods run, because those methods only change items
 * that already exist.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.taltator.flitrack.vts.models.SpinnerItem
import com.taltator.flitrack.vts.widgets.BaseItemAdapter
import com.taltator.flitrack.vts.widgets.WidgetUtils
import com.taltator.mytrack.vts.R

class SpinnerMultiSelectAdapter constructor(private val context: Context) : BaseItemAdapter<SpinnerItem>() {

    override fun getLayoutId(): Int = R.layout.lay_multiselection_dialog_item

    /**
     * Update items list
     */
    fun setItems(items: ArrayList<SpinnerItem>, checkId: String) {
        setItems(items)
        notifyDataSetChanged()
    }

    /**
     * Get checked spinnerId list as csv
     */
    fun joinSelectedIds(isVehicleSpinner: Boolean): String {
        val b = StringBuilder()
        if (!isVehicleSpinner) {
            // find stops at the first checked "0" item; checked items before it stay in the
            // result, e.g. "3,0".
            getItems().find {
                if (it.spinnerId.equals("0", ignoreCase = true) && it.isChecked) {
                    // The "0" id is appended after any earlier checked ids, and returning true
                    // ends the search.
                    b.append((if (b.length > 0) "," else "") + it.spinnerId.toString())
                    true
                } else {
                    if (it.isChecked) {
                        val append = if (b.length > 0) "," else ""
                        b.append(append + it.spinnerId.toString())
                    }
                    false
                }
            }
        } else {
            // For vehicle spinners a checked "0" is joined like any other id, e.g. checked ids
            // "0", "2", "5" give "0,2,5".
            getItems().forEach {
                if (it.isChecked) {
                    val append = when {
                        b.length > 0 -> ","
                        b.isEmpty() -> ""
                        else -> ""
                    }
                    b.append(append + it.spinnerId.toString())
                }
            }
        }

        return b.toString()
    }

    /**
     * Get selected spinnerId list
     */
    fun getCheckedIds(): ArrayList<String> {
        // Ids come back in item order in a new list on each call.
        val ids = arrayListOf<String>()
        getItems().forEach { if (it.isChecked) ids.add(it.spinnerId) }
        return ids
    }

    /**
     * get selected options strings
     */
    fun getCheckedTexts(): ArrayList<String> {
        val texts = arrayListOf<String>()
        getItems().forEach { if (it.isChecked) texts.add(it.spinnerText) }
        return texts
    }

    override fun bindItem(itemView: View, item: SpinnerItem, position: Int) = with(itemView) {

        findViewById<AppCompatTextView>(R.id.tvName).text = item.spinnerText
        val cbCheck = findViewById<AppCompatCheckBox>(R.id.chMain)
        // The checkbox is set from the item on every bind because holders are reused.
        cbCheck.isChecked = item.isChecked

        // imageId 0 hides the icon and frees its space, -1 keeps a blank space of the same size,
        // and any other value is used as a drawable resource id.
        when {
            item.imageId == 0 -> {
                findViewById<AppCompatImageView>(R.id.ivType).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.ivType).setImageResource(0)
            }
            item.imageId == -1 -> {
                findViewById<AppCompatImageView>(R.id.ivType).visibility = View.INVISIBLE
            }
            else -> {
                findViewById<AppCompatImageView>(R.id.ivType).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.ivType).setImageResource(item.imageId)
            }
        }

        WidgetUtils.setSingleClickListener(itemView) {
            cbCheck.isChecked = !item.isChecked
            item.isChecked = !item.isChecked

            // If the tapped id is "0", every item takes the new state; otherwise rows titled "All"
            // or the everyday string follow isAllChecked. E.g. with items 0, 1, 2 and only 1
            // checked, checking 2 also checks the "All" row.
            getItems().forEach {
                if (item.spinnerId.equals("0", ignoreCase = true)) {
                    it.isChecked = cbCheck.isChecked
                } else {
                    if (it.spinnerText.equals("All", ignoreCase = true) || it.spinnerText == context.getString(R.string.everyday)) {
                        it.isChecked = isAllChecked()
                    }
                }

                notifyDataSetChanged()
            }
        }
    }

    /**
     * Set checked spinnerId list to init state of dialog
     * @param checkedIds
     */
    fun setCheckedIds(checkedIds: String?) = with(this) {
        checkedIds?.let {
            // Trailing empty pieces are dropped, so "1,2," yields ["1", "2"].
            val ids = it.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            getItems().forEach {
                // Only the exact string "0" checks everything; "0,3" checks just the items with
                // ids 0 and 3.
                if (checkedIds.equals("0", ignoreCase = true)) {
                    it.isChecked = true
                } else {
                    it.isChecked = ids.contains(it.spinnerId)
                }
            }
        }
        // A null argument leaves every check state as it was, but the rows are still refreshed.
        notifyDataSetChanged()
    }

    fun setCheckedIdsFromList(checkedIds: String?) = with(this) {
        checkedIds?.let {
            val ids = it.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            getItems().forEach {
                // Unlike setCheckedIds, "0" anywhere in the list checks every item, e.g. "3,0".
                if (ids.contains("0")) {
                    it.isChecked = true
                } else {
                    it.isChecked = ids.contains(it.spinnerId)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Return true if all spinnerIds other than "0" are checked
     */
    private fun isAllChecked(): Boolean {
        // True when no item other than "0" is unchecked, which includes an empty list or one
        // holding only "0".
        return getItems().firstOrNull {
            !it.spinnerId.equals("0", ignoreCase = true) && !it.isChecked
        } == null
    }
}

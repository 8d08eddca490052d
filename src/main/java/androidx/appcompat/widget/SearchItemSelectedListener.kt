package androidx.appcompat.widget

import android.view.View
import android.widget.AdapterView

/**
 * classId 0 forwards to SearchView, 1 resets a ListPopupWindow list, and any other value does nothing.
 */
class SearchItemSelectedListener(private val owner: Any, private val classId: Int) :
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (classId) {
            0 -> { (owner as androidx.appcompat.widget.SearchView).onItemSelected(position) }
            1 -> {
                // A new item was selected
                if (position != -1) {
                    val dropDownList = (owner as androidx.appcompat.widget.ListPopupWindow)
                        .mDropDownList
                    if (dropDownList != null) {
                        // ensure the hover filter is un-set
                        dropDownList.setListSelectionHidden(false)
                    }
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

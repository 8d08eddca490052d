/*
 * Sends text-edit callbacks to one of several owners, chosen by classId. Values 0 and 1 act in
 * onTextChanged: 0 forwards the text to an appcompat SearchView, and 1 toggles a Material
 * SearchView's clear button. Value 2 and any value above it act in afterTextChanged, and
 * beforeTextChanged does nothing. Both fragment paths show their clear button only for non-empty
 * text. The search fragment delays its work through its handler, while the shop fragment refilters
 * at once.
 */
package androidx.appcompat.widget

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(private val owner: Any, private val classId: Int) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (classId) {
            0 -> {
                val svm = owner as androidx.appcompat.widget.SearchView
                svm.onTextChanged(s)
            }
            1 -> {
                val mSearchView = owner as com.google.android.material.search.SearchView
                mSearchView.findViewById<android.view.View>(com.google.android.material.R.id.open_search_view_clear_button)!!
                    .setVisibility(if (s!!.length > 0) android.view.View.VISIBLE else android.view.View.GONE)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        when (classId) {
            0, 1 -> { /* No-op */
            }
            2 -> {
                val fragment = owner as com.seldevan.peakhour.ui.search.SearchFragment
                val handler = fragment.handler
                fragment.btnClear.setVisibility(if (s!!.length > 0) android.view.View.VISIBLE else android.view.View.GONE)
                // Every pending callback is removed before posting, so each edit restarts the 300
                // ms delay. Only the runnable from the last edit survives, and it runs after
                // typing pauses.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(com.seldevan.peakhour.ui.search.SearchRunnable(
                    fragment, 1),
                    300L)
            }
            else -> {
                // Every classId other than 0, 1 and 2 reaches this branch, so the owner must be a
                // ShopFragment.
                val fragment = owner as com.seldevan.peakhour.ui.shop.ShopFragment

                fragment.btnSearchClear.setVisibility(
                    if (s!!.length > 0) android.view.View.VISIBLE else
                        android.view.View.GONE
                )
                // Same trimming and lower-casing as java.lang.String's trim() and toLowerCase()
                fragment.adapter.query = s.toString().trim { it <= ' ' }.lowercase(java.util.Locale.getDefault())
                // The query is set before filtering, so the filter sees the new text, with "  Tea
                // " becoming "tea". updateState runs after filtering.
                fragment.adapter.applyFilter()
                com.seldevan.peakhour.ui.shop.ShopFragment.updateState(
                    fragment
                )
            }
        }
    }
}

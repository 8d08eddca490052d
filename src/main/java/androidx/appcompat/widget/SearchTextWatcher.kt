package androidx.appcompat.widget

import android.text.Editable
import android.text.TextWatcher

/**
 * One watcher serves several owners: classId fixes the type that owner is cast to, so a mismatched
 * pair fails with ClassCastException.
 */
class SearchTextWatcher(private val owner: Any, private val classId: Int) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (classId) {
            0 -> {
                val svm = owner as androidx.appcompat.widget.SearchView
                // The query is read back from the search field rather than taken from s, so it
                // always matches the field's current content.
                svm.mUserQuery = svm.mSearchSrcTextView.getText()
                val isEmpty = android.text.TextUtils.isEmpty(svm.mUserQuery)
                svm.updateSubmitButton(!isEmpty)
                // The voice button replaces the go button only when voice is enabled, the view is
                // expanded and the query is empty. In every other case only the voice button is
                // hidden.
                if (svm.mVoiceButtonEnabled && !svm.mIconified && isEmpty) {
                    svm.mGoButton.setVisibility(android.view.View.GONE)
                    svm.mVoiceButton.setVisibility(android.view.View.VISIBLE)
                } else {
                    svm.mVoiceButton.setVisibility(android.view.View.GONE)
                }
                svm.updateCloseButton()
                svm.updateSubmitArea()

                s!!.toString()
            }
            1 -> {
                val mSearchView = owner as com.google.android.material.search.SearchView
                mSearchView.clearButton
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
                // Dropping all pending callbacks before posting debounces typing. Only the last
                // edit within 300 ms runs the posted search.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(com.seldevan.peakhour.ui.search.SearchFragmentLambda4(
                    fragment, 1),
                    300L)
            }
            else -> {
                val fragment = owner as com.seldevan.peakhour.ui.shop.ShopFragment

                fragment.btnSearchClear.setVisibility(
                    if (s!!.length > 0) android.view.View.VISIBLE else
                        android.view.View.GONE
                )
                // Same trimming and lower-casing as java.lang.String's trim() and toLowerCase()
                fragment.adapter.query = s.toString().trim { it <= ' ' }.lowercase(java.util.Locale.getDefault())
                fragment.adapter.applyFilter()
                com.seldevan.peakhour.ui.shop.ShopFragment.updateState(
                    fragment
                )
            }
        }
    }
}

/*
 * Lines up a search field's autocomplete dropdown with its anchor view each time the layout
 * changes. It adds the anchor's width, the search plate's left padding, the dropdown background's
 * padding and an optional icon offset to get the dropdown's horizontal offset and width. Both are
 * left unchanged until the anchor has a width above one pixel.
 */
package androidx.appcompat.widget

import android.view.View
import com.seldevan.peakhour.R

/**
 * classId 0 sizes the SearchView dropdown. Any other value does nothing.
 */
class SearchLayoutListener(private val owner: Any, private val classId: Int) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: android.view.View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (classId) {
            0 -> {
                val svm = owner as androidx.appcompat.widget.SearchView
                val autoCompleteTextView = svm.mSearchSrcTextView
                val anchorView = svm.findViewById<View>(autoCompleteTextView.dropDownAnchor)!!
                // A width of 0 or 1 counts as the anchor not being laid out yet, so the dropdown
                // keeps its old size until a later layout pass.
                val anchorIsAttached = anchorView.width > 1
                if (anchorIsAttached) {
                    val res = svm.context.resources
                    val anchorPadding = svm.findViewById<View>(R.id.search_plate)!!.paddingLeft
                    val dropDownPadding = android.graphics.Rect()
                    val isLayoutRtl = svm.layoutDirection == View.LAYOUT_DIRECTION_RTL
                    val iconOffset: Int
                    if (svm.isIconfiedByDefault) {
                        // If the search icon is shown, offset the dropdown item list by the
                        // same amount as the text in the search field
                        iconOffset = res.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width) +
                            res.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left)
                    } else {
                        iconOffset = 0
                    }
                    // getPadding fills dropDownPadding, so it has to run before the offset and
                    // width below read it.
                    autoCompleteTextView.getDropDownBackground().getPadding(dropDownPadding)
                    // In RTL only the background's left padding is undone. Otherwise the dropdown
                    // shifts to start under the plate's text: anchorPadding 16, left padding 8 and
                    // iconOffset 0 give an offset of 8.
                    autoCompleteTextView.setDropDownHorizontalOffset(
                        if (isLayoutRtl) -dropDownPadding.left else
                        anchorPadding - (dropDownPadding.left + iconOffset)
                    )
                    // Example: anchor width 400, paddings 8 and 8, iconOffset 0 and anchorPadding
                    // 16 give 400 + 8 + 8 + 0 - 16 = 400.
                    autoCompleteTextView.setDropDownWidth(
                        anchorView.width + dropDownPadding.left + dropDownPadding.right + iconOffset - anchorPadding
                    )
                }
            }
        }
    }
}

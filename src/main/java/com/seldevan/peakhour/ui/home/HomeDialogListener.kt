/*
 * Sends clicks from several dialogs back to the screen that opened them. It picks the branch by
 * idx and casts target to that screen's type, so each idx must be paired with the matching target.
 * Both city-picker branches map the clicked position back into UserPrefs.CITIES, which is the same
 * array the dialog was built from.
 */
package com.seldevan.peakhour.ui.home

import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.seldevan.peakhour.MainActivity
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.UserPrefs
import com.seldevan.peakhour.data.model.Order
import com.seldevan.peakhour.ui.map.TrackOrderFragment
import com.seldevan.peakhour.ui.orders.ReviewFragment
import com.seldevan.peakhour.ui.suppliermode.SupplierRegisterFragment

/** Shared dialog click listener for several screens; [idx] picks the screen's handler. */
class HomeDialogListener(private val target: Any?, private val idx: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (idx) {
            0 -> { // HomeFragment city picker
                val self = target as HomeFragment
                // which is the position in UserPrefs.CITIES. The city is saved first so that the
                // label and the reload below read prefs.city back.
                self.prefs.sp.edit().putString("city", UserPrefs.CITIES[which]).apply()
                self.tvCity.text = "${self.prefs.city}, Zimbabwe  ▾"
                self.loadSuppliers()
                dialog.dismiss()
            }
            1 -> { // TrackOrderFragment: rate the order
                val self = target as TrackOrderFragment
                val order: Order? = self.order
                // With no order loaded the click does nothing.
                if (order != null) {
                    val activity = self.requireActivity() as MainActivity
                    val review: Fragment = ReviewFragment()
                    review.arguments = Bundle().apply {
                        putString("order", order.id)
                        putString("supplier", order.supplierName)
                    }
                    activity.push(review)
                }
            }
            // Here the target carries the whole action itself.
            2 -> (target as Runnable).run()
            else -> { // SupplierRegisterFragment city picker
                val self = target as SupplierRegisterFragment
                // Keeps the fragment's city field and the text box showing the same value.
                self.city = UserPrefs.CITIES[which]
                self.root.findViewById<EditText>(R.id.et_city).setText(self.city)
                dialog.dismiss()
            }
        }
    }
}

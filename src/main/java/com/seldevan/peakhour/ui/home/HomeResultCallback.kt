/*
 * Handles the results of background requests for many screens. It picks a branch by idx and casts
 * target and extra to the types that branch expects, so each caller must pass a matching set of
 * all three. onSuccess updates the owning screen, and onError shows or logs the failure; most
 * branches first check that the fragment is still added. The same class also backs a KPI tile: add
 * inflates and attaches the tile, and the View constructor stores its value view in extra and its
 * delta view in target. The two set overloads then fill those views.
 */
package com.seldevan.peakhour.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.JsonParsers
import com.seldevan.peakhour.data.PaymentStore
import com.seldevan.peakhour.data.ResultCallback
import com.seldevan.peakhour.data.model.Order
import com.seldevan.peakhour.data.model.SupplierPayment
import com.seldevan.peakhour.ui.map.RouteClient
import com.seldevan.peakhour.ui.map.TrackOrderFragment
import com.seldevan.peakhour.ui.common.Format
import com.seldevan.peakhour.ui.orders.OrderActionListener
import com.seldevan.peakhour.ui.orders.OrderAdapter
import com.seldevan.peakhour.ui.orders.OrderDetailFragment
import com.seldevan.peakhour.ui.orders.ReviewFragment
import com.seldevan.peakhour.ui.profile.ProfileFragment
import com.seldevan.peakhour.ui.suppliermode.SupplierCatalogueFragment
import com.seldevan.peakhour.ui.suppliermode.SupplierPaymentsFragment
import com.seldevan.peakhour.ui.suppliermode.SupplierRegisterFragment

/**
 * Shared result callback for several screens; [idx] picks the screen's handler.
 * [target] is the owning screen and [extra] the value captured with it.
 * It also backs the KPI tiles made by [add] and updated by [set].
 */
class HomeResultCallback(private val idx: Int, private val extra: Any?, private val target: Any?) : ResultCallback<Any?> {

    /**
     * Constructor used by the screens; unlike the primary constructor it takes idx last and the
     * fragment first.
     */
    constructor(fragment: Fragment, extra: Any?, idx: Int) : this(idx, extra, fragment)

    /**
     * KPI tile form: extra holds the value text view and target holds the delta text view, with
     * the index fixed at 6.
     */
    constructor(view: View) : this(6, view.findViewById<TextView>(R.id.tv_kpi_value),
        view.findViewById<TextView>(R.id.tv_kpi_delta))

    /** KPI tile form: the value view, for callers that write the value text themselves. */
    @JvmField val valueView: Any? = extra

    override fun onError(message: String) {
        when (idx) {
            0x00 -> { // HomeFragment
                val self = target as HomeFragment
                // A detached fragment is skipped, because getString needs an attached context.
                if (self.isAdded) {
                    self.tvState.text = self.getString(R.string.load_error, message)
                    self.tvState.visibility = View.VISIBLE
                }
            }
            0x01 -> { // TrackOrderFragment
                // The failure is logged under the TrackOrder tag before falling back.
                Log.w(TAG, "Route request failed: $message")
                val self = target as TrackOrderFragment
                if (self.isAdded && self.map != null) {
                    // Without a route, draws a straight line from the start point passed as extra
                    // to the destination.
                    self.setPath(listOf(extra as LatLng, self.dest))
                }
            }
            0x02 -> { // TrackOrderFragment
                val self = target as TrackOrderFragment
                // Reposts the ticker after 30000 ms, so a failed poll is retried rather than
                // stopping updates.
                if (self.isAdded) self.handler.postDelayed(self.ticker, 30000L)
            }
            0x03 -> { // OrderDetailFragment
                val self = target as OrderDetailFragment
                // Only the text changes here; tvState keeps its current visibility.
                if (self.isAdded) self.tvState.text = self.getString(R.string.load_error, message)
            }
            0x04 -> { // ReviewFragment
                val self = target as ReviewFragment
                if (self.isAdded) {
                    // Clears the in-flight flag and restores the submit button passed as extra, so
                    // the review can be sent again.
                    self.sending = false
                    (extra as TextView).setText(R.string.submit_review)
                    Toast.makeText(self.requireContext(), message, Toast.LENGTH_LONG).show()
                }
            }
            0x05 -> { // ProfileFragment
                val self = target as ProfileFragment
                if (self.isAdded) {
                    // Only the message is shown; the stored name changes only in onSuccess.
                    Toast.makeText(self.requireContext(), message, Toast.LENGTH_LONG).show()
                }
            }
            0x07 -> { // SupplierCatalogueFragment
                val self = target as SupplierCatalogueFragment
                if (self.isAdded) Toast.makeText(self.requireContext(), message, Toast.LENGTH_LONG).show()
            }
            0x08 -> { // SupplierPaymentsFragment
                val self = target as SupplierPaymentsFragment
                if (self.isAdded) Toast.makeText(self.requireContext(), message, Toast.LENGTH_LONG).show()
            }
            else -> { // SupplierRegisterFragment
                val self = target as SupplierRegisterFragment
                // The sending flag is cleared even when detached, while the button and the toast
                // need the fragment attached.
                self.sending = false
                if (self.isAdded) {
                    (extra as TextView).setText(R.string.submit_application)
                    Toast.makeText(self.requireContext(), message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        when (idx) {
            0x00 -> { // HomeFragment
                val list = result as List<*>
                val city = extra as String
                val self = target as HomeFragment
                // Drops the result if the fragment is gone or the city has changed since the
                // request, so an older city's answer cannot replace a newer one.
                if (!self.isAdded || city != self.prefs.city) return
                // Show at most five suppliers.
                val shown = if (list.size > 5) list.subList(0, 5) else list
                val adapter = self.supplierAdapter
                adapter.items.clear()
                adapter.items.addAll(shown)
                adapter.notifyDataSetChanged()
                // The empty check uses the full list, not the capped one.
                if (list.isEmpty()) {
                    self.tvState.text = self.getString(R.string.no_suppliers_in_city, city)
                    self.tvState.visibility = View.VISIBLE
                } else self.tvState.visibility = View.GONE
            }
            0x01 -> { // TrackOrderFragment
                val route = result as RouteClient.Route
                val self = target as TrackOrderFragment
                if (self.isAdded && self.map != null) {
                    // Replaces the drawn path with the route's points.
                    self.setPath(route.points)
                }
            }
            0x02 -> { // TrackOrderFragment
                val orders = result as List<Order>
                val self = target as TrackOrderFragment
                if (!self.isAdded || self.view == null) return
                // The loop does not break, so with duplicate ids the last match wins. With no
                // match, order keeps its previous value and render still runs.
                for (order in orders) if (order.id == extra) self.order = order
                self.render()
            }
            0x03 -> { // OrderDetailFragment
                val orders = result as List<Order>
                val self = target as OrderDetailFragment
                if (!self.isAdded) return
                // extra holds the id of the order to find in the returned list.
                val order = orders.firstOrNull { it.id == extra }
                if (order == null) {
                    // With no match, tvState keeps showing the not-found text and the details stay
                    // hidden.
                    self.tvState.setText(R.string.order_not_found); return
                }
                // Once the order is found, the state text gives way to the scrolling details view.
                self.tvState.visibility = View.GONE
                self.root.findViewById<View>(R.id.scroll).visibility = View.VISIBLE
                val ui = self.root.findViewById<TextView>(R.id.tv_status)
                val reviewed = order.reviewed
                // OrderAdapter.apply styles the status view for this status.
                OrderAdapter.apply(ui, order.status)
                // Step 1 always gets state 2. The when below sets steps 2 and 3 from the status;
                // any status other than the four listed gives them states 1 and 0.
                self.setStep(R.id.dot_1, R.id.lbl_1, 2, R.string.step_sent)
                when (order.status) {
                    "completed" -> { self.setStep(R.id.dot_2, R.id.lbl_2, 2, R.string.step_supplier)
                        self.setStep(R.id.dot_3, R.id.lbl_3, 2, R.string.step_done) }
                    "accepted" -> { self.setStep(R.id.dot_2, R.id.lbl_2, 2, R.string.step_supplier)
                        self.setStep(R.id.dot_3, R.id.lbl_3, 1, R.string.step_done) }
                    "cancelled" -> { self.setStep(R.id.dot_2, R.id.lbl_2, 3, R.string.step_cancelled)
                        self.setStep(R.id.dot_3, R.id.lbl_3, 0, R.string.step_done) }
                    "declined" -> { self.setStep(R.id.dot_2, R.id.lbl_2, 3, R.string.step_supplier_declined)
                        self.setStep(R.id.dot_3, R.id.lbl_3, 0, R.string.step_done) }
                    else -> { self.setStep(R.id.dot_2, R.id.lbl_2, 1, R.string.step_supplier)
                        self.setStep(R.id.dot_3, R.id.lbl_3, 0, R.string.step_done) }
                }
                // Looks up the payment record stored on this device for this order id; it may be
                // null.
                val localRec = JsonParsers.get(self.requireContext(), order.id)
                // Prefer the server's payment details; keep the local record's time and destination.
                val record = if (order.paymentType.isEmpty()) localRec else
                    PaymentStore.Record(order.paymentType, order.paymentMethod, "",
                        order.paymentRef, order.unitPrice * order.quantity,
                        localRec?.paidAt ?: System.currentTimeMillis(),
                        localRec?.destLat ?: 0.0, localRec?.destLng ?: 0.0, order.address)
                // Label the three steps after the payment method.
                if (record != null) {
                    // These labels overwrite the ones setStep wrote above, so they only change
                    // when a record exists.
                    val m = record.methodId
                    self.root.findViewById<TextView>(R.id.lbl_1).setText(when (m) {
                        "cod" -> R.string.co_step_cod
                        "bank", "wallet" -> R.string.co_step_proof
                        else -> R.string.co_step_paid
                    })
                    self.root.findViewById<TextView>(R.id.lbl_3).setText(
                        if (order.delivery) R.string.co_step_delivered else R.string.co_step_collected)
                    // Declined and cancelled orders keep the step-2 text that setStep wrote.
                    if (order.status != "declined" && order.status != "cancelled") {
                        self.root.findViewById<TextView>(R.id.lbl_2).setText(when {
                            // A completed delivery shows the out step, and a completed collection
                            // shows the preparing step.
                            order.status == "completed" ->
                                if (order.delivery) R.string.co_step_out else R.string.co_step_preparing
                            order.status == "accepted" -> R.string.co_step_preparing
                            else -> R.string.co_step_confirming
                        })
                    }
                }
                self.root.findViewById<TextView>(R.id.tv_supplier).text = order.supplierName
                self.root.findViewById<TextView>(R.id.tv_item).text =
                    "${order.quantity} x ${order.productName} (${order.unit})"
                val total = self.root.findViewById<TextView>(R.id.tv_total)
                // A unit price of zero or less hides the total. For example, unitPrice 2.5 and
                // quantity 4 give Format.price(10.0). It is labelled estimated when there is no
                // record, due for cod, and paid for any other method.
                if (order.unitPrice > 0) {
                    total.text = if (record == null) self.getString(
                        R.string.estimated_total, Format.price(order.unitPrice * order.quantity))
                    else if (record.methodId == "cod") self.getString(
                        R.string.co_total_due, Format.price(order.unitPrice * order.quantity))
                    else self.getString(
                        R.string.co_total_paid, Format.price(order.unitPrice * order.quantity))
                    total.visibility = View.VISIBLE
                } else total.visibility = View.GONE
                self.root.findViewById<TextView>(R.id.tv_method).text =
                    if (order.delivery) "${self.getString(R.string.deliver)}: ${order.address}"
                    else self.getString(R.string.collect)
                self.root.findViewById<TextView>(R.id.tv_created).text = order.created
                // Payment line: proof for banks/wallets, cash for COD, method + payer +
                // reference for the other methods.
                val pay = self.root.findViewById<TextView>(R.id.tv_payment)
                if (record != null) {
                    pay.visibility = View.VISIBLE
                    // The cod line shows only the reference, bank and wallet add the method label,
                    // and every other method also shows the payer.
                    val m = record.methodId; val lbl = record.methodLabel; val ref = record.reference
                    pay.text = when (m) {
                        "cod" -> self.getString(R.string.co_paid_cod, ref)
                        "bank", "wallet" -> self.getString(R.string.co_paid_proof, lbl, ref)
                        else -> self.getString(R.string.co_paid_with, lbl, record.payer, ref)
                    }
                } else pay.visibility = View.GONE
                // Tracking needs the locally stored record, not just the server's payment details,
                // plus delivery and a status other than cancelled or declined.
                val canTrack = localRec != null && order.delivery &&
                    order.status != "cancelled" && order.status != "declined"
                val track = self.root.findViewById<TextView>(R.id.btn_track)
                // A completed order keeps its map as "view delivery".
                track.visibility = if (canTrack) View.VISIBLE else View.GONE
                // A completed order keeps the button, with the view-delivery text.
                track.setText(if (order.status == "completed") R.string.co_view_delivery else R.string.co_track)
                track.setOnClickListener {
                    // The third argument of OrderActionListener picks its action: 0 here, 1 and 2
                    // for the call and wa buttons, and 4 for cancel.
                    OrderActionListener(self, order, 0).onClick(it)
                }
                self.root.findViewById<View>(R.id.btn_call)
                    .setOnClickListener(OrderActionListener(self, order, 1))
                self.root.findViewById<View>(R.id.btn_wa)
                    .setOnClickListener(OrderActionListener(self, order, 2))
                val completed = order.status == "completed"
                val rate = self.root.findViewById<View>(R.id.btn_rate)
                // The rate button and the reviewed label never show together: a completed order
                // shows rate until it is reviewed, then the label.
                rate.visibility = if (completed && !reviewed) View.VISIBLE else View.GONE
                rate.setOnClickListener {
                    val review: Fragment = ReviewFragment()
                    review.arguments = Bundle().apply {
                        putString("order", order.id)
                        putString("supplier", order.supplierName)
                    }
                    (self.requireActivity() as com.seldevan.peakhour.MainActivity).push(review)
                }
                self.root.findViewById<View>(R.id.tv_reviewed).visibility =
                    if (completed && reviewed) View.VISIBLE else View.GONE
                val cancel = self.root.findViewById<View>(R.id.btn_cancel)
                // Only pending and accepted orders offer cancel.
                cancel.visibility = if (order.status == "pending" ||
                    order.status == "accepted") View.VISIBLE else View.GONE
                cancel.setOnClickListener {
                    OrderActionListener(self, order, 4).onClick(it)
                }
            }
            0x04 -> { // ReviewFragment
                val self = target as ReviewFragment
                if (!self.isAdded) return
                Toast.makeText(self.requireContext(), R.string.review_thanks, Toast.LENGTH_SHORT).show()
                // Leaves the review screen once the thank-you toast is shown.
                self.parentFragmentManager.popBackStack()
            }
            0x05 -> { // ProfileFragment
                val name = extra as String
                val self = target as ProfileFragment
                if (!self.isAdded) return
                // The new name from extra is stored only after the request succeeds.
                self.prefs.sp.edit().putString("user_name", name).apply()
                val prefs = self.prefs
                // The stored phone is copied along with the new name into the buyer keys, so both
                // stay in step.
                val phone = prefs.sp.getString("user_phone", "")
                prefs.sp.edit().putString("buyer_name", name)
                    .putString("buyer_phone", phone).apply()
                self.refresh()
            }
            0x07 -> { // SupplierCatalogueFragment
                val self = target as SupplierCatalogueFragment
                if (!self.isAdded) return
                // extra holds the items the bulk action covered, and its size is the count shown
                // in the toast.
                val list = extra as ArrayList<*>
                Toast.makeText(self.requireContext(), self.getString(R.string.cat_bulk_done, list.size),
                    Toast.LENGTH_SHORT).show()
                // Leaves selection mode before reloading the catalogue.
                self.adapter.setSelecting(false)
                self.load()
            }
            0x08 -> { // SupplierPaymentsFragment
                // extra is the list that was sent, and it becomes the local list once the request
                // succeeds.
                val list = extra as List<SupplierPayment>
                val self = target as SupplierPaymentsFragment
                if (!self.isAdded) return
                self.methods.clear()
                self.methods.addAll(list)
                self.refresh()
                Toast.makeText(self.requireContext(), R.string.pay_saved, Toast.LENGTH_SHORT).show()
            }
            else -> { // SupplierRegisterFragment
                val self = target as SupplierRegisterFragment
                if (!self.isAdded) return
                Toast.makeText(self.requireContext(), R.string.application_sent, Toast.LENGTH_LONG).show()
                // Returns to the previous screen once the application is sent.
                self.parentFragmentManager.popBackStack()
            }
        }
    }

    /** Shows a KPI value and its change against the previous value. */
    fun set(value: Double, previous: Double, text: String) {
        (extra as TextView).text = text
        // In tile form the target is the delta view.
        val owner = target as TextView
        val ctx = owner.context
        // When both values are zero or below, the delta is hidden but keeps its space.
        if (previous <= 0 && value <= 0) { owner.visibility = View.INVISIBLE; return }
        owner.visibility = View.VISIBLE
        // A positive value after a previous value of zero or less shows the new label instead of a
        // percentage.
        if (previous <= 0) { owner.setText(R.string.an_delta_new)
            owner.setTextColor(ctx.getColor(R.color.stock_in)); return }
        // Rounded percent change: 120 after 100 gives ▲ 20%, 80 after 100 gives ▼ 20%, and 100.4
        // after 100 rounds to 0%.
        val pct = Math.round((value - previous) * 100.0 / previous)
        when {
            pct == 0L -> { owner.text = "0%"; owner.setTextColor(ctx.getColor(R.color.text_hint)) }
            pct > 0 -> { owner.text = "▲ $pct%"; owner.setTextColor(ctx.getColor(R.color.stock_in)) }
            else -> { owner.text = "▼ ${-pct}%"; owner.setTextColor(ctx.getColor(R.color.danger)) }
        }
    }

    /** Shows a KPI text; with [delta] also its change from [previous] to [value], as above. */
    fun set(text: String, value: Int, previous: Int, delta: Boolean) {
        // With delta, the ints go to the Double overload; without it, only the text is set and the
        // delta view is hidden.
        if (delta) return set(value.toDouble(), previous.toDouble(), text)
        (extra as TextView).text = text
        (target as TextView).visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Log tag for the route-failure branch.
         */
        private const val TAG = "TrackOrder"

        @JvmStatic
        fun add(inflater: LayoutInflater, grid: LinearLayout, labelRes: Int): HomeResultCallback {
            // Inflated against grid for its layout params, but attached only by addView below.
            val v = inflater.inflate(R.layout.view_kpi_tile, grid, false)
            v.findViewById<TextView>(R.id.tv_kpi_label).setText(labelRes)
            grid.addView(v)
            // The caller keeps the returned object to set this tile's value later.
            return HomeResultCallback(v)
        }

    }
}

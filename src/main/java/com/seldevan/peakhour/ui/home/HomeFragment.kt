/*
 * Builds the home screen: a headline with a coloured phrase, a horizontal category list, up to
 * five suppliers for the chosen city, a supplier-mode card for approved applicants and a
 * notification bell badge. onViewCreated must run first, because it creates repo, prefs and the
 * views that the other methods use. onResume and the LiveRefresh callback onLiveUpdate then
 * refresh the card and the badge. Supplier loading goes through loadSuppliers, and
 * HomeResultCallback index 0 handles its result. The city picker calls back through
 * HomeDialogListener index 0, and both classes read and write this fragment's public fields.
 */
package com.seldevan.peakhour.ui.home

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seldevan.peakhour.data.remote.RemoteRepository
import com.seldevan.peakhour.MainActivity
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.Async
import com.seldevan.peakhour.data.JsonParsers
import com.seldevan.peakhour.data.ResultCallback
import com.seldevan.peakhour.data.UserPrefs
import com.seldevan.peakhour.data.model.SupplierApplication
import com.seldevan.peakhour.ui.common.LiveRefresh
import com.seldevan.peakhour.ui.notifications.NotificationsFragment
import com.seldevan.peakhour.ui.orders.OrderAdapter
import com.seldevan.peakhour.ui.supplier.SupplierFragment
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment

class HomeFragment : Fragment(), LiveRefresh {

    /**
     * Set in onViewCreated and read by HomeDialogListener and HomeResultCallback, so nothing may
     * use it before the view exists.
     */
    lateinit var prefs: UserPrefs
    lateinit var tvCity: TextView
    lateinit var tvState: TextView
    lateinit var categoryAdapter: OrderAdapter
    lateinit var supplierAdapter: OrderAdapter
    /**
     * Stays null until onViewCreated, which lets onLiveUpdate tell whether the view has been set
     * up yet.
     */
    @JvmField var repo: RemoteRepository? = null
    @JvmField var bellBadge: View? = null

    override fun onLiveUpdate() {
        val repo = repo
        // Returns early before onViewCreated has run or after detaching, so no lateinit field is
        // read before it is set.
        if (repo == null || !isAdded) return
        // cardSupplier is non-null only once the view has been created.
        if (cardSupplier != null) loadSupplierCard()
        Async.run({ repo.unreadNotifications() }, object : ResultCallback<Int> {
            override fun onSuccess(result: Int) {
                // A count of zero or less hides the badge, and any positive count shows it.
                if (isAdded) bellBadge?.visibility = if (result > 0) View.VISIBLE else View.GONE
            }
            // A failed count leaves the badge as it was.
            override fun onError(message: String) {}
        })
    }
    /**
     * Null until onViewCreated; loadSupplierCard and its callbacks check it before touching the
     * card.
     */
    @JvmField var cardSupplier: View? = null
    lateinit var tvSupTitle: TextView
    lateinit var tvSupSub: TextView
    lateinit var tvSupBadge: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    /** Loads the user's supplier application and shows the supplier card once it is approved. */
    private fun loadSupplierCard() {
        if (!prefs.isLoggedIn()) {            // guests never see the card
            cardSupplier?.visibility = View.GONE
            return
        }
        // Only onLiveUpdate calls this, and it has already returned when repo is null.
        val repo = repo!!
        Async.run({ repo.myApplication() }, object : ResultCallback<SupplierApplication> {
            override fun onSuccess(result: SupplierApplication) {
                // The fragment may have been detached, or the view never built, while the request
                // ran.
                if (!isAdded || cardSupplier == null) return
                // Any status other than exactly "approved" hides the card.
                if (result.status != "approved") {
                    cardSupplier?.visibility = View.GONE
                    return
                }
                tvSupTitle.text = result.name
                tvSupSub.setText(R.string.home_sup_open)
                // Hidden first, so a zero, negative or failed unread count leaves no stale number
                // on the card.
                tvSupBadge.visibility = View.GONE
                cardSupplier?.visibility = View.VISIBLE
                // This second request is made only for approved applications and reuses the same
                // repo.
                Async.run({ repo.supplierUnreadCount() }, object : ResultCallback<Int> {
                    override fun onSuccess(result: Int) {
                        if (!isAdded || result <= 0) return
                        tvSupBadge.text = result.toString()
                        tvSupBadge.visibility = View.VISIBLE
                    }
                    override fun onError(message: String) {}
                })
            }
            override fun onError(message: String) {
                // A failed lookup hides the card rather than keeping an earlier state.
                if (isAdded) cardSupplier?.visibility = View.GONE
            }
        })
    }
    /**
     * Refreshes the card and the badge each time the screen returns to the front.
     */
    override fun onResume() { super.onResume(); onLiveUpdate() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both are assigned here, before any click handler or callback can read them.
        repo = JsonParsers.get(requireContext())
        prefs = UserPrefs(requireContext())

        // Accent-tint the accent phrase inside the headline.
        val headline = view.findViewById<TextView>(R.id.tv_headline)
        val full = getString(R.string.find_headline)
        val accent = getString(R.string.find_headline_accent)
        val span = SpannableString(full)
        // indexOf returns -1 when the phrase is not in the headline, and the headline then shows
        // without colour.
        val start = full.indexOf(accent)
        if (start >= 0) span.setSpan(
            ForegroundColorSpan(requireContext().getColor(R.color.accent)),
            start, start + accent.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        headline.text = span

        tvCity = view.findViewById(R.id.btn_location)
        tvState = view.findViewById(R.id.tv_state)

        // Categories list (horizontal)
        categoryAdapter = OrderAdapter(CategoryClick(this))
        view.findViewById<RecyclerView>(R.id.rv_categories).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = categoryAdapter
        }

        // Suppliers in city (vertical, capped when loaded)
        supplierAdapter = OrderAdapter { supplier ->
            val fragment = SupplierFragment()
            // Opens the tapped supplier's page, passing its id under the "id" key.
            fragment.arguments = Bundle().apply { putString("id", supplier.id) }
            (requireActivity() as MainActivity).push(fragment)
        }
        view.findViewById<RecyclerView>(R.id.rv_suppliers).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // Turns off nested scrolling for this list, so it does not handle scroll gestures
            // separately from its parent.
            isNestedScrollingEnabled = false
            adapter = supplierAdapter
        }

        // Supplier-mode strip for approved registrants (hidden for everyone else).
        cardSupplier = view.findViewById(R.id.card_supplier)
        tvSupTitle = view.findViewById(R.id.tv_sup_title)
        tvSupSub = view.findViewById(R.id.tv_sup_sub)
        tvSupBadge = view.findViewById(R.id.tv_sup_badge)
        // The click is wired even while the card is hidden; it can only be reached after
        // loadSupplierCard shows the card.
        cardSupplier?.setOnClickListener { (requireActivity() as MainActivity).push(SupplierHubFragment()) }

        bellBadge = view.findViewById(R.id.bell_badge)
        view.findViewById<View>(R.id.btn_bell).setOnClickListener {
            (requireActivity() as MainActivity).push(NotificationsFragment())
        }
        view.findViewById<View>(R.id.btn_see_all).setOnClickListener {
            (requireActivity() as MainActivity).push(SuppliersFragment())
        }
        view.findViewById<View>(R.id.search_bar).setOnClickListener {
            (requireActivity() as MainActivity).openSearch("", true)
        }
        view.findViewById<View>(R.id.btn_location).setOnClickListener {
            val cities = UserPrefs.CITIES
            // indexOfFirst gives -1 when the saved city is not in the list, and coerceAtLeast(0)
            // then preselects the first city.
            val checked = cities.indexOfFirst { it == prefs.city }.coerceAtLeast(0)
            // HomeDialogListener index 0 handles the chosen position: it saves the city, rewrites
            // the label and calls loadSuppliers.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.choose_city)
                .setSingleChoiceItems(cities, checked, HomeDialogListener(this, 0))
                .show()
        }

        // Uses the same label format that the city picker writes after a change.
        tvCity.text = "${prefs.city}, Zimbabwe  ▾"

        val repo = repo!!
        // Categories load once per view creation, and the result replaces the list whole rather
        // than merging into it.
        Async.run({ repo.categories() }, object : ResultCallback<List<*>> {
            override fun onSuccess(result: List<*>) {
                if (!isAdded) return
                categoryAdapter.items.clear()
                categoryAdapter.items.addAll(result)
                categoryAdapter.notifyDataSetChanged()
            }
            override fun onError(message: String) {
                // On failure the toast shows the message and the category list stays empty.
                if (isAdded) Toast.makeText(requireContext(), getString(R.string.load_error, message),
                    Toast.LENGTH_SHORT).show()
            }
        })
        // Started last, once prefs, tvState and supplierAdapter all exist.
        loadSuppliers()
    }

    /** Loads the suppliers of the chosen city; re-run whenever the city changes. */
    fun loadSuppliers() {
        // The city is captured now and passed to the callback, which drops the result if another
        // city is picked before it arrives.
        val city = prefs.city
        // Clears the previous city's suppliers at once, so they are not shown while loading.
        supplierAdapter.items.clear()
        supplierAdapter.notifyDataSetChanged()
        tvState.setText(R.string.loading_suppliers)
        tvState.visibility = View.VISIBLE
        val repo = repo!!
        // Index 0 selects the HomeFragment branches of HomeResultCallback, with the city as its
        // extra value.
        Async.run({ repo.suppliers(city) }, HomeResultCallback(this, city, 0))
    }
}

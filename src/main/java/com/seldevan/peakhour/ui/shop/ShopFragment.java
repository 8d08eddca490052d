/*
 * Shows one shop's catalog, loaded in the background, and keeps a per-fragment Cart that the
 * ShopAdapter rows and the bottom cart bar both read and change. A search bar swaps in for the
 * title bar and live-filters the adapter. A back callback is enabled only while the search bar is
 * open. After the first successful load, an optional product argument is either added to the cart
 * or searched for. Checkout copies the cart lines into parallel arrays in a Bundle for
 * CheckoutFragment, but only when a sign-in token is stored.
 */
package com.seldevan.peakhour.ui.shop;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.Cart;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.checkout.CheckoutFragment;
import com.seldevan.peakhour.ui.common.HidesBottomNav;

import java.util.ArrayList;
import java.util.Iterator;

import com.seldevan.peakhour.ui.common.Format;

/** Item list of one shop, with a cart. */
public class ShopFragment extends Fragment implements HidesBottomNav {

    /**
     * Open the item list of shop sid with sname in the title. initialProductId (optional) is a
     * product to preselect.
     */
    public static ShopFragment newInstance(String sid, String sname, @Nullable String initialProductId) {
        // The keys "id", "name" and "product" are read back in onViewCreated and preselect.
        // "product" is left out when null, so getString returns null there and preselect does
        // nothing.
        ShopFragment f = new ShopFragment();
        Bundle b = new Bundle();
        b.putString("id", sid);
        b.putString("name", sname);
        if (initialProductId != null) b.putString("product", initialProductId);
        f.setArguments(b);
        return f;
    }

    /**
     * These view fields are assigned only in onViewCreated, so updateCart and updateState must not
     * run before the view exists.
     */
    public TextView tvState, tvCount, tvTotal;
    public MaterialButton btnCheckout;
    public TextView btnClear;
    public RecyclerView rvItems;
    public ShopAdapter adapter;

    public View barTitle, barSearch, btnSearchClear;
    public EditText etSearch;
    /** Back intercept while the search bar is open — goes back to the title bar instead of leaving the screen. */
    public OnBackPressedCallback closeSearchOnBack;

    /**
     * The cart is created once per fragment instance and is never reset in onViewCreated, so its
     * lines outlive a rebuilt view of the same instance.
     */
    public final Cart cart = new Cart();
    public boolean noProducts = false; // the shop has no products
    /**
     * Makes preselect act at most once per instance, even if the items are loaded again.
     */
    public boolean preselectDone = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // requireArguments throws when the fragment was built without arguments, so instances
        // should come from newInstance.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.tv_title)).setText(args.getString("name", ""));
        view.findViewById(R.id.btn_back).setOnClickListener(v -> getParentFragmentManager().popBackStack());

        tvState = view.findViewById(R.id.tv_state);
        tvCount = view.findViewById(R.id.tv_cart_count);
        tvTotal = view.findViewById(R.id.tv_cart_total);
        btnCheckout = view.findViewById(R.id.btn_checkout);
        btnClear = view.findViewById(R.id.btn_clear);

        // Quantity changes refresh the cart bar.
        adapter = new ShopAdapter(cart, this);

        barTitle = view.findViewById(R.id.bar_title);
        barSearch = view.findViewById(R.id.bar_search);
        btnSearchClear = view.findViewById(R.id.btn_search_clear);
        etSearch = view.findViewById(R.id.et_search);
        // Search-bar back -> only closes the search bar + clears the filter; stays on the item list.
        closeSearchOnBack = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { closeSearch(); }
        };
        // It is tied to the view lifecycle, so the dispatcher drops the callback when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), closeSearchOnBack);
        view.findViewById(R.id.btn_search).setOnClickListener(v -> openSearch());
        view.findViewById(R.id.btn_search_back).setOnClickListener(v -> closeSearch());
        btnSearchClear.setOnClickListener(v -> etSearch.setText(""));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                boolean has = s != null && s.length() > 0;
                // The x only appears once there's typed text.
                btnSearchClear.setVisibility(has ? View.VISIBLE : View.GONE);
                // A null text is passed as "" so the adapter always gets a non-null filter.
                adapter.setFilter(s == null ? "" : s.toString());
                // Runs after the filter so the state text matches the newly filtered item count.
                updateState();
            }
        });
        // Keyboard Search just hides the keyboard — the filter is already live via onTextChanged.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            // Returning true consumes the editor action, so no default handling follows.
            return true;
        });
        rvItems = view.findViewById(R.id.rv_items);
        rvItems.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvItems.setAdapter(adapter);

        btnClear.setOnClickListener(v -> {
            cart.clear();
            // The whole list is redrawn because any visible row may have shown a nonzero quantity.
            adapter.notifyDataSetChanged(); // re-render qty to 0
            updateCart();
        });

        btnCheckout.setOnClickListener(v -> {
            // A second guard alongside updateCart, which disables this button when the cart is
            // empty.
            if (cart.isEmpty()) return;
            // Not signed in -> sign-in dialog instead of checkout.
            boolean signedIn = !requireContext().getApplicationContext()
                    .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                    .getString("token", "").isEmpty();
            // Signed in means a non-empty "token" in the prefs; a missing key defaults to "" and
            // counts as signed out.
            if (!signedIn) {
                Toast.makeText(requireContext(), R.string.co_sign_in,
                        Toast.LENGTH_SHORT).show();
                SignInDialogFragment.show(requireActivity());
                return;
            }
            // The cast throws ClassCastException if the host activity is not MainActivity.
            MainActivity host = (MainActivity) requireActivity();
            String sid = requireArguments().getString("id", "");
            String sname = requireArguments().getString("name", "");

            // Snapshot the cart lines into the bundle for checkout.
            java.util.List<Cart.Line> lines = new ArrayList<>(cart.lines());
            // The arrays are parallel: index i in every array describes the same line. For
            // example, two lines give arrays of length 2, where pids[1], prices[1] and qtys[1] are
            // the second line. Checkout must read the same keys in the same order.
            int n = lines.size();
            String[] pids = new String[n], names = new String[n], units = new String[n];
            double[] prices = new double[n];
            int[] qtys = new int[n];
            for (int i = 0; i < n; i++) {
                Cart.Line l = lines.get(i);
                pids[i] = l.item.productId; names[i] = l.item.name; units[i] = l.item.unit;
                prices[i] = l.item.price; qtys[i] = l.qty;
            }
            Bundle b = new Bundle();
            b.putString("sid", sid);
            b.putString("sname", sname);
            b.putStringArray("pids", pids);
            b.putStringArray("names", names);
            b.putStringArray("units", units);
            b.putDoubleArray("prices", prices);
            b.putIntArray("qtys", qtys);

            CheckoutFragment f = new CheckoutFragment();
            f.setArguments(b);
            host.push(f);
        });

        // Draws the cart bar at once, before the network result, so it reflects whatever the cart
        // already holds.
        updateCart();
        // Fetch the shop's item list.
        RemoteRepository repo = JsonParsers.get(requireContext());
        String shopId = requireArguments().getString("id");
        Async.run(() -> repo.shopItems(shopId), r -> {
            // The result may arrive after the fragment is detached, and requireContext would then
            // throw, so it is dropped.
            if (!isAdded()) return;
            // On error the message goes into the state text and the list is left as it was.
            if (r.error != null) {
                tvState.setText(r.error);
                tvState.setVisibility(View.VISIBLE);
            } else if (r.items == null || r.items.isEmpty()) {
                // Once set, this flag makes updateState show "no products" whatever the search
                // text is.
                noProducts = true;
                // A shop with no products -> the cart stays empty.
                rvItems.setVisibility(View.GONE);
                updateState();
            } else {
                adapter.setItems(r.items);
                updateState();
                // Must follow setItems, because preselect looks the product up in the adapter's
                // loaded list.
                preselect();
            }
            // Runs on every branch, so the cart bar is refreshed even after an error.
            updateCart();
        });
    }

    /**
     * Applies the "product" argument once, after the first load: adds the item to the cart and
     * scrolls to it, or opens the search with its name when it is out of stock.
     */
    public void preselect() {
        ShopFragment shopFragment = this;
        String productId = shopFragment.requireArguments().getString("product");
        // The flag is set before the lookup, so a product that is not found is not searched for
        // again.
        if (productId != null && !shopFragment.preselectDone) {
            shopFragment.preselectDone = true;
            // The lookup walks adapter.all, not the filtered items, so an active search filter
            // cannot hide the product.
            Iterator<CatalogItem> itemIterator = shopFragment.adapter.all.iterator();
            CatalogItem catalogItem;
            while (true) {
                if (!itemIterator.hasNext()) {
                    catalogItem = null;
                    break;
                }
                catalogItem = itemIterator.next();
                if (catalogItem.productId.equals(productId)) {
                    break;
                }
            }
            // A product id that is not in this shop is ignored with no message.
            if (catalogItem == null) {
                return;
            }
            String name = catalogItem.name;
            if (!catalogItem.inStock) {
                Toast.makeText(shopFragment.requireContext(), shopFragment.getString(R.string.shop_item_unavailable, name), Toast.LENGTH_SHORT).show();
                shopFragment.openSearch();
                // Setting the text fires onTextChanged, which applies the name as the filter and
                // updates the state text.
                shopFragment.etSearch.setText(name);
                return;
            } else {
                shopFragment.cart.add(catalogItem);
                // The bar is refreshed right after the add, as after every cart change.
                shopFragment.updateCart();
                // The position is looked up in the visible (filtered) list, and the list scrolls
                // only when the item is shown there.
                ArrayList<CatalogItem> visibleItems = shopFragment.adapter.items;
                int position = 0;
                while (true) {
                    if (position >= visibleItems.size()) {
                        position = -1;
                        break;
                    } else if (!visibleItems.get(position).productId.equals(productId)) {
                        position++;
                    } else {
                        break;
                    }
                }
                if (position >= 0) {
                    ShopAdapter itemsAdapter = shopFragment.adapter;
                    // indexOf finds the item through equals in the same list, and the row is
                    // redrawn so it shows its new quantity.
                    int index = itemsAdapter.items.indexOf(catalogItem);
                    if (index >= 0) {
                        itemsAdapter.notifyItemChanged(index);
                    }
                    shopFragment.rvItems.scrollToPosition(position);
                }
                Snackbar.make(shopFragment.requireView(), shopFragment.getString(R.string.shop_item_added, name), Snackbar.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /** Static form of {@link #updateState()}. */
    public static void updateState(ShopFragment fragment) { fragment.updateState(); }

    /** Shows "no products", "no matches" while searching, or hides the state text when there are items. */
    public void updateState() {
        // The no-products case is checked first, so search text cannot turn it into "no matches".
        if (noProducts) {
            tvState.setText(R.string.no_products);
            tvState.setVisibility(View.VISIBLE);
            return;
        }
        if (adapter.items.size() == 0) {
            // An empty visible list with search text means the filter matched nothing. With no
            // text, the list itself is empty, for example when typing before the load finishes
            // shows "no matches".
            boolean searching = etSearch.getText().length() > 0;
            tvState.setText(searching ? R.string.shop_no_matches : R.string.no_products);
            tvState.setVisibility(View.VISIBLE);
            return;
        }
        tvState.setVisibility(View.GONE);
    }

    /** Opens the search bar in place of the title bar and shows the keyboard. */
    public void openSearch() {
        barTitle.setVisibility(View.GONE);
        barSearch.setVisibility(View.VISIBLE);
        closeSearchOnBack.setEnabled(true); // search bar open: back now closes it
        // Focus must be set before showSoftInput, which shows the keyboard only for the focused
        // view.
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Close search: clear the bar + the filter, back to the title bar and the full item list. */
    public void closeSearch() {
        // Clearing the text fires the watcher, which resets the filter, hides the clear button and
        // updates the state.
        etSearch.setText("");
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        barSearch.setVisibility(View.GONE);
        barTitle.setVisibility(View.VISIBLE);
        closeSearchOnBack.setEnabled(false); // back to the title bar: the callback drops out, back works normally again
    }

    /**
     * The count is the sum of quantities, not of lines: lines with qty 2 and 3 give 5 and use the
     * plural string. The total adds price × qty for each line, for example 2 × 1.5 + 3 × 2.0 =
     * 9.0, which is formatted by Format.price.
     */
    public void updateCart() {
        int items = 0;
        for (Cart.Line line : cart.lines()) items += line.qty;
        tvCount.setText(items == 0 ? getString(R.string.cart_empty)
                : items == 1 ? getString(R.string.cart_item_one)
                : getString(R.string.cart_items, items));
        double total = 0.0;
        for (Cart.Line line : cart.lines()) total += line.item.price * line.qty;
        tvTotal.setText(Format.price(total));
        // With no items, checkout is disabled and the clear button is hidden.
        boolean none = items <= 0;
        btnCheckout.setEnabled(!none);
        btnClear.setVisibility(none ? View.GONE : View.VISIBLE);
    }
}

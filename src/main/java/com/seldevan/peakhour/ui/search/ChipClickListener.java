/*
 * Serves as one click listener for many screens, where the kind fixed at construction picks the
 * branch that runs in onClick. Each branch casts owner and arg to the types it expects, so passing
 * a kind with the wrong objects fails with a ClassCastException only when the view is tapped. Most
 * branches navigate through MainActivity (push or openSearch). Others save the chosen city, open
 * an editor or menu, or rerun the search.
 */
package com.seldevan.peakhour.ui.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.data.model.Product;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.data.model.SupplierPayment;
import com.seldevan.peakhour.ui.auth.LocationWelcomeDialogFragment;
import com.seldevan.peakhour.ui.home.CategoryClick;
import com.seldevan.peakhour.ui.home.SupplierAdapter;
import com.seldevan.peakhour.ui.home.SupplierClick;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.notifications.NoticeClick;
import com.seldevan.peakhour.ui.orders.OrderAdapter;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.orders.TrailMapMenuListener;
import com.seldevan.peakhour.ui.orders.OrdersFragment;
import com.seldevan.peakhour.ui.suppliermode.CatalogAdapter;
import com.seldevan.peakhour.ui.suppliermode.CatalogSwitchListener;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierPaymentsFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierRegisterFragment;

/** Shared click handler; {@code kind} selects how {@code owner} and {@code arg} are handled. */
public final class ChipClickListener implements View.OnClickListener {
    /**
     * Chooses the onClick branch; 0 and 2 to 10 have their own cases, and any other value runs the
     * payment-editor default branch.
     */
    public final int kind;
    /**
     * The adapter or fragment the click belongs to; its type depends on kind.
     */
    public final Object owner;
    /**
     * Per-click data such as a holder, model object, image view or activity; its type also depends
     * on kind.
     */
    public final Object arg;

    public ChipClickListener(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChipAdapter chipAdapter = (ChipAdapter) this.owner;
                ChipAdapter.VH vh = (ChipAdapter.VH) this.arg;
                // Read at click time so the chip's current place is used even after the list
                // changed since binding.
                int position = vh.getBindingAdapterPosition();
                // No position while the chips are being rebound.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                SearchFragment searchFragment = chipAdapter.listener.fragment;
                // Chips are offset by one from categories because chip 0 is the clear-filter chip:
                // tapping position 3 selects categories.get(2).id, and position 0 sets an empty
                // category.
                searchFragment.selectedCategory = position == 0 ? "" : ((Category) searchFragment.categories.get(position - 1)).id;
                ChipAdapter chips = searchFragment.chips;
                chips.selected = position;
                // A full rebind is needed because both the old and the new chip must redraw their
                // selected state.
                chips.notifyDataSetChanged();
                // Runs after selectedCategory is set so the search uses the new filter.
                searchFragment.runSearch();
                return;
            case 2:
                LocationWelcomeDialogFragment locationWelcomeDialogFragment = (LocationWelcomeDialogFragment) this.owner;
                String city = (String) this.arg;
                // Stores the picked city under "city" with apply, which writes asynchronously,
                // before the dialog is finished.
                locationWelcomeDialogFragment.prefs.sp.edit().putString("city", city).apply();
                locationWelcomeDialogFragment.finish(false);
                return;
            case 3:
                OrderAdapter categoryAdapter = (OrderAdapter) this.owner;
                Category category = (Category) this.arg;
                CategoryClick categoryClick = (CategoryClick) categoryAdapter.onClick;
                ((MainActivity) categoryClick.fragment.requireActivity()).openSearch(category.id, false);
                return;
            case 4:
                OrderAdapter supplierAdapter = (OrderAdapter) this.owner;
                ((SupplierAdapter.OnClick) supplierAdapter.onClick).onSupplier((Supplier) this.arg);
                return;
            case 5:
                OrderAdapter noticeAdapter = (OrderAdapter) this.owner;
                Notice notice = (Notice) this.arg;
                NoticeClick notificationsClick = (NoticeClick) noticeAdapter.onClick;
                NotificationsFragment notificationsFragment = (NotificationsFragment) notificationsClick.first;
                UserPrefs userPrefs = (UserPrefs) notificationsClick.second;
                // Only notices tied to an order, and only for a logged-in user, open that order's
                // detail; any other notice tap does nothing.
                if (!notice.orderId.isEmpty() && userPrefs.isLoggedIn()) {
                    ((MainActivity) notificationsFragment.requireActivity()).push(OrderDetailFragment.newInstance(notice.orderId));
                    return;
                }
                return;
            case 6:
                OrderAdapter ordersAdapter = (OrderAdapter) this.owner;
                Order order = (Order) this.arg;
                // The OrdersFragment is reached through the SupplierClick callback's owner.
                OrdersFragment ordersFragment = (OrdersFragment) ((SupplierClick) ordersAdapter.onClick).owner;
                ((MainActivity) ordersFragment.requireActivity()).push(OrderDetailFragment.newInstance(order.id));
                return;
            case 7:
                OrderDetailFragment orderDetailFragment = (OrderDetailFragment) this.owner;
                ImageView imageView = (ImageView) this.arg;
                // The popup is anchored to the tapped image and has one item with id 1, handled by
                // TrailMapMenuListener.
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(orderDetailFragment.requireContext(), imageView);
                popupMenu.getMenu().add(0, 1, 0, R.string.co_menu_trail);
                popupMenu.setOnMenuItemClickListener(new TrailMapMenuListener(orderDetailFragment));
                popupMenu.show();
                return;
            case 8:
                OrderAdapter productAdapter = (OrderAdapter) this.owner;
                Product product = (Product) this.arg;
                SearchFragment resultsFragment = ((SearchCallback) productAdapter.onClick).fragment;
                // Hides the keyboard before leaving the results screen.
                resultsFragment.hideKeyboard();
                MainActivity mainActivity = (MainActivity) resultsFragment.requireActivity();
                String productId = product.id;
                String productName = product.name;
                CompareFragment compareFragment = new CompareFragment();
                Bundle bundle = new Bundle();
                // The "id" and "name" keys match what CompareFragment reads in onViewCreated.
                bundle.putString("id", productId);
                bundle.putString("name", productName);
                compareFragment.setArguments(bundle);
                mainActivity.push(compareFragment);
                return;
            case 9:
                CatalogAdapter catalogAdapter = (CatalogAdapter) this.owner;
                CatalogItem catalogItem = (CatalogItem) this.arg;
                // In selection mode a tap toggles the item by its productId; otherwise it opens
                // the edit dialog for it.
                if (catalogAdapter.selecting) {
                    catalogAdapter.toggle(catalogItem.productId);
                    return;
                } else {
                    ((CatalogSwitchListener) catalogAdapter.listener).fragment.editDialog(
                            catalogItem, false);
                    return;
                }
            case 10:
                SupplierHubFragment supplierHubFragment = (SupplierHubFragment) this.owner;
                ((MainActivity) this.arg).push(SupplierRegisterFragment.newInstance(supplierHubFragment.current));
                return;
            default:
                // Every kind without its own case lands here and is treated as a supplier payment
                // tap.
                SupplierPaymentsFragment.Adapter paymentsAdapter = (SupplierPaymentsFragment.Adapter) this.owner;
                SupplierPayment supplierPayment = (SupplierPayment) this.arg;
                paymentsAdapter.fragment.showEditor(supplierPayment);
                return;
        }
    }
}

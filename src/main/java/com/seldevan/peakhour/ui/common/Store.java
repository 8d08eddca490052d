/*
 * Routes asynchronous results to the screen or object that asked for them, keeping that target in
 * one shared field whose type depends on the role picked at construction. The classId given to the
 * two-argument constructor selects which branch onSuccess and onError run, and each branch casts
 * the stored target to the fragment it expects before updating that fragment's lists, adapters and
 * state views. The same class also does four other jobs. It resumes a coroutine continuation when
 * a Task completes, and it opens a shop from a compare-screen offer. It reads a cached JSON
 * settings file, and its Context constructor wraps an app-id preferences store that it clears once
 * after a restore.
 */
package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.seldevan.peakhour.ui.suppliermode.WalletProvider;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.model.Offer;
import com.seldevan.peakhour.data.model.Session;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.data.model.SupplierDetail;
import com.seldevan.peakhour.data.model.SupplierPayment;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.checkout.CheckoutFragment;
import com.seldevan.peakhour.ui.checkout.PaymentRowClickListener;
import com.seldevan.peakhour.ui.map.StoreMapFragment;
import com.seldevan.peakhour.ui.map.MapReadyCallback;
import com.seldevan.peakhour.ui.map.OrderMapCallback;
import com.seldevan.peakhour.ui.map.TrailMapFragment;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.search.ChipAdapter;
import com.seldevan.peakhour.ui.search.CompareFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.seldevan.peakhour.ui.shop.ShopAdapter;
import com.seldevan.peakhour.ui.shop.ShopFragment;
import com.seldevan.peakhour.ui.supplier.ReviewAdapter;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierRegisterFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuationImpl;

import org.json.JSONObject;

/**
 * Each instance fills one role. Every method casts store to the type its role needs, so the
 * constructor must pair a classId with a matching target or the cast throws ClassCastException.
 */
public final class Store implements ResultCallback, OnCompleteListener {
    /**
     * Selects the onSuccess/onError branch: 8 to 12 and 14 to 16 have their own cases, and any
     * other value, including the 0 set by the Context constructor, reaches the default case.
     */
    public final int classId;
    /**
     * Target object whose concrete type depends on the role: a fragment, a continuation, a File,
     * an OrderMapCallback or SharedPreferences.
     */
    public final Object store;

    public Store(Object store, int classId) {
        this.classId = classId;
        this.store = store;
    }

    private final void onSearchError(String message) {
    }

    @Override
    public final void onComplete(Task task) {
        // The exception is checked before anything else, so getResult is reached only for a task
        // that neither failed nor was cancelled; Task.getResult throws on a failed task.
        CancellableContinuationImpl continuation = (CancellableContinuationImpl) this.store;
        Exception exception = task.getException();
        if (exception == null) {
            if (task.isCanceled()) {
                // A cancelled task with no exception cancels the continuation with no cause.
                continuation.cancel(null);
                return;
            } else {
                continuation.resumeWith(task.getResult());
                return;
            }
        }
        // A failed task resumes the continuation with a Kotlin failure result, so the suspended
        // caller sees the exception thrown.
        continuation.resumeWith(ResultKt.createFailure(exception));
    }

    public final void onShop(Offer offer) {
        String supplierId = offer.supplierId;
        CompareFragment fragment = (CompareFragment) this.store;
        // Without a selected product there is no product id for either the tracking call or the
        // new shop screen, so the tap is ignored.
        if (fragment.product == null) {
            return;
        }
        // The view is recorded before navigation, and the shop screen gets the supplier id, the
        // supplier name and the product id.
        Track.event(fragment.requireContext(), supplierId, fragment.product.id, "product_view");
        ((MainActivity) fragment.requireActivity()).push(ShopFragment.newInstance(supplierId, offer.supplierName, fragment.product.id));
    }

    @Override
    public final void onSuccess(Object result) {
        // Each branch first checks isAdded because a result may arrive after its fragment has left
        // the screen, and touching views or requireContext then would fail.
        switch (this.classId) {
            case 8:
                Session session = (Session) result;
                SignInDialogFragment dialog = (SignInDialogFragment) this.store;
                if (dialog.isAdded()) {
                    dialog.finishSession(session);
                }
                break;
            case 9:
                List list = (List) result;
                CheckoutFragment checkoutFragment = (CheckoutFragment) this.store;
                // Rows are built inside the fragment's view, so the view must exist as well as the
                // fragment being added.
                if (checkoutFragment.isAdded() && checkoutFragment.getView() != null) {
                    checkoutFragment.options.clear();
                    checkoutFragment.options.addAll(list);
                    // methodsReady is set even when no methods came back, so the pay button can
                    // react to an empty list.
                    checkoutFragment.methodsReady = true;
                    if (checkoutFragment.options.isEmpty()) {
                        checkoutFragment.tvMethodsState.setText(R.string.co_no_methods);
                        checkoutFragment.tvMethodsState.setVisibility(View.VISIBLE);
                    } else {
                        checkoutFragment.tvMethodsState.setVisibility(View.GONE);
                        ViewGroup viewGroup = checkoutFragment.requireView().findViewById(R.id.ll_methods);
                        // Old rows and their id map are cleared first, so a repeated load, for
                        // example after a retry, does not duplicate rows.
                        viewGroup.removeAllViews();
                        checkoutFragment.rows.clear();
                        LayoutInflater inflater = LayoutInflater.from(checkoutFragment.requireContext());
                        Iterator it = checkoutFragment.options.iterator();
                        while (it.hasNext()) {
                            SupplierPayment supplierPayment = (SupplierPayment) it.next();
                            // Each row gets a logo, a label and a kind text: cash on delivery if
                            // isCod, bank when type equals "bank", and wallet for every other
                            // type.
                            View row = inflater.inflate(R.layout.item_payment_method, viewGroup, false);
                            ((ImageView) row.findViewById(R.id.iv_logo)).setImageResource(WalletProvider.logoFor(supplierPayment));
                            ((TextView) row.findViewById(R.id.tv_name)).setText(supplierPayment.label());
                            ((TextView) row.findViewById(R.id.tv_kind)).setText(supplierPayment.isCod() ? R.string.co_kind_cod : "bank".equals(supplierPayment.type) ? R.string.co_kind_bank : R.string.co_kind_wallet);
                            row.setOnClickListener(new PaymentRowClickListener(checkoutFragment, supplierPayment, 0));
                            viewGroup.addView(row);
                            // rows is keyed by payment id, so a later option with the same id
                            // replaces the earlier map entry while both rows stay in the layout.
                            checkoutFragment.rows.put(supplierPayment.id, row);
                        }
                        // The first option is preselected; get(0) is reached only in the non-empty
                        // branch.
                        checkoutFragment.select((SupplierPayment) checkoutFragment.options.get(0));
                    }
                    checkoutFragment.updatePayButton();
                }
                break;
            case 10:
                SupplierDetail supplierDetail = (SupplierDetail) result;
                StoreMapFragment storeMapFragment = (StoreMapFragment) this.store;
                if (storeMapFragment.isAdded()) {
                    Supplier supplier = supplierDetail.supplier;
                    // A supplier without a location shows a message and no map is requested.
                    if (!supplier.hasLocation()) {
                        storeMapFragment.state.setText(R.string.map_store_no_location);
                    } else {
                        // The supplier is added to the store list and marked selected before the
                        // map is requested.
                        storeMapFragment.stores.add(supplier);
                        storeMapFragment.selected = supplier;
                        SupportMapFragment supportMapFragment = (SupportMapFragment) storeMapFragment.getChildFragmentManager().findFragmentById(R.id.map_fragment);
                        // No child map fragment under map_fragment means no map can be drawn, so
                        // the no-map message is shown instead.
                        if (supportMapFragment == null) {
                            storeMapFragment.state.setText(R.string.map_no_app);
                        } else {
                            supportMapFragment.getMapAsync(new MapReadyCallback(0, storeMapFragment));
                        }
                    }
                }
                break;
            case 11:
                SupplierDetail trailDetail = (SupplierDetail) result;
                OrderMapCallback callback = (OrderMapCallback) this.store;
                // In this role the target is an OrderMapCallback, and the fragment it carries is
                // the trail map.
                TrailMapFragment trailMapFragment = (TrailMapFragment) callback.fragment;
                if (trailMapFragment.isAdded()) {
                    // The supplier is stored on the fragment before its location is tested, so it
                    // is kept even when it has no location.
                    if (!(trailMapFragment.store = trailDetail.supplier).hasLocation()) {
                        trailMapFragment.state.setText(R.string.map_store_no_location);
                    } else {
                        SupportMapFragment trailMapContainer = (SupportMapFragment) trailMapFragment.getChildFragmentManager().findFragmentById(R.id.map_fragment);
                        if (trailMapContainer == null) {
                            trailMapFragment.state.setText(R.string.map_no_app);
                        } else {
                            trailMapContainer.getMapAsync(new MapReadyCallback(2, trailMapFragment));
                        }
                    }
                }
                break;
            case 12:
                OrderDetailFragment orderDetailFragment = (OrderDetailFragment) this.store;
                if (orderDetailFragment.isAdded()) {
                    // The success result is ignored; the order screen simply reloads its own data.
                    orderDetailFragment.load();
                }
                break;
            case 14:
                List categoryList = (List) result;
                SearchFragment fragment = (SearchFragment) this.store;
                if (fragment.isAdded()) {
                    fragment.categories.clear();
                    fragment.categories.addAll(categoryList);
                    ArrayList labels = new ArrayList();
                    // "All" takes label index 0, so the category at list index i becomes chip i+1.
                    labels.add(fragment.getString(R.string.all));
                    int selected = 0;
                    for (int index = 0; index < categoryList.size(); index++) {
                        labels.add(((Category) categoryList.get(index)).name);
                        // The comparison ignores case and the last match wins. Example: with
                        // categories A, B, C and selectedCategory equal to B's id, selected
                        // becomes 2; with no match it stays 0, which is "All".
                        if (((Category) categoryList.get(index)).id.equalsIgnoreCase(fragment.selectedCategory)) {
                            selected = index + 1;
                        }
                    }
                    ChipAdapter chipAdapter = fragment.chips;
                    ArrayList chipLabels = chipAdapter.labels;
                    chipLabels.clear();
                    chipLabels.addAll(labels);
                    // The adapter is notified after the labels change and again after the
                    // selection changes.
                    chipAdapter.notifyDataSetChanged();
                    chipAdapter.selected = selected;
                    chipAdapter.notifyDataSetChanged();
                }
                break;
            case 15:
                SupplierDetail shopDetail = (SupplierDetail) result;
                ShopFragment shopFragment = (ShopFragment) this.store;
                if (shopFragment.isAdded()) {
                    ShopAdapter shopAdapter = shopFragment.adapter;
                    ArrayList detailItems = shopDetail.items;
                    ArrayList allItems = shopAdapter.all;
                    // The adapter's full list is replaced and the filter re-applied, then the
                    // empty flag is set from the response before updateState and preselect run.
                    allItems.clear();
                    allItems.addAll(detailItems);
                    shopAdapter.applyFilter();
                    shopFragment.noProducts = shopDetail.items.isEmpty();
                    shopFragment.updateState();
                    shopFragment.preselect();
                }
                break;
            case 16:
                List reviews = (List) result;
                SupplierFragment supplierFragment = (SupplierFragment) this.store;
                if (supplierFragment.isAdded()) {
                    ReviewAdapter reviewAdapter = supplierFragment.reviewAdapter;
                    ArrayList reviewItems = reviewAdapter.items;
                    reviewItems.clear();
                    reviewItems.addAll(reviews);
                    reviewAdapter.notifyDataSetChanged();
                    // An empty list shows the no-reviews text, and a non-empty list hides the
                    // state text.
                    if (reviews.isEmpty()) {
                        supplierFragment.tvReviewsState.setText(R.string.no_reviews);
                        supplierFragment.tvReviewsState.setVisibility(View.VISIBLE);
                    } else {
                        supplierFragment.tvReviewsState.setVisibility(View.GONE);
                    }
                }
                break;
            // Any classId without its own case stores the result as the registration screen's
            // category list, with no isAdded check.
            default:
                ((SupplierRegisterFragment) this.store).allCategories = (List) result;
                break;
        }
    }

    /**
     * The target here is a File; the method returns its parsed JSON, or null when the file is
     * missing or reading or parsing fails.
     */
    public final JSONObject readCachedSettings() {
        // These messages print only when their level is
        // enabled for the tag.
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null);
        }
        // The stream starts as null so the finally block also runs when no file was opened.
        FileInputStream fileInputStream = null;
        JSONObject settings = null;
        try {
            File file = (File) this.store;
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null);
                }
            } else {
                fileInputStream = new FileInputStream(file);
                settings = new JSONObject(CommonUtils.streamToString(fileInputStream));
            }
            // When the file is absent, settings is still null here.
            return settings;
        } catch (Exception e) {
            // Both I/O errors and invalid JSON land here and give null instead of an exception.
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e);
            return null;
        } finally {
            // Runs on both return paths, so an opened stream is closed whether parsing succeeded
            // or failed.
            CommonUtils.closeOrLog(fileInputStream, "Error while closing settings cache file.");
        }
    }

    /**
     * Files in the no-backup directory are not restored from a backup. A missing marker file with
     * non-empty preferences therefore means the preferences came from a restore, and they are
     * cleared once.
     */
    public Store(Context context) {
        this.classId = 0;
        this.store = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        File noBackupFilesDir = context.getNoBackupFilesDir();
        File file = new File(noBackupFilesDir, "com.google.android.gms.appid-no-backup");
        // An existing marker means this check already ran, so the preferences are left as they
        // are.
        if (file.exists()) {
            return;
        }
        try {
            // The check runs only when this call actually created the marker, so it happens once
            // per install.
            if (file.createNewFile()) {
                boolean empty;
                // Reads and the clear lock on this instance, so they do not interleave with other
                // synchronized access to the preferences through it.
                synchronized (this) {
                    empty = ((SharedPreferences) this.store).getAll().isEmpty();
                }
                if (!empty) {
                    Log.i("FirebaseMessaging", "App restored, clearing state");
                    // commit writes the clear synchronously before the constructor returns.
                    synchronized (this) {
                        ((SharedPreferences) this.store).edit().clear().commit();
                    }
                }
            }
        } catch (IOException e) {
            // If the marker cannot be created, the error is only logged and the preferences stay
            // as they are.
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onError(String message) {
        // As in onSuccess, each branch checks isAdded before touching the fragment.
        switch (this.classId) {
            case 8:
                SignInDialogFragment dialog = (SignInDialogFragment) this.store;
                if (dialog.isAdded()) {
                    // The send button is re-enabled with its normal label and the message is shown
                    // as an error on the phone field, so the user can try again.
                    dialog.btnSend.setEnabled(true);
                    dialog.btnSend.setText(R.string.continue_label);
                    dialog.tilPhone.setError(message);
                }
                break;
            case 9:
                CheckoutFragment checkoutFragment = (CheckoutFragment) this.store;
                if (checkoutFragment.isAdded() && checkoutFragment.getView() != null) {
                    // An error text and a retry button replace the payment list.
                    checkoutFragment.tvMethodsState.setText(R.string.co_methods_error);
                    checkoutFragment.btnRetry.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                StoreMapFragment storeMapFragment = (StoreMapFragment) this.store;
                if (storeMapFragment.isAdded()) {
                    // The message is inserted into the load_error string.
                    storeMapFragment.state.setText(storeMapFragment.getString(R.string.load_error, message));
                }
                break;
            case 11:
                OrderMapCallback callback = (OrderMapCallback) this.store;
                // The added check uses the trail fragment held by the callback, not the callback
                // itself.
                if (((TrailMapFragment) callback.fragment).isAdded()) {
                    TrailMapFragment trailMapFragment = (TrailMapFragment) callback.fragment;
                    trailMapFragment.state.setText(trailMapFragment.getString(R.string.load_error, message));
                }
                break;
            case 12:
                OrderDetailFragment orderDetailFragment = (OrderDetailFragment) this.store;
                if (orderDetailFragment.isAdded()) {
                    // Order and registration errors are shown as a long toast.
                    Toast.makeText(orderDetailFragment.requireContext(), message, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case 14:
                break;
            case 15:
                ShopFragment shopFragment = (ShopFragment) this.store;
                if (shopFragment.isAdded()) {
                    shopFragment.tvState.setText(shopFragment.getString(R.string.load_error, message));
                }
                break;
            case 16:
                SupplierFragment supplierFragment = (SupplierFragment) this.store;
                if (supplierFragment.isAdded()) {
                    supplierFragment.tvReviewsState.setText(supplierFragment.getString(R.string.load_error, message));
                }
                break;
            default:
                SupplierRegisterFragment registerFragment = (SupplierRegisterFragment) this.store;
                if (registerFragment.isAdded()) {
                    Toast.makeText(registerFragment.requireContext(), message, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
        }
    }
}

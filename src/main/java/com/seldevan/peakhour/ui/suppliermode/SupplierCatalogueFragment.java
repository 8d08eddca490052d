package com.seldevan.peakhour.ui.suppliermode;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.CatalogChange;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.remote.CatalogSaveTask;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.data.remote.RemoteQueryTask;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.data.remote.SupplierItemSaveTask;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.orders.ReviewClickListener;
import com.seldevan.peakhour.ui.profile.DialogButtonListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The supplier's own catalogue: prices and stock of every listed product, filtered by stock,
 * stale price, category and a search; one item edited at a time, or many marked in or out of
 * stock at once; products added from the master product list.
 */
public class SupplierCatalogueFragment extends Fragment {

    /** 0 all, 1 in stock, 2 out of stock, 3 price to update. The hub opens 2 and 3 through the "filter" argument. */
    public int filter;
    /** Search text, trimmed; matched against name and unit, ignoring case. */
    public String query = "";
    /** Category picked in the category filter; "" = all categories. */
    public String categoryId = "";
    /** The whole catalogue as last loaded; the list shows the items that pass the filters. */
    public List<CatalogItem> current = new ArrayList<>();
    /** Category names by id, for the category filter. */
    public final Map<String, String> catNames = new HashMap<>();
    public CatalogAdapter adapter;
    public View root;
    public TextView tvState;
    public boolean loaded;
    /** Raised on every load; an older reply is dropped. */
    public int loadToken;

    private static final int[] FILTER_CHIPS = {R.id.chip_all, R.id.chip_in_stock, R.id.chip_out_of_stock,
            R.id.chip_stale, R.id.chip_category};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) filter = Math.max(0, Math.min(3, args.getInt("filter", 0)));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_supplier_catalogue, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        root = view;
        loaded = false;
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.sup_action_catalogue);
        view.findViewById(R.id.btn_back).setOnClickListener(
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        tvState = view.findViewById(R.id.tv_state);

        adapter = new CatalogAdapter(new CatalogSwitchListener(this));
        RecyclerView rv = view.findViewById(R.id.rv_list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        EditText et = view.findViewById(R.id.et_query);
        View btnClear = view.findViewById(R.id.btn_clear);
        et.addTextChangedListener(new SearchWatcher(this, btnClear, 1));
        btnClear.setOnClickListener(v -> et.setText(""));

        // Chips 0 to 3 set the list filter; the last one (4) opens the category picker.
        for (int i = 0; i < FILTER_CHIPS.length; i++)
            view.findViewById(FILTER_CHIPS[i]).setOnClickListener(new ReviewClickListener(i, 1, this));

        view.findViewById(R.id.btn_add).setOnClickListener(v -> addFromMaster());
        view.findViewById(R.id.btn_select).setOnClickListener(v -> adapter.setSelecting(true));
        view.findViewById(R.id.btn_select_cancel).setOnClickListener(v -> adapter.setSelecting(false));
        view.findViewById(R.id.btn_bulk_in).setOnClickListener(v -> bulk(true));
        view.findViewById(R.id.btn_bulk_out).setOnClickListener(v -> bulk(false));
        adapter.listener.onSelectionChanged(adapter);

        // Category names only label the category filter; without them the ids are shown.
        RemoteRepository repo = JsonParsers.get(requireContext());
        Async.run(repo::getCategories, cats -> {
            if (cats == null || !isAdded()) return;
            for (Category c : cats) catNames.put(c.id, c.name);
            applyFilters();
        });
        load();
    }

    /** Reloads the catalogue from the server and shows it through the current filters. */
    public void load() {
        int token = ++loadToken;
        if (!loaded) {
            tvState.setText(R.string.loading);
            tvState.setVisibility(View.VISIBLE);
        }
        RemoteRepository repo = JsonParsers.get(requireContext());
        Async.run(repo::fetchMyProducts, items -> {
            if (token != loadToken || !isAdded() || root == null) return;
            current = items;
            loaded = true;
            applyFilters();
        }, message -> {
            if (token != loadToken || !isAdded() || root == null) return;
            tvState.setText(getString(R.string.load_error, message));
            tvState.setVisibility(View.VISIBLE);
        });
    }

    /** Fills the list with the loaded items that pass the stock, category and search filters. */
    public void applyFilters() {
        if (root == null) return;
        String q = query.toLowerCase(Locale.ROOT);
        adapter.items.clear();
        for (CatalogItem it : current) {
            if (filter == 1 && !it.inStock || filter == 2 && it.inStock
                    || filter == 3 && !Format.isStale(it.updated)) continue;
            if (!categoryId.isEmpty() && !categoryId.equals(it.categoryId)) continue;
            if (!q.isEmpty() && !(lower(it.name).contains(q) || lower(it.unit).contains(q))) continue;
            adapter.items.add(it);
        }
        adapter.notifyDataSetChanged();

        for (int i = 0; i < FILTER_CHIPS.length; i++)
            root.findViewById(FILTER_CHIPS[i]).setSelected(i < 4 ? filter == i : !categoryId.isEmpty());
        String catName = catNames.get(categoryId);
        ((TextView) root.findViewById(R.id.chip_category)).setText(categoryId.isEmpty()
                ? getString(R.string.cat_filter_category) : catName == null || catName.isEmpty() ? categoryId : catName);

        // Nothing to say until the first load has landed; load() shows its own texts.
        if (!loaded) return;
        if (adapter.items.isEmpty()) {
            tvState.setText(current.isEmpty() ? R.string.no_products : R.string.shop_no_matches);
            tvState.setVisibility(View.VISIBLE);
        } else {
            tvState.setVisibility(View.GONE);
        }
    }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    /**
     * Price and stock editor of one item. {@code fromMaster} adds a product from the master list
     * (its reference price prefilled); otherwise the listed item is edited and may be removed.
     */
    public void editDialog(CatalogItem item, boolean fromMaster) {
        if (!isAdded()) return;
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText etPrice = new EditText(requireContext());
        etPrice.setHint("Price");
        etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (item.price > 0) etPrice.setText(String.valueOf(item.price));
        SwitchMaterial swStock = new SwitchMaterial(requireContext());
        swStock.setText(R.string.in_stock);
        swStock.setChecked(fromMaster || item.inStock);
        form.addView(etPrice);
        form.addView(swStock);

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(requireContext());
        b.setTitle(item.unit == null || item.unit.isEmpty() ? item.name : item.name + " \u2022 " + item.unit);
        b.setView(form);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.save, (d, w) -> saveItem(item, price(etPrice), swStock.isChecked()));
        if (!fromMaster) b.setNeutralButton(R.string.remove, (d, w) -> confirmRemove(item));
        AlertDialog dialog = b.show();
        // Save is enabled only while the price field holds a price above zero.
        Runnable check = () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(price(etPrice) > 0);
        etPrice.addTextChangedListener(new SearchWatcher(etPrice, check));
        check.run();
    }

    /** The price typed in {@code et}, or 0 when it is empty or not a number. */
    private static double price(EditText et) {
        try {
            return Double.parseDouble(et.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void saveItem(CatalogItem item, double price, boolean inStock) {
        RemoteRepository repo = JsonParsers.get(requireContext());
        Async.run(new SupplierItemSaveTask(repo, item.productId, price, inStock), ok -> {
            if (!isAdded()) return;
            Toast.makeText(requireContext(), item.name + ": " + Format.price(price), Toast.LENGTH_SHORT).show();
            load();
        }, this::toast);
    }

    private void confirmRemove(CatalogItem item) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.remove)
                .setMessage(item.name)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, (d, w) -> {
                    RemoteRepository repo = JsonParsers.get(requireContext());
                    Async.run(new RemoteQueryTask(repo, item.productId, 7), ok -> {
                        if (isAdded()) load();
                    }, this::toast);
                })
                .show();
    }

    /** Master products not yet listed, offered in a list; a pick opens the editor to add it. */
    private void addFromMaster() {
        RemoteRepository repo = JsonParsers.get(requireContext());
        Async.run(new RemoteFetchTask(repo, 2), master -> {
            if (!isAdded()) return;
            Set<String> listed = new HashSet<>();
            for (CatalogItem it : current) listed.add(it.productId);
            ArrayList<CatalogItem> offer = new ArrayList<>();
            for (Object o : (List) master) {
                CatalogItem it = (CatalogItem) o;
                if (!listed.contains(it.productId)) offer.add(it);
            }
            if (offer.isEmpty()) {
                toast("Every product is already in your catalogue");
                return;
            }
            String[] names = new String[offer.size()];
            for (int i = 0; i < names.length; i++) {
                CatalogItem it = offer.get(i);
                names[i] = it.unit == null || it.unit.isEmpty() ? it.name : it.name + " \u2022 " + it.unit;
            }
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Add a product")
                    .setItems(names, new DialogButtonListener(2, this, offer))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }, this::toast);
    }

    /** Marks every picked item in or out of stock in one request, keeping each item's price. */
    private void bulk(boolean inStock) {
        ArrayList<CatalogChange> changes = new ArrayList<>();
        for (CatalogItem it : current)
            if (adapter.selected.contains(it.productId)) changes.add(new CatalogChange(it.productId, it.price, inStock));
        if (changes.isEmpty()) return;
        RemoteRepository repo = JsonParsers.get(requireContext());
        Async.run(new CatalogSaveTask(repo, changes, 0), new HomeResultCallback(this, changes, 7));
    }

    private void toast(String message) {
        if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }
}

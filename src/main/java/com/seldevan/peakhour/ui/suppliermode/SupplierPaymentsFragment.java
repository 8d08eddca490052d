/*
 * Shows a supplier's payment methods in a list and lets the user add, edit and remove them through
 * one dialog. On view creation the fragment inflates its layout, wires a RecyclerView whose
 * Adapter reads the shared methods list directly, shows a loading message and starts a background
 * fetch with Async.run. Every change made in the dialog builds a new list from methods and hands
 * it to saveMethods, which starts a background save; neither showEditor nor saveMethods modifies
 * methods directly. refresh redraws the rows and shows the empty-state text only when the list is
 * empty.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.SupplierPayment;
import com.seldevan.peakhour.data.remote.RemoteFetchTask;
import com.seldevan.peakhour.data.remote.CatalogSaveTask;
import com.seldevan.peakhour.ui.home.HomeResultCallback;
import com.seldevan.peakhour.ui.common.ListCallback;
import com.seldevan.peakhour.ui.search.ChipClickListener;

import java.util.ArrayList;

/**
 * يدير طرق دفع المورّد: يعرضها في قائمة ويتيح إضافتها وتحريرها وحذفها،
 * وكل تعديل يحفظ القائمة كاملة.
 */
public class SupplierPaymentsFragment extends Fragment {

    /**
     * Backing list for the adapter, which indexes it directly in onBindViewHolder and
     * getItemCount, so after any change to its contents refresh must run for the rows to match.
     */
    public final ArrayList<SupplierPayment> methods = new ArrayList<>();
    public Adapter adapter;
    public TextView tvState;
    /**
     * Gate for the add button: while false, taps on btn_add do nothing, and it starts false on
     * every new fragment instance.
     */
    public boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_supplier_payments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.pay_methods_title);
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());
        tvState = v.findViewById(R.id.tv_state);

        // The adapter holds a reference to this fragment and reads methods through it, so the list
        // is never copied into the adapter.
        adapter = new Adapter(this);
        RecyclerView rv = v.findViewById(R.id.rv_list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        v.findViewById(R.id.btn_add).setOnClickListener(x -> {
            // The editor opens for a new method only once loaded is true, so it never starts from
            // a list that has not been filled yet.
            if (loaded) showEditor(null);
        });

        // The loading text stays until refresh swaps in the empty-state message.
        tvState.setText(R.string.loading);
        tvState.setVisibility(View.VISIBLE);
        RemoteRepository repo = JsonParsers.get(requireContext());
        ListCallback callback = new ListCallback(this, 20);
        // The fetch runs through Async.run, and the fragment is handed to the ListCallback
        // constructor.
        Async.run(new RemoteFetchTask(repo, 7), callback);
    }

    /**
     * Redraws every row from methods; the state label is shown only when the list is empty.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        // The same TextView serves as both loading and empty-state label, so setting the text here
        // replaces the loading message even when the label then stays hidden.
        tvState.setText(R.string.pay_none_yet);
        tvState.setVisibility(methods.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ---------- Editor dialog ----------

    public void showEditor(@Nullable final SupplierPayment existing) {
        // The root is null because the dialog supplies the parent once the form is passed to
        // setView below.
        View form = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_payment_method, null);
        final Chip chipWallet = form.findViewById(R.id.chip_wallet);
        final Chip chipBank = form.findViewById(R.id.chip_bank);
        final Chip chipCod = form.findViewById(R.id.chip_cod);
        final View group = form.findViewById(R.id.group_fields);
        final View tvCodNote = form.findViewById(R.id.tv_cod_note);
        final TextView lblProvider = form.findViewById(R.id.lbl_provider);
        final TextView lblNumber = form.findViewById(R.id.lbl_number);
        final android.widget.Spinner spProvider = form.findViewById(R.id.sp_provider);
        final EditText etProvider = form.findViewById(R.id.et_provider);
        final EditText etName = form.findViewById(R.id.et_account_name);
        final EditText etNumber = form.findViewById(R.id.et_number);
        final EditText etDetails = form.findViewById(R.id.et_details);

        // مزوّدو المحافظ + «أخرى» تفتح حقل الإدخال الحر.
        final java.util.List<String> walletOptions = new java.util.ArrayList<>();
        // Spinner entries are the WalletProvider labels in enum order followed by one "other"
        // entry, so with three providers indices 0 to 2 are providers and index 3 is the free-text
        // choice; later checks rely on that last index.
        WalletProvider[] providers = WalletProvider.values();
        String[] labels = new String[providers.length];
        for (int i = 0; i < providers.length; i++) {
            labels[i] = providers[i].label;
        }
        for (String label : labels) walletOptions.add(label);
        walletOptions.add(getString(R.string.pay_other_wallet));
        spProvider.setAdapter(new android.widget.ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, walletOptions));

        // A one-element array lets the chip listeners and relayout share and change the selected
        // type from inside lambdas and inner classes; new entries start as wallet.
        final String[] type = {existing == null ? "wallet" : existing.type};

        // Rebuilds the form for the current type: COD hides all fields and shows its note, bank
        // swaps labels and uses a numeric keyboard, and wallet uses the phone keyboard.
        final Runnable relayout = new Runnable() {
            @Override public void run() {
                boolean cod = "cod".equals(type[0]);
                boolean bank = "bank".equals(type[0]);
                chipWallet.setSelected("wallet".equals(type[0]));
                chipBank.setSelected(bank);
                chipCod.setSelected(cod);
                group.setVisibility(cod ? View.GONE : View.VISIBLE);
                tvCodNote.setVisibility(cod ? View.VISIBLE : View.GONE);
                lblProvider.setText(bank ? R.string.pay_provider_bank : R.string.pay_provider_wallet);
                lblNumber.setText(bank ? R.string.pay_bank_number : R.string.pay_wallet_number);
                etNumber.setInputType(bank
                        ? android.text.InputType.TYPE_CLASS_NUMBER
                        : android.text.InputType.TYPE_CLASS_PHONE);
                // المحافظ: قايمة المزوّدين (القايمة/أخرى). البنك: نص حر فقط.
                spProvider.setVisibility(bank ? View.GONE : View.VISIBLE);
                // A wallet counts as "other" when the spinner sits on its last entry; for bank the
                // spinner is hidden and its position is ignored.
                boolean otherWallet = !bank && spProvider.getSelectedItemPosition()
                        == walletOptions.size() - 1;
                etProvider.setVisibility(bank || otherWallet ? View.VISIBLE : View.GONE);
            }
        };
        chipWallet.setOnClickListener(x -> { type[0] = "wallet"; relayout.run(); });
        chipBank.setOnClickListener(x -> { type[0] = "bank"; relayout.run(); });
        chipCod.setOnClickListener(x -> { type[0] = "cod"; relayout.run(); });
        // Picking a spinner entry reruns relayout, so choosing the last entry reveals the
        // free-text provider field.
        spProvider.setOnItemSelectedListener(
                new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, @Nullable android.view.View view, int position, long id) {
                relayout.run();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // املأ الحقول عند التحرير.
        if (existing != null) {
            String ex = existing.provider;
            if (!existing.isCod()) {
                // indexOf matches the stored provider text exactly against the spinner labels; a
                // wallet whose provider was typed in earlier gets -1 and takes the free-text path.
                int wp = walletOptions.indexOf(ex);
                if ("bank".equals(existing.type) || wp < 0) {
                    // بنك أو مزوّد مش في القايمة → «أخرى» + النص الحر.
                    spProvider.setSelection(walletOptions.size() - 1);
                    etProvider.setText(ex);
                } else {
                    spProvider.setSelection(wp);
                }
                // Name, number and details are filled only for non-COD entries; a COD entry opens
                // with empty fields, which stay hidden until the type is switched.
                etName.setText(existing.accountName);
                etNumber.setText(existing.accountNumber);
                etDetails.setText(existing.details);
            }
        }
        // Runs once after prefilling so chips, labels, input type and field visibility match the
        // starting type before the dialog appears.
        relayout.run();

        // The positive button gets a null listener here and its real one after show.
        AlertDialog.Builder d = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(existing == null ? R.string.pay_add_method : R.string.pay_edit)
                .setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null);
        final AlertDialog dialog = d.create();

        // Only an existing method offers Remove, which asks for confirmation before saving.
        if (existing != null) {
            // إزالة مع تأكيد، ثم حفظ القائمة بدون هذه الطريقة.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.remove),
                    (dd, w) -> new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.pay_remove_confirm)
                            .setMessage(existing.label())
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.remove, (ddd, www) -> {
                                // Keeps every method whose id differs from the edited one, so all
                                // entries sharing that id are dropped, and any unsaved edits in
                                // the form are not applied.
                                ArrayList<SupplierPayment> kept = new ArrayList<>();
                                for (SupplierPayment p : methods) {
                                    if (!p.id.equals(existing.id)) kept.add(p);
                                }
                                saveMethods(kept);
                            })
                            .show());
        }

        // This must come before getButton, because the dialog's buttons only exist once it is
        // shown.
        dialog.show();

        // Each early return below leaves the dialog showing with an error on the offending field;
        // only the final path dismisses it and saves.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // We handle saving explicitly to keep the dialog open on validation errors.
            String t = type[0];
            // Edits keep their id, and new methods get "m" followed by the millisecond clock
            // value.
            String pid = existing != null ? existing.id : ("m" + System.currentTimeMillis());
            SupplierPayment candidate;
            // COD keeps the existing id only when the edited entry was already COD; otherwise it
            // takes the fixed id "cod" and fixed provider text, with account fields and details
            // left empty.
            if ("cod".equals(t)) {
                // كود: معرّف ثابت + مزوّد معياري → لا يتكرر كود ثانٍ.
                candidate = new SupplierPayment(
                        existing != null && existing.isCod() ? existing.id : "cod",
                        "cod", "Cash on delivery", "", "", "");
            } else {
                boolean bank = "bank".equals(t);
                boolean otherWallet = !bank && spProvider.getSelectedItemPosition()
                        == walletOptions.size() - 1;
                // Bank and other-wallet entries read the typed provider; a listed wallet takes the
                // spinner label as its provider.
                String provider = bank || otherWallet
                        ? etProvider.getText().toString().trim()
                        : (String) spProvider.getSelectedItem();
                String accountName = etName.getText().toString().trim();
                String number = etNumber.getText().toString().trim();
                // Validation counts digits only, so "+20 10 1234" gives 20101234, eight digits:
                // accepted for bank, which needs at least 4, but rejected for a wallet, which
                // needs at least 9. The stored number keeps the user's formatting.
                String digits = number.replaceAll("[^0-9]", "");
                // Checks run in the order provider, name, number, and the first failure focuses
                // its field and stops; the provider error always appears on the free-text field.
                if (provider.isEmpty()) {
                    etProvider.setError(getString(R.string.pay_err_provider));
                    etProvider.requestFocus();
                    return;
                }
                if (accountName.isEmpty()) {
                    etName.setError(getString(R.string.pay_err_account_name));
                    etName.requestFocus();
                    return;
                }
                if (bank && digits.length() < 4) {
                    etNumber.setError(getString(R.string.pay_err_bank_number));
                    etNumber.requestFocus();
                    return;
                }
                if (!bank && digits.length() < 9) {
                    etNumber.setError(getString(R.string.pay_err_wallet_number));
                    etNumber.requestFocus();
                    return;
                }
                candidate = new SupplierPayment(pid, t, provider, accountName, number,
                        etDetails.getText().toString().trim());
            }

            // Works on a copy, so methods itself stays unchanged here.
            ArrayList<SupplierPayment> next = new ArrayList<>(methods);
            // استبدال بالمعرّف (يحفظ مكان التحرير) أو إضافة جديدة.
            int index = -1;
            // Finds the edited entry's position by id; with no existing entry, or an id no longer
            // in the list, index stays -1 and the candidate is appended.
            for (int i = 0; i < next.size(); i++) {
                if (existing != null && next.get(i).id.equals(existing.id)) index = i;
            }
            // طريقة دفع عند الاستلام واحدة فقط.
            if (candidate.isCod()) {
                // Rejects a new COD, or a non-COD entry switched to COD, when the list already
                // holds one; editing the COD entry itself passes. On rejection a toast appears and
                // the dialog stays open.
                for (SupplierPayment p : methods) {
                    if (p.isCod() && (existing == null || !existing.isCod())) {
                        android.widget.Toast.makeText(requireContext(),
                                R.string.pay_cod_exists, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            if (index >= 0) next.set(index, candidate);
            else next.add(candidate);

            // By now the list holds the replacement in place or the new entry at the end.
            dialog.dismiss();
            saveMethods(next);
        });
    }

    /**
     * Starts a background save of the full list, passing the same list object to both the task and
     * the callback.
     */
    private void saveMethods(final ArrayList<SupplierPayment> next) {
        RemoteRepository repo = JsonParsers.get(requireContext());
        HomeResultCallback callback = new HomeResultCallback(this, next, 8);
        Async.run(new CatalogSaveTask(repo, next, 1), callback);
    }

    /** The saved methods, one row each: logo, label and account; a tap opens the editor. */
    public static final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        public final SupplierPaymentsFragment fragment;

        public Adapter(SupplierPaymentsFragment fragment) { this.fragment = fragment; }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_supplier_payment, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull VH h, int position) {
            SupplierPayment p = fragment.methods.get(position);
            // The logo comes from WalletProvider.logoFor, which receives the whole method.
            h.logo.setImageResource(WalletProvider.logoFor(p));
            h.name.setText(p.label());
            // COD rows show details as the second line; other rows join account name and number
            // with a middle dot, e.g. "Main · 12345".
            String sub = p.isCod() ? p.details : p.accountName + " \u00b7 " + p.accountNumber;
            h.sub.setText(sub);
            // Only COD rows can hide this line, since for other types the separator keeps the text
            // non-empty.
            h.sub.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
            // A fresh listener is set on every bind because a recycled row may now show a
            // different method.
            h.itemView.setOnClickListener(new ChipClickListener(11, this, p));
        }

        /**
         * The count is read live from the fragment's list, so the view only reflects changes after
         * notifyDataSetChanged.
         */
        @Override public int getItemCount() { return fragment.methods.size(); }

        public static final class VH extends RecyclerView.ViewHolder {
            public final ImageView logo;
            public final TextView name;
            public final TextView sub;

            public VH(@NonNull View itemView) {
                super(itemView);
                logo = itemView.findViewById(R.id.iv_logo);
                name = itemView.findViewById(R.id.tv_name);
                sub = itemView.findViewById(R.id.tv_sub);
            }
        }
    }
}

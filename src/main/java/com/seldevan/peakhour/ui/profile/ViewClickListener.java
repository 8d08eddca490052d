package com.seldevan.peakhour.ui.profile;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuPopupHelper;

import com.google.android.material.button.MaterialButtonGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.auth.SignedOutFragment;
import com.seldevan.peakhour.ui.home.SuppliersFragment;
import com.seldevan.peakhour.ui.map.StoreMapFragment;
import com.seldevan.peakhour.ui.map.PickedPlaceCallback;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.orders.OrdersFragment;
import com.seldevan.peakhour.ui.orders.ReviewFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.seldevan.peakhour.ui.shop.ItemDetailFragment;
import com.seldevan.peakhour.ui.suppliermode.AnalyticsFragment;
import com.seldevan.peakhour.ui.suppliermode.IncomingOrdersFragment;
import com.seldevan.peakhour.ui.suppliermode.SupplierHubFragment;

/** Shared click listener; {@code kind} selects which target action runs. */
public final class ViewClickListener implements View.OnClickListener {
  /**
   * Selects the branch in onClick and so fixes the runtime type target must have. A mismatch
   * throws ClassCastException only on click, not at construction.
   */
  public final int kind;
  public final Object target;

  /**
   * Argument order is target first, then kind.
   */
  public ViewClickListener(Object obj, int i) {
    this.kind = i;
    this.target = obj;
  }

  @Override // android.view.View.OnClickListener
  public final void onClick(View view) {
    Object obj = this.target;
    switch (kind) {
      case 0:
        ((InfoFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 5:
        SignInDialogFragment.show(((SignedOutFragment) obj).requireActivity());
        break;
      case 6:
        ((SuppliersFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 7:
        // Acts on the enclosing map fragment. The isAdded() guard keeps requireContext() from
        // throwing after detach.
        StoreMapFragment storeMapFragment = ((PickedPlaceCallback) obj).fragment;
        if (storeMapFragment.isAdded()) {
          storeMapFragment.manual = false;
          storeMapFragment.pickMode = false;
          storeMapFragment.updatePending = true;
          // 8 is View.GONE and 0 is Toast.LENGTH_SHORT. State is reset before startLocation() so
          // the new fix is handled as a pending automatic update.
          storeMapFragment.banner.setVisibility(8);
          Toast.makeText(storeMapFragment.requireContext(), R.string.loc_updating, 0).show();
          storeMapFragment.startLocation();
        }
        break;
      case 8:
        ((NotificationsFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 9:
        ((OrderDetailFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 10:
        ((MainActivity) ((OrdersFragment) obj).requireActivity()).openSearch("", false);
        break;
      case 11:
        ((ReviewFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 12:
        ProfileFragment profileFragment = (ProfileFragment) obj;
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(profileFragment.requireContext());
        // Cancel has no listener and only dismisses; the positive button signs out.
        materialAlertDialogBuilder.setMessage(R.string.signout_confirm);
        materialAlertDialogBuilder.setNegativeButton(R.string.cancel, null);
        materialAlertDialogBuilder.setPositiveButton(R.string.menu_signout, new DialogClickListener(profileFragment));
        materialAlertDialogBuilder.show();
        break;
      case 13:
        ((SearchFragment) obj).et.setText("");
        break;
      case 14:
        ((ItemDetailFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 15:
        ((AnalyticsFragment) obj).getParentFragmentManager().popBackStack();
        break;
      case 16:
        ((IncomingOrdersFragment) obj).getParentFragmentManager().popBackStack();
        break;
      // Kind 17 and any other value not listed above land here.
      default:
        ((SupplierHubFragment) obj).getParentFragmentManager().popBackStack();
        break;
    }
  }
}

/*
 * Connects the deck details dialog's layout views to the fragment's fields and click handlers.
 * ButterKnife calls bind after the view is inflated and unbind when it is torn down. bind looks up
 * each view by id, casts it to the field's type and stores it. For the purchase, OK and icon views
 * it also attaches a click listener that calls the matching fragment method.
 */
package com.ralvilia.ipuke.deckSetup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralvilia.ipuke.R;

public class DeckDetailsDialogFragment$$ViewBinder<T extends com.ralvilia.ipuke.deckSetup.DeckDetailsDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method, so a failed lookup of a required id
    // reports what needed it.
    view = finder.findRequiredView(source, R.id.purchase_btn, "field 'mPurchaseBtn' and method 'onPurchase'");
    target.mPurchaseBtn = finder.castView(view, R.id.purchase_btn, "field 'mPurchaseBtn'");
    // The debouncing listener drops rapid repeat taps, so one burst of taps sends one purchase
    // request, not several.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPurchase();
      }
    });
    view = finder.findRequiredView(source, R.id.product_title, "field 'mProductTitle'");
    target.mProductTitle = finder.castView(view, R.id.product_title, "field 'mProductTitle'");
    view = finder.findRequiredView(source, R.id.product_description, "field 'mProductDescription'");
    target.mProductDescription = finder.castView(view, R.id.product_description, "field 'mProductDescription'");
    view = finder.findRequiredView(source, R.id.ok_btn, "field 'mOkBtn' and method 'onOk'");
    target.mOkBtn = finder.castView(view, R.id.ok_btn, "field 'mOkBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOk();
      }
    });
    view = finder.findRequiredView(source, R.id.deck_icon, "field 'mIcon' and method 'onIcon'");
    target.mIcon = finder.castView(view, R.id.deck_icon, "field 'mIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIcon();
      }
    });
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    // The field is declared as a plain View, so the view is stored without a cast.
    target.mContainer = view;
    view = finder.findRequiredView(source, R.id.owned, "field 'mOwned'");
    target.mOwned = finder.castView(view, R.id.owned, "field 'mOwned'");
  }

  @Override
  public void unbind(T target) {
    // Clearing every bound field releases the views once the fragment's view is gone; the fragment
    // calls this through ButterKnife.unbind in onDestroyView.
    target.mPurchaseBtn = null;
    target.mProductTitle = null;
    target.mProductDescription = null;
    target.mOkBtn = null;
    target.mIcon = null;
    target.mContainer = null;
    target.mOwned = null;
  }
}

/*
 * Wires the deck-setup activity's views and click handlers. It looks up the grid and progress
 * views by id and stores them in the target's fields. It also attaches debounced click listeners
 * that forward the restore, next and consume buttons to the matching target methods. unbind clears
 * the two view fields but leaves the listeners on the views.
 */
package com.ralvilia.ipuke.deckSetup;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralvilia.ipuke.R;

public class DeckSetupActivity2$$ViewBinder<T extends DeckSetupActivity2> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when an id is absent, so every bound id
    // must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGrid'");
    target.mGrid = finder.castView(view, R.id.gridView, "field 'mGrid'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = view;
    view = finder.findRequiredView(source, R.id.btn_restore_purchase, "method 'onRestore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRestore();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_next, "method 'onNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
    view = finder.findRequiredView(source, R.id.consume, "method 'onConsume'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onConsume();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mGrid = null;
    target.mProgress = null;
  }
}

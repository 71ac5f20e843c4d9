/*
 * Connects GameFragment's two advice TextViews to its layout for ButterKnife. bind finds each
 * required id under source, raises an error if it is absent, and casts the view into its field.
 * unbind nulls both fields so the fragment keeps no views afterwards.
 */
package com.ralvilia.ipuke.inGame;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralvilia.ipuke.R;

public class GameFragment$$ViewBinder<T extends GameFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.good_advices, "field 'mGoodAdvice'");
    target.mGoodAdvice = finder.castView(view, R.id.good_advices, "field 'mGoodAdvice'");
    view = finder.findRequiredView(source, R.id.good_advices_back, "field 'mGoodAdviceBack'");
    target.mGoodAdviceBack = finder.castView(view, R.id.good_advices_back, "field 'mGoodAdviceBack'");
  }

  @Override public void unbind(T target) {
    target.mGoodAdvice = null;
    target.mGoodAdviceBack = null;
  }
}

/*
 * Binds the view fields of CardPackageViewHolder to views in an inflated row and clears them
 * again, mirroring the holder's @Bind annotations id for id. bind looks up each id in the source
 * through the ButterKnife Finder; findRequiredView fails with an error when the id is absent, and
 * castView converts the view to the field's declared type, using the quoted field description in
 * its error message. unbind sets to null all eleven fields that bind assigned, so the holder stops
 * referring to the row's views.
 */
package com.ralvilia.ipuke.deckSetup;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.ralvilia.ipuke.R;
import com.tech.customViews.AnyTextView;

public class CardPackageAdapter$CardPackageViewHolder$$ViewBinder<T extends com.ralvilia.ipuke.deckSetup.CardPackageAdapter.CardPackageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // root, content, progress and newMarker are plain View fields, so they are assigned without
    // castView.
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = view;
    view = finder.findRequiredView(source, R.id.content_holder, "field 'content'");
    target.content = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = view;
    view = finder.findRequiredView(source, R.id.card_icon, "field 'cardIcon'");
    // cardIcon is an ImageView; castView reports the field name if the view has another type.
    target.cardIcon = finder.castView(view, R.id.card_icon, "field 'cardIcon'");
    view = finder.findRequiredView(source, R.id.deck_name, "field 'deckName'");
    target.deckName = finder.castView(view, R.id.deck_name, "field 'deckName'");
    view = finder.findRequiredView(source, R.id.deck_cards_number, "field 'deckCardsNumber'");
    target.deckCardsNumber = finder.castView(view, R.id.deck_cards_number, "field 'deckCardsNumber'");
    view = finder.findRequiredView(source, R.id.checkbox_use_deck, "field 'checkboxUseDeck'");
    target.checkboxUseDeck = finder.castView(view, R.id.checkbox_use_deck, "field 'checkboxUseDeck'");
    view = finder.findRequiredView(source, R.id.deck_details_btn, "field 'deckDetailsBtn'");
    target.deckDetailsBtn = finder.castView(view, R.id.deck_details_btn, "field 'deckDetailsBtn'");
    view = finder.findRequiredView(source, R.id.price, "field 'price'");
    target.price = finder.castView(view, R.id.price, "field 'price'");
    view = finder.findRequiredView(source, R.id.locked, "field 'lock'");
    target.lock = finder.castView(view, R.id.locked, "field 'lock'");
    view = finder.findRequiredView(source, R.id.new_marker, "field 'newMarker'");
    target.newMarker = view;
  }

  @Override public void unbind(T target) {
    target.root = null;
    target.content = null;
    target.progress = null;
    target.cardIcon = null;
    target.deckName = null;
    target.deckCardsNumber = null;
    target.checkboxUseDeck = null;
    target.deckDetailsBtn = null;
    target.price = null;
    target.lock = null;
    target.newMarker = null;
  }
}

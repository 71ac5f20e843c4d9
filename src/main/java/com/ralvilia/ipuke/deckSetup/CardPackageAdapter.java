/*
 * RecyclerView adapter listing card packages, with an optional progress row at position
 * mData.size() while showProgress is set. onBindViewHolder colours each row from its package and
 * shows a tinted checkbox for owned packages or a price and lock for unowned ones, pulsing a
 * marker on new unowned ones. The holder's listeners read and write the same mData by adapter
 * position: the checkbox stores selection on the package, and the details button or a tap on
 * unowned content tracks an event and opens a DeckDetailsDialogFragment through mFragMgr.
 */
package com.ralvilia.ipuke.deckSetup;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.structure.CardPackage;
import com.ralvilia.ipuke.structure.mixpanel.DeckDetails;
import com.ralvilia.ipuke.structure.mixpanel.Tracker;
import com.bumptech.glide.Glide;
import com.tech.customViews.AnyTextView;

import java.util.ArrayList;
import java.util.List;

public class CardPackageAdapter
        extends RecyclerView.Adapter<CardPackageAdapter.CardPackageViewHolder> {

    /**
     * The constructor's list is kept as given, so changes made to it elsewhere show up here;
     * setData instead replaces it with a new copy.
     */
    private List<CardPackage> mData;
    private FragmentManager mFragMgr;
    /**
     * Starts true, so a new adapter reports one extra item for the progress row.
     */
    private boolean showProgress = true;

    public CardPackageAdapter(List<CardPackage> list, FragmentManager fragManager) {

        // A null list becomes an empty one, so mData is never null.
        mData = list == null ? new ArrayList<CardPackage>() : list;
        mFragMgr = fragManager;
    }

    @Override
    public CardPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_deck, parent, false);
        return new CardPackageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardPackageViewHolder holder, int position) {
        Context context = holder.deckName.getContext();
        // A rebound row stops the pulse it ran for its previous package.
        if (holder.newMarkerAnimator != null) {
            holder.newMarkerAnimator.cancel();
        }
        // The last position is the progress item
        if (position == mData.size()) {
            holder.newMarker.setVisibility(View.GONE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.INVISIBLE);
            // Tinted white because the holder may last have shown a package with its own colour.
            holder.root.getBackground().setColorFilter(
                    context.getResources().getColor(android.R.color.white),
                    PorterDuff.Mode.MULTIPLY);

            // Returns before reading mData, which has no element at this index.
            return;
        }
        CardPackage item = mData.get(position);
        // MULTIPLY tints the row background by the package's primary colour; each bind replaces
        // the filter.
        holder.root.getBackground().setColorFilter(item.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        holder.deckName.setTextColor(item.getAccentColor());
        holder.deckCardsNumber.setTextColor(item.getSecondaryColor());
        holder.deckDetailsBtn.setTextColor(item.getAccentColor());
        holder.price.setTextColor(item.getAccentColor());





        holder.progress.setVisibility(View.GONE);
        holder.content.setVisibility(View.VISIBLE);


        holder.deckName.setText(item.getName());
        // Shows the count and the localised cards word joined by a space, e.g. 40 and the word
        // give "40 <word>".
        holder.deckCardsNumber.setText(item.getCardsNumber() + " " + context.getString(R.string.cards));
        Glide.with(holder.cardIcon.getContext()).load(item.getIconUrl()).into(holder.cardIcon);
        if (item.isOwned()) {

            // Maps the enabled state to the accent colour to tint the checkbox button.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
            };
            int[] colors = new int[]{
                    item.getAccentColor()
            };
            ColorStateList myList = new ColorStateList(states, colors);
            // setButtonTintList exists on CompoundButton from Lollipop; older releases use the
            // AppCompat support method instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.checkboxUseDeck.setButtonTintList(myList);
            } else
                holder.checkboxUseDeck.setSupportButtonTintList(myList);
            holder.checkboxUseDeck.setTextColor(item.getSecondaryColor());
            holder.checkboxUseDeck.setVisibility(View.VISIBLE);
            holder.price.setVisibility(View.GONE);
            holder.lock.setVisibility(View.INVISIBLE);
            // Owned packages can be toggled; the unowned branch makes the checkbox unclickable and
            // invisible.
            holder.checkboxUseDeck.setClickable(true);
            holder.checkboxUseDeck.setChecked(item.isSelected());
            holder.newMarker.setVisibility(View.GONE);

        } else {
            if (item.isNew()) {
                holder.newMarker.setVisibility(View.VISIBLE);
                // Scales the marker from 0.8 to 1.2 and back, 700 ms each way, without end; the
                // animator is kept on the holder so rebinding and recycling can cancel it.
                PropertyValuesHolder propertyValuesHolder1 = PropertyValuesHolder.ofFloat(View.SCALE_X, .8f, 1.2f);
                PropertyValuesHolder propertyValuesHolder2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, .8f, 1.2f);
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(holder.newMarker,
                        propertyValuesHolder1, propertyValuesHolder2);
                objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
                objectAnimator.setDuration(700);
                objectAnimator.start();
                holder.newMarkerAnimator = objectAnimator;
            } else {
                holder.newMarker.setVisibility(View.GONE);
            }
            holder.price.setVisibility(View.VISIBLE);
            holder.checkboxUseDeck.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.VISIBLE);
            holder.lock.setTextColor(item.getSecondaryColor());
            // The lock view needs a left compound drawable, or index 0 is null. mutate gives it
            // its own drawable state so this tint is not shared with other views using the same
            // drawable.
            holder.lock.getCompoundDrawables()[0].mutate().setColorFilter(item.getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
            holder.checkboxUseDeck.setClickable(false);
            holder.price.setText(item.getPrice());
        }

    }

    @Override
    public void onViewRecycled(CardPackageViewHolder holder) {
        // A row put aside for reuse stops its pulse too.
        if (holder.newMarkerAnimator != null) {
            holder.newMarkerAnimator.cancel();
        }
    }

    @Override
    public int getItemCount() {
        // E.g. 5 packages with progress shown gives 6 items, the sixth being the progress row.
        return showProgress ? mData.size() + 1 : mData.size();
    }

    public void addData(List<CardPackage> data) {
        // An empty list changes nothing and sends no notification.
        if (data.size() == 0) {
            return;
        }

        List<CardPackage> featuredStuff = new ArrayList<>();
        List<CardPackage> commonStuff = new ArrayList<>();

        // Splits by isNew while keeping the input order within each group.
        for (int i = 0; i < data.size(); i++) {
            CardPackage pack = data.get(i);
            if (pack.isNew()) {
                featuredStuff.add(pack);
            } else {
                commonStuff.add(pack);
            }
        }

        // New packages go to the top of the list
        if (featuredStuff.size() > 0) {
            mData.addAll(0, featuredStuff);
            mData.addAll(commonStuff);
            // Inserting at the front moves every existing position, so the whole set is reported
            // changed rather than a range.
            notifyDataSetChanged();
        } else {
            mData.addAll(commonStuff);
            // Reports only the appended block: e.g. 10 packages before and 4 added gives start 10
            // and count 4.
            notifyItemRangeInserted(mData.size() - data.size(), data.size());
        }
    }

    /**
     * Notifies at the progress row's position, the last item when shown; e.g. with 5 packages,
     * showing reports an insert at 5 and hiding a removal at 5.
     */
    public void setProgressVisible(boolean visible) {
        showProgress = visible;
        if (visible) {
            notifyItemInserted(getItemCount() - 1);
        } else {
            notifyItemRemoved(getItemCount());
        }

    }

    public void setData(List<CardPackage> data) {
        mData = new ArrayList<>();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public List<CardPackage> getData() {
        return mData;
    }

    public void toggleProgress() {
        setProgressVisible(!showProgress);
    }

    /**
     * Replaces the first package equal to the argument, by CardPackage.equals, with the argument
     * itself at the same index and redraws only that row; if none is equal, nothing changes.
     */
    public void updateItem(CardPackage purchasedPackage) {
        int index = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).equals(purchasedPackage)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            mData.remove(index);
            mData.add(index, purchasedPackage);
            notifyItemChanged(index);
        }
    }

    /**
     * Inner class, so its listeners can reach the adapter's mData and mFragMgr.
     */
    public class CardPackageViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.root)
        View root;
        @Bind(R.id.content_holder)
        View content;
        @Bind(R.id.progress)
        View progress;
        @Bind(R.id.card_icon)
        ImageView cardIcon;
        @Bind(R.id.deck_name)
        AnyTextView deckName;
        @Bind(R.id.deck_cards_number)
        AnyTextView deckCardsNumber;
        @Bind(R.id.checkbox_use_deck)
        AppCompatCheckBox checkboxUseDeck;
        @Bind(R.id.deck_details_btn)
        AnyTextView deckDetailsBtn;
        @Bind(R.id.price)
        AnyTextView price;
        @Bind(R.id.locked)
        AnyTextView lock;
        @Bind(R.id.new_marker)
        View newMarker;
        /**
         * Pulse started in onBindViewHolder for a new unowned package, cancelled on rebind and on
         * recycle.
         */
        ObjectAnimator newMarkerAnimator;
        /**
         * Handles taps on the icon, name, count, price and lock: owned packages flip the checkbox,
         * which in turn fires mOnCheckedChanged, and others open the details dialog.
         */
        private final View.OnClickListener mOtherStuffClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CardPackage item = mData.get(getAdapterPosition());
                if (item.isOwned()) {
                    checkboxUseDeck.setChecked(!checkboxUseDeck.isChecked());
                } else {
                    showDetails(v.getContext());
                }

            }
        };
        private CompoundButton.OnCheckedChangeListener mOnCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips when the holder has no adapter position, which is -1, so nothing is
                // written to mData.
                if (getAdapterPosition() != -1) {
                    mData.get(getAdapterPosition()).setSelected(isChecked);
                }
            }
        };
        private final View.OnClickListener mOnDetailsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(v.getContext());
            }
        };

        public CardPackageViewHolder(final View itemView) {
            super(itemView);
            // Fills the @Bind fields through the matching ViewBinder, which must happen before the
            // listeners below are attached to them.
            ButterKnife.bind(this, itemView);

            checkboxUseDeck.setOnCheckedChangeListener(mOnCheckedChanged);
            deckDetailsBtn.setOnClickListener(mOnDetailsClick);
            cardIcon.setOnClickListener(mOtherStuffClicked);
            deckName.setOnClickListener(mOtherStuffClicked);
            deckCardsNumber.setOnClickListener(mOtherStuffClicked);
            price.setOnClickListener(mOtherStuffClicked);
            lock.setOnClickListener(mOtherStuffClicked);

        }

        /**
         * Uses the package at the current adapter position, tracks a DeckDetails event with its
         * English name, then shows the dialog under the tag DETAILS.
         */
        private void showDetails(Context context) {
            final CardPackage item = mData.get(getAdapterPosition());
            Tracker.getInstance(context).track("DeckDetails", new DeckDetails(item.getNameEnglish()));
            DeckDetailsDialogFragment dialog = DeckDetailsDialogFragment.newInstance(item);
            dialog.show(mFragMgr, "DETAILS");
        }
    }


}

/*
 * Shows one card package's name, description, icon and price in a dialog that the back button
 * cannot close, tinted with the package's own colours. newInstance stores the package as JSON in
 * the fragment arguments, and onCreate decodes it into mCardPackage. onCreateView then binds the
 * views and fills them in. A package that is already owned shows the owned label instead of the
 * purchase button. Pressing purchase sends an in-process "ACTION_PURCHASE" broadcast carrying the
 * SKU and price, then closes the dialog.
 */
package com.ralvilia.ipuke.deckSetup;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.customViews.WigglyButton;
import com.ralvilia.ipuke.structure.CardPackage;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tech.customViews.AnyTextView;

public class DeckDetailsDialogFragment extends DialogFragment {

    /**
     * Extra keys on the purchase broadcast; a receiver reads the SKU and price with these names.
     */
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PRICE = "price";

    private int mIndex = 0;
    /**
     * Set in onCreate and read by onCreateView, loadIconAndTheme and onPurchase, so it must be
     * decoded before the view is built.
     */
    private CardPackage mCardPackage;

    // Views binding
    @Bind (R.id.container)View                  mContainer;
    @Bind (R.id.deck_icon)      ImageView       mIcon;
    @Bind (R.id.ok_btn)         WigglyButton    mOkBtn;
    @Bind (R.id.product_title)  AnyTextView     mProductTitle;
    @Bind (R.id.product_description)  AnyTextView mProductDescription;
    @Bind (R.id.purchase_btn)   WigglyButton    mPurchaseBtn;
    @Bind (R.id.owned)          TextView        mOwned;

    @OnClick(R.id.deck_icon)
    public void onIcon(){
    }

    @OnClick(R.id.ok_btn)
    public void onOk(){
        dismiss();
    }

    @OnClick(R.id.purchase_btn)
    public void onPurchase(){
        // LocalBroadcastManager needs a Context, so when the fragment is detached the dialog only
        // closes and sends nothing.
        if(getActivity()==null){
            dismiss();
            return;
        }
        Intent purchaseAction = new Intent("ACTION_PURCHASE");
        purchaseAction.putExtra(EXTRA_SKU, mCardPackage.getSku());
        purchaseAction.putExtra(EXTRA_PRICE, mCardPackage.getPrice());
        // The broadcast stays inside the app process, and only receivers registered with the same
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(purchaseAction);
        dismiss();
    }

    public static DeckDetailsDialogFragment newInstance(CardPackage cardPackage) {
        DeckDetailsDialogFragment frag = new DeckDetailsDialogFragment();
        Bundle args = new Bundle();
        // Storing the package as a JSON string lets it survive in the arguments Bundle when the
        // system recreates the fragment.
        String data = new Gson().toJson(cardPackage);
        args.putString("card_package",data);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments containing "card_package", so the fragment must be created through
        // newInstance.
        String data = getArguments().getString("card_package");
        mCardPackage = new Gson().fromJson(data, CardPackage.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(),R.style.AppTheme_Dialog);
        // The back button does not close this dialog. Only the OK and purchase buttons dismiss it.
        // The fragment's own flag is set, since it is applied to the dialog once the view exists.
        setCancelable(false);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_product_details,null);
        // Binding comes before loadIconAndTheme and the setText calls, because all of them use the
        // bound view fields.
        ButterKnife.bind(this, v);
        loadIconAndTheme();

        mProductTitle.setText(mCardPackage.getName());
        mProductDescription.setText(mCardPackage.getDescription());

        // Exactly one of the owned label and the purchase button is visible. The price string
        // becomes the button's label.
        if(mCardPackage.isOwned()){
            mOwned.setVisibility(View.VISIBLE);
            mPurchaseBtn.setVisibility(View.GONE);
        }
        else{
            mOwned.setVisibility(View.GONE);
            mPurchaseBtn.setVisibility(View.VISIBLE);
            mPurchaseBtn.setText(mCardPackage.getPrice());
        }

        return v;
    }

    private void loadIconAndTheme(){
        // Glide loads the icon URL in the background, ties the request to the activity's lifecycle
        // and sets the image on mIcon when it arrives.
        Glide
            .with(getActivity())
            .load(mCardPackage.getIconUrl())
            .into(mIcon);


        mOkBtn.setTextColor(mCardPackage.getAccentColor());
        mProductTitle.setTextColor(mCardPackage.getAccentColor());
        mProductDescription.setTextColor(mCardPackage.getSecondaryColor());
        mOwned.setTextColor(mCardPackage.getSecondaryColor());
        // MULTIPLY mode multiplies the background's pixels by the accent colour, so a white
        // background takes the accent colour exactly.
        mPurchaseBtn.getBackground().setColorFilter(mCardPackage.getAccentColor(), PorterDuff.Mode.MULTIPLY);
        // The button text is dark or white depending on how bright the accent colour is, so the
        // label stays readable on the tinted button.
        mPurchaseBtn.setTextColor(getWhiteOrBlack(mCardPackage.getAccentColor()));

        mContainer.getBackground().setColorFilter(mCardPackage.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
    }

    // Picks a dark or white text colour that stays readable on the given background
    private int getWhiteOrBlack(int color){
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        // Standard luma weights. For yellow (255, 255, 0) this gives 76.2 + 149.7 + 0 = 225.9,
        // which is above 186, so the text is dark. For pure blue (0, 0, 255) it gives 29.1, so the
        // text is white.
        float bright = (r * 0.299f) + (g * 0.587f) + (b * 0.114f);
        if(bright>186){
            return 0xD6000000;
        }
        return 0xFFFFFFFF;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the view fields, so nothing keeps the old view hierarchy alive after
        // the view is destroyed.
        ButterKnife.unbind(this);
    }

}

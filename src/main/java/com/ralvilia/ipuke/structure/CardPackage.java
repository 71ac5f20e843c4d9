package com.ralvilia.ipuke.structure;

import android.content.Context;
import android.text.TextUtils;

import com.ralvilia.ipuke.structure.sugarRecords.AbsTranslation;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageDescriptionRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageTitleRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A deck package as the deck grid shows it, owned or for sale. Two packages are equal when their
 * deck ids are, whatever else differs. Kept plain so Gson can carry it between screens.
 */
public class CardPackage {

    private long id;
    private String name;
    private String nameEnglish;
    private String description;
    private String iconUrl;
    private int cardsNumber;
    private int primaryColor;
    private int secondaryColor;
    private int accentColor;
    private boolean owned;
    private boolean selected;
    private boolean isNew;
    private String sku;
    private String price;
    private double priceValue;

    /**
     * Card ids as strings, the form CardDeck draws them in. Null for a package built from a
     * product, whose cards are not stored yet.
     */
    private List<String> cards;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEnglish() {
        return nameEnglish;
    }

    public void setNameEnglish(String nameEnglish) {
        this.nameEnglish = nameEnglish;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getCardsNumber() {
        return cardsNumber;
    }

    public void setCardsNumber(int cardsNumber) {
        this.cardsNumber = cardsNumber;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * The store's price text, e.g. "$0.99".
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public List<String> getCards() {
        return cards;
    }

    /**
     * Builds an owned-deck package from its stored record. The name and description are in the
     * device locale; the English name is always looked up in Locale.US. The cards are the ids the
     * record holds, and the card count is their number.
     */
    public static CardPackage fromRecord(CardPackageRecord record, Context context) {
        CardPackage result = new CardPackage();

        long packageId = record.getPackageId();
        result.setId(packageId);
        result.setName(AbsTranslation.find(CardPackageTitleRecord.class, packageId, context));
        result.setNameEnglish(AbsTranslation.find(CardPackageTitleRecord.class, packageId, Locale.US, context));
        result.setDescription(AbsTranslation.find(CardPackageDescriptionRecord.class, packageId, context));
        result.setIconUrl(record.getIconUrl());
        result.setPrimaryColor(record.getPrimaryColor());
        result.setSecondaryColor(record.getSecondaryColor());
        result.setAccentColor(record.getAccentColor());

        // The record keeps the ids joined by commas; an empty string means no cards.
        result.cards = new ArrayList<>();
        if (!TextUtils.isEmpty(record.getCards())) {
            result.cards.addAll(Arrays.asList(record.getCards().split(",")));
        }
        result.setCardsNumber(result.cards.size());

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CardPackage)) {
            return false;
        }
        return id == ((CardPackage) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}

/*
 * Stored form of one card package: its id, version, icon URL, member card ids and three colours.
 * fromCardPackageDto turns a DTO into a record, reusing the stored row for that package id if one
 * exists. findByPackageId and getAll read rows back. Nothing here saves, so callers persist the
 * returned record.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import android.graphics.Color;

import com.ralvilia.ipuke.structure.dto.CardPackageDto;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import java.util.List;

@Table(name="card_package_record")
public class CardPackageRecord {

    Long id = null;

    @Column(name = "package_id")
    private long packageId;

    @Column(name = "version")
    private int version;

    @Column(name = "icon_url")
    private String iconUrl;

    /**
     * Card ids joined by commas, e.g. "3,7,9", as built in fromCardPackageDto.
     */
    @Column(name = "cards")
    private String cards;

    /**
     * Colours are stored as packed colour ints from Color.parseColor, not as the source strings.
     */
    @Column(name = "primary_color")
    private int primaryColor;

    @Column(name = "secondary_color")
    private int secondaryColor;

    @Column(name = "accent_color")
    private int accentColor;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCards() {
        return cards;
    }

    public long getPackageId() {
        return packageId;
    }

    public int getVersion() {
        return version;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setCards(String cards) {
        this.cards = cards;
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

    /**
     * Returns the first matching row, or null when the query returns null or nothing.
     */
    public static CardPackageRecord findByPackageId(long packageId) {
        List<CardPackageRecord> cpr = SugarRecord.find(CardPackageRecord.class,
                "package_id = ?", String.valueOf(packageId));

        if (cpr == null || cpr.size() == 0) {
            return null;
        } else {
            return cpr.get(0);
        }
    }

    /**
     * Null for every clause means no filter, so all rows are returned.
     */
    public static List<CardPackageRecord> getAll() {
        return SugarRecord.find(CardPackageRecord.class, null, null, null, null, null);
    }

    /**
     * Overwrites the fields of the existing or new record; cpd and its card list must be non-null.
     */
    public static CardPackageRecord fromCardPackageDto(CardPackageDto cpd) {
        CardPackageRecord result = CardPackageRecord.findByPackageId(cpd.getId());
        if (result == null) {
            result = new CardPackageRecord();
        }

        StringBuilder sb = new StringBuilder();
        int size = cpd.getCards().size();

        // A comma goes before every id but the first: ids 3, 7, 9 give "3,7,9", and an empty list
        // gives an empty string.
        for (int i = 0; i < size; i++) {
            if(i > 0) {
                sb.append(',');
            }
            sb.append(cpd.getCards().get(i).getId());
        }

        result.setPackageId(cpd.getId());
        result.setCards(sb.toString());
        result.setIconUrl(cpd.getIcon());
        result.setVersion(cpd.getVersion());
        result.setIconUrl(cpd.getIcon());

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything else, which reaches the caller.
        result.setPrimaryColor(Color.parseColor(cpd.getPrimary_color()));
        result.setSecondaryColor(Color.parseColor(cpd.getSecondary_color()));
        result.setAccentColor(Color.parseColor(cpd.getAccent_color()));

        return result;
    }
}

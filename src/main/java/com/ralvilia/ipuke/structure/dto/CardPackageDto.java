package com.ralvilia.ipuke.structure.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A deck as the bundled assets and the decks server give it. Colours are strings for
 * Color.parseColor, e.g. "#3F51B5". Cards may be null for a deck not bought yet; size still gives
 * its card count.
 */
public class CardPackageDto {

    private long id;
    private int version;
    private String primary_color;
    private String secondary_color;
    private String accent_color;
    @SerializedName("icon_url")
    private String icon;
    private int size;
    @SerializedName("is_new")
    private boolean isNew;
    private List<TranslationDto> translations;
    private List<CardDto> cards;

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getPrimary_color() {
        return primary_color;
    }

    public String getSecondary_color() {
        return secondary_color;
    }

    public String getAccent_color() {
        return accent_color;
    }

    /**
     * The URL of the deck's icon.
     */
    public String getIcon() {
        return icon;
    }

    public int getSize() {
        return size;
    }

    public boolean isNew() {
        return isNew;
    }

    public List<TranslationDto> getTranslations() {
        return translations;
    }

    public List<CardDto> getCards() {
        return cards;
    }
}

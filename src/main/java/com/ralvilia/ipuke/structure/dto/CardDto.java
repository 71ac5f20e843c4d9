package com.ralvilia.ipuke.structure.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A card as the deck JSON gives it. The icon is a drawable name bundled with the app and may be
 * absent; iconUrl is where the same icon can be downloaded.
 */
public class CardDto {

    private long id;
    private int difficulty;
    private String author;
    private String icon;
    @SerializedName("icon_url")
    private String iconUrl;
    private List<TranslationDto> translations;

    public long getId() {
        return id;
    }

    /**
     * 1 to 4; it is also the number of drinks the card asks for.
     */
    public int getDifficulty() {
        return difficulty;
    }

    public String getAuthor() {
        return author;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<TranslationDto> getTranslations() {
        return translations;
    }
}

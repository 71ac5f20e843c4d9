package com.ralvilia.ipuke.structure.dto;

/**
 * One locale's texts of a deck ("name", "description") or of a card ("title", "subtitle"); the
 * other pair is left null. The fields are declared here because CultureHelper and AbsTranslation
 * read them by name with getDeclaredField.
 */
public class TranslationDto {

    private String locale;
    private String name;
    private String description;
    private String title;
    private String subtitle;

    /**
     * Language and country joined by "_", e.g. "en_US" or "pt_BR".
     */
    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}

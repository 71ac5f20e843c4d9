/*
 * Plain holder for a special card's numeric id and its display text, built by SpecialCardDeck and
 * stored on a Turn.
 */
package com.ralvilia.ipuke.structure;

public class SpecialCard {

    private int specialCardId;
    private String text;

    public int getSpecialCardId() {
        return specialCardId;
    }

    public void setSpecialCardId(int specialCardId) {
        this.specialCardId = specialCardId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

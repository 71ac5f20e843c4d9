/*
 * Holds one piece of advice: the number it was drawn under and its text, filled in by
 * AdviceCollection.pickAdvice.
 */
package com.ralvilia.ipuke.structure;

public class AdviceItem {

    private int adviceId;
    private String text;

    public int getAdviceId() {
        return adviceId;
    }

    public void setAdviceId(int adviceId) {
        this.adviceId = adviceId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

/*
 * Event payload for a new game: the number of decks, the number of players and the deck names,
 * whose JSON keys contain spaces set by SerializedName; the name array is stored as passed.
 */
package com.ralvilia.ipuke.structure.mixpanel;

import com.google.gson.annotations.SerializedName;

public class NewGame {
    @SerializedName("Decks Used")
    int decksUsed;
    @SerializedName("Players Count")
    int playersCount;
    @SerializedName("Deck names")
    String[] deckNames;

    public NewGame (int decksUsed, int playersCount, String[] deckNames){
        this.decksUsed = decksUsed;
        this.playersCount = playersCount;
        this.deckNames = deckNames;
    }
}

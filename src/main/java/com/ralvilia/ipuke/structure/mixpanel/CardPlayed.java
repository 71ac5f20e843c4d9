/*
 * Event payload for a played card. Its SerializedName values give the JSON keys, including ones
 * with spaces such as Did Challenge, and the constructor sets all fields once.
 */
package com.ralvilia.ipuke.structure.mixpanel;

import com.google.gson.annotations.SerializedName;

public class CardPlayed {
    public CardPlayed(int id, String name, int difficulty, boolean didChallenge, boolean drank)
    {
        this.id = id;
        this.name = name;
        this.difficulty = difficulty;
        this.didChallenge = didChallenge;
        this.drank = drank;
    }

    @SerializedName("id")
    int id;
    @SerializedName("Name")
    String name;
    @SerializedName("Difficulty")
    int difficulty;
    @SerializedName("Did Challenge")
    boolean didChallenge;
    @SerializedName("Drank")
    boolean drank;
}

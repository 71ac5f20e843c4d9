/*
 * Event payload sent when a game ends, with the turn count and the winner's score under the JSON
 * keys Turns and Winner Score.
 */
package com.ralvilia.ipuke.structure.mixpanel;

import com.google.gson.annotations.SerializedName;

public class GameOver {
    public GameOver(int turns, int winnerScore)
    {
        this.turns = turns;
        this.winnerScore = winnerScore;
    }

    @SerializedName("Turns")
    int turns;
    @SerializedName("Winner Score")
    int winnerScore;

}

package com.ralvilia.ipuke.structure;

import com.google.gson.annotations.Expose;

/**
 * A player of the game, with the colour shown for them and the points won so far. The game finds
 * players by name, so names must stay unique within a game.
 */
public class Player {

    @Expose
    private String name;
    @Expose
    private int color;
    @Expose
    private int points = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Adds the points of a won turn to the player's total.
     */
    public void increasePoints(int points) {
        this.points += points;
    }
}

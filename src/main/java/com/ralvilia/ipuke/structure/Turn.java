/*
 * Records one player's turn: the card drawn, an optional special card, whether the player drank or
 * dared, attached media and a status. Fields are marked with Gson @Expose, which matters only to a
 * Gson configured to exclude unexposed fields.
 */
package com.ralvilia.ipuke.structure;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Turn {

    /**
     * Status values held in status; a new Turn starts as STATUS_PLAYING.
     */
    public static final String STATUS_PLAYING = "PLAYING";
    public static final String STATUS_PLAYED = "PLAYED";
    @Expose
    private SpecialCard specialCard;

    public SpecialCard getSpecialCard() {
        return specialCard;
    }

    public void setSpecialCard(SpecialCard specialCard) {
        this.specialCard = specialCard;
    }

    @Expose
    private ArrayList<Media> attachedMedias;

    @Expose
    private Player player;

    @Expose
    private Card card;

    @Expose
    private boolean didDrink;

    @Expose
    private boolean didDare;

    @Expose
    private String status = STATUS_PLAYING;

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public boolean isDidDrink() {
        return didDrink;
    }

    public void setDidDrink(boolean didDrink) {
        this.didDrink = didDrink;
    }

    public boolean isDidDare() {
        return didDare;
    }

    public void setDidDare(boolean didDare) {
        this.didDare = didDare;
    }

    public ArrayList<Media> getAttachedMedias() {
        // Creates the list on first access, so callers never get null, even after Gson left the
        // field unset.
        if (attachedMedias == null)
            attachedMedias = new ArrayList<Media>();
        return attachedMedias;
    }

    public void setAttachedMedias(ArrayList<Media> attachedMedias) {
        this.attachedMedias = attachedMedias;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void attachMedia(String filePath) {
        Media m = new Media();
        // Each media attached here gets type 1024, with the given path as its uri.
        m.setMediaType(1024);
        m.setUri(filePath);

        // Same lazy creation as getAttachedMedias, so attaching works before the list has ever
        // been read.
        if (attachedMedias == null)
            attachedMedias = new ArrayList<>();

        attachedMedias.add(m);
    }
}

/*
 * Holds one dare card: its text in the current locale and in US English, a subtitle, deck name,
 * difficulty, drink count, author and icon references. fromSugarRecord builds a Card from a
 * CardRecord row, fetching each text through AbsTranslation by card or deck id. The two icon
 * helpers resolve drawables by resource name when called, so a Card stores names rather than
 * images.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ralvilia.ipuke.structure.sugarRecords.AbsTranslation;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageTitleRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;
import com.ralvilia.ipuke.structure.sugarRecords.SubtitleRecord;
import com.ralvilia.ipuke.structure.sugarRecords.TitleRecord;

import java.util.Locale;

public class Card {

    private int cardId;
    private String dare;
    private String dareEnglish;
    private String dareSubtitle;
    /**
     * Name of a drawable resource, resolved in getDareIconDrawable; may be null.
     */
    private String iconResName;
    private int difficulty;
    private int numberOfDrinks;
    private String cardDeckName;
    private String author;
    /**
     * Set only from the record in fromSugarRecord, as it has no setter.
     */
    private String iconRemoteUrl;

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getNumberOfDrinks() {
        return numberOfDrinks;
    }

    public void setNumberOfDrinks(int numberOfDrinks) {
        this.numberOfDrinks = numberOfDrinks;
    }

    public String getDare() {
        return dare;
    }

    public void setDare(String dare) {
        this.dare = dare;
    }

    public String getIconResName() {
        return iconResName;
    }

    public void setIconResName(String iconResName) {
        this.iconResName = iconResName;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getDareEnglish() {
        return dareEnglish;
    }

    public void setDareEnglish(String dareEnglish) {
        this.dareEnglish = dareEnglish;
    }

    public String getDareSubtitle() {
        return dareSubtitle;
    }

    public void setDareSubtitle(String dareSubtitle) {
        this.dareSubtitle = dareSubtitle;
    }

    public String getCardDeckName() {
        return cardDeckName;
    }

    public String getIconRemoteUrl() {
        return iconRemoteUrl;
    }

    public void setCardDeckName(String cardDeckName) {
        this.cardDeckName = cardDeckName;
    }

    public Drawable getDareIconDrawable(Context context) {
        // A card without an icon name has no drawable; getIdentifier throws on a null name.
        int drawableID = this.iconResName == null ? 0 : context.getResources().getIdentifier(this.iconResName, "drawable", context.getPackageName());
        Drawable d = null;
        // getDrawable throws NotFoundException for id 0 or an absent resource; the exception is
        // swallowed and null is returned, so callers must handle null.
        try {
             d = context.getResources().getDrawable(drawableID);
        }
        catch (Resources.NotFoundException e) {

        }

        return d;
    }

    public Drawable getDrinksIconDrawable(Context context) {
        // Resolves drink_N from numberOfDrinks, for example drink_3 for 3; unlike the dare icon
        // there is no catch here, so a missing resource throws NotFoundException.
        int drawableID = context.getResources().getIdentifier("drink_" + this.numberOfDrinks, "drawable", context.getPackageName());
        return context.getResources().getDrawable(drawableID);

    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public static Card fromSugarRecord(CardRecord cr, Context context) {
        Card c = new Card();

        // The record id is narrowed to int for the Card but passed unchanged to the text lookups.
        c.setCardId((int) cr.cardId);
        c.setDare(AbsTranslation.find(TitleRecord.class, cr.cardId, context));
        // The same title looked up with Locale.US fills dareEnglish, alongside the
        // locale-dependent dare above.
        c.setDareEnglish(AbsTranslation.find(TitleRecord.class, cr.cardId, Locale.US, context));
        c.setDareSubtitle(AbsTranslation.find(SubtitleRecord.class, cr.cardId, context));
        // The deck name is looked up by the record's deckId, not by the card id.
        c.setCardDeckName(AbsTranslation.find(CardPackageTitleRecord.class, cr.deckId, context));
        c.setDifficulty(cr.difficulty);
        c.setNumberOfDrinks(cr.difficulty);
        c.setIconResName(cr.iconName);
        c.setAuthor(cr.author);
        c.iconRemoteUrl = cr.iconUrl;

        return c;
    }
}

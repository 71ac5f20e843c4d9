/*
 * Randomly decides whether a special card is drawn and, if so, draws one without repeats until
 * every id has been used. The number of cards comes from an integer resource, and ids run from 1
 * up to that count. Each card's text is looked up as the string resource named special_ followed
 * by its id.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ralvilia.ipuke.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpecialCardDeck {

    /**
     * Percent chance per call: nextInt(100) yields 0 to 99, so 20 hits on 20 of the 100 values, 0
     * never hits and 100 or more always hits.
     */
    private int specialCardProbability = 20;
    private Random mRandom = new Random();
    private List<Integer> mAvailableIndexes;
    private List<Integer> mAllIndexes;

    public int getSpecialCardProbability() {
        return specialCardProbability;
    }

    public void setSpecialCardProbability(int specialCardProbability) {
        this.specialCardProbability = specialCardProbability;
    }

    private int getIndex(Context context) {
        int specialCardsCount = context.getResources().getInteger(R.integer.special_cards_count);

        if (mAvailableIndexes == null)
            mAvailableIndexes = new ArrayList<>();

        // Refills only when empty, so each id is drawn once before any repeats; ids are 1-based,
        // so a count of 3 gives 1, 2 and 3.
        if (mAvailableIndexes.size() == 0)
            for (int i = 0; i < specialCardsCount;i++) {
                Log.d("SpecialCards", "Creating special card index: "+i);
                mAvailableIndexes.add(i + 1);
            }

        // remove(int) removes by position and returns that element; with a count of zero the list
        // stays empty and nextInt(0) throws.
        return mAvailableIndexes.remove(mRandom.nextInt(mAvailableIndexes.size()));

    }

    public SpecialCard tryToPickSpecialCard(Context context) {
        SpecialCard card = null;
        boolean willHaveSpecialCard = mRandom.nextInt(100) < specialCardProbability;

        if (willHaveSpecialCard)
            try {
                int index = getIndex(context);
                Log.d("SpecialCards", "Selected special card: "+index);
                // getIdentifier returns 0 when no resource matches; getString then throws
                // NotFoundException, and the method returns null.
                int textIdentifier = context.getResources()
                        .getIdentifier("special_" + index, "string", context.getPackageName());

                card = new SpecialCard();
                card.setSpecialCardId(index);
                card.setText(context.getString(textIdentifier));
            } catch(Resources.NotFoundException ex) {
                Log.d("SpecialCards", "Coulnt find the special card");
                card = null;
            }
        return card;
    }

}

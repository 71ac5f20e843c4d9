/*
 * Draws cards at random without repeats from the ids of all added packages, and refills the pool
 * from the full list once it is empty. Each draw loads the card's CardRecord by id through Sugar
 * ORM and converts it with Card.fromSugarRecord.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;

import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class CardDeck {

    /**
     * English names of the packages that contributed cards.
     */
    private List<String> mDecksUsed;
    private Random mRandom;
    private LinkedList<String> mAllCards;
    private LinkedList<String> mAvailableCards;

    public CardDeck() {
        mDecksUsed = new ArrayList<>();
        mRandom = new Random(System.currentTimeMillis());
        mAllCards = new LinkedList<>();
        mAvailableCards = new LinkedList<>();
    }

    public void addPackage(CardPackage pack) {
        // A package with null cards is skipped entirely, including its name.
        if (pack.getCards() != null) {
            mDecksUsed.add(pack.getNameEnglish());
            mAllCards.addAll(pack.getCards());
        }
    }

    private void init(Context context) {
        if (mAvailableCards.size() == 0) {
            mAvailableCards.addAll(mAllCards);
        }
    }

    public int getDeckSize() {
        // Counts all ids ever added, not the ones left in the current pool.
        return mAllCards == null ? 0 : mAllCards.size();
    }

    public String removeCard(int position) {
        // Affects only the full list; an id already in the current pool stays there until it is
        // drawn.
        return mAllCards.remove(position);
    }

    public Card pickACard(Context context) {
        Card c;
        // An empty pool is refilled and the pick is retried.
        if (mAvailableCards.size() == 0) {
            init(context);
            c = pickACard(context);
        } else {
            int cardIndex = mRandom.nextInt(mAvailableCards.size());
            String selectedCardId = mAvailableCards.remove(cardIndex);
            try {
                // An id with no matching row makes get(0) throw; that id has already left the
                // pool, and another card is drawn instead.
                CardRecord cr = SugarRecord.find(CardRecord.class, "card_id = ?", selectedCardId).get(0);
                c = Card.fromSugarRecord(cr, context);
            }
            catch (IndexOutOfBoundsException e) {
                c = pickACard(context);
            }
        }
        return c;
    }

    public List<String> getPackages() {
        return mDecksUsed;
    }
}

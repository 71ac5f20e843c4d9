/*
 * Deck variant that ignores packages and size and cycles through a fixed pair of card ids, loading
 * each one from the Sugar database. A shared atomic counter picks the next id in turn. Difficulty
 * is overridden for some ids before the record is converted into a Card.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;

import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;
import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rigged implementation that always returns the same cards
 */
public class RiggedCardDeck extends CardDeck {

    private String[] card_ids= new String[] {"3962","3742"};
    /**
     * Grows with every pick, retries included; taken modulo the array length it gives 0, 1, 0, 1,
     * so for example index 5 selects the second id.
     */
    private AtomicInteger mCounter = new AtomicInteger(0);

    private void init(Context context)
    {

    }
    @Override
    public int getDeckSize() {
        return -1;
    }


    @Override
    public String removeCard(int position) {
        return "";
    }

    @Override
    public Card pickACard(Context context) {

        String selectedCardId = null;

        int index = mCounter.getAndIncrement();
        selectedCardId = card_ids[index % card_ids.length];
        Card card = null;
        try {
            // find returns an empty list when no row matches, so get(0) throws an
            // IndexOutOfBoundsException, which the catch below handles.
            CardRecord cr = SugarRecord.find(CardRecord.class, "card_id = ?", selectedCardId).get(0);

            // Difficulty is set on the loaded record before conversion, so the resulting Card
            // carries the override.
            if ("3042".equals(selectedCardId))
                cr.difficulty = 2;

            if ("1562".equals(selectedCardId))
                cr.difficulty = 4;

            if ("3742".equals(selectedCardId))
                cr.difficulty = 3;

            card = Card.fromSugarRecord(cr, context);
        }catch(IndexOutOfBoundsException error) {
            // When the row is missing, the method calls pickACard again, and the counter then
            // moves on to the next id.
            HashMap<String, Object> extraData = new HashMap<String, Object>(2);
            extraData.put("selected index", selectedCardId);
            extraData.put("game", GameManager.getGame(context).toString());
            //Retry
            card = pickACard(context);
        }

        return card;
    }


    @Override
    public void addPackage(CardPackage p) {
        //No op
    }

    @Override
    public List<String> getPackages() {
        return null;
    }
}

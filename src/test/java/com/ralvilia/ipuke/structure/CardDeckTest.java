/*
 * Robolectric tests of CardDeck dealing from stored decks. Decks 1 and 3 are merged, a package
 * without cards is dropped, and three full rounds must each deal every one of the 11 cards exactly
 * once. A deck whose card list names an id with no stored card must skip that id on every pick.
 */
package com.ralvilia.ipuke.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.orm.SugarRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CardDeckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dealsEveryCardOnceBeforeAnyRepeats() {
        BundledDecks.store(context);
        CardDeck deck = new CardDeck();
        deck.addPackage(BundledDecks.owned(context, 1));
        deck.addPackage(BundledDecks.owned(context, 3));
        // A deck for sale has no cards yet and is left out.
        deck.addPackage(new CardPackage());
        assertEquals(Arrays.asList("Warm Up", "Truth Time"), deck.getPackages());
        // 11 is the 6 cards of deck 1 (see CardPackageTest) plus the 5 of deck 3; deck 2 holds the
        // other 5 of the 16 stored cards.
        assertEquals(11, deck.getDeckSize());

        // Three rounds check that an exhausted deck starts a fresh round, and that no card repeats
        // within that round.
        for (int round = 0; round < 3; round++) {
            Set<Integer> dealt = new HashSet<>();
            for (int i = 0; i < 11; i++) {
                // Set.add returns false on a repeat, so a card dealt twice in one round fails
                // here.
                assertTrue(dealt.add(deck.pickACard(context).getCardId()));
            }
            assertEquals(11, dealt.size());
        }
    }

    @Test
    public void aCardIdWithNoStoredCardIsPassedOver() {
        BundledDecks.store(context);
        CardPackageRecord record = CardPackageRecord.findByPackageId(2);
        // 999 names no stored card, which leaves 201 as the only playable card of the deck.
        record.setCards("999,201");
        SugarRecord.save(record);

        CardDeck deck = new CardDeck();
        deck.addPackage(BundledDecks.owned(context, 2));
        // Four picks in a row all give 201, so the unknown id is passed over across reshuffles as
        // well as in the first round.
        for (int i = 0; i < 4; i++) {
            assertEquals(201, deck.pickACard(context).getCardId());
        }
    }
}

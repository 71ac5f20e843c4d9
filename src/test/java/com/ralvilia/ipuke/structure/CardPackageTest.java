/*
 * Robolectric tests of how bundled decks and cards are stored and read back. They cover names
 * resolved in the device locale, storing the decks a second time without duplicating rows,
 * equality of packages by id and through a Gson round trip, and the asset data itself. Every test
 * except the last seeds the database through BundledDecks.store first.
 */
package com.ralvilia.ipuke.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.ralvilia.ipuke.structure.dto.CardDto;
import com.ralvilia.ipuke.structure.dto.CardPackageDto;
import com.ralvilia.ipuke.structure.sugarRecords.AssetReader;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardPackageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "pt-rBR")
    public void bundledDecksAreStoredAndReadBackInTheDeviceLocale() {
        BundledDecks.store(context);

        CardPackage deck = BundledDecks.owned(context, 1);
        assertEquals("Aquecimento", deck.getName());
        assertEquals("Warm Up", deck.getNameEnglish());
        assertEquals("Desafios leves para animar a festa.", deck.getDescription());
        // Cards come back as string ids in deck order, and getCardsNumber matches their count.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106"), deck.getCards());
        assertEquals(6, deck.getCardsNumber());
        // The stored colour is an ARGB int, which is compared with the parsed hex value.
        assertEquals(Color.parseColor("#3F51B5"), deck.getPrimaryColor());
        assertEquals("https://decks-api.example/icons/deck_1.png", deck.getIconUrl());

        Card card = Card.fromSugarRecord(CardRecord.findByCardId(102), context);
        assertEquals("Cantarole uma m\u00fasica at\u00e9 algu\u00e9m adivinhar", card.getDare());
        assertEquals("Hum a song until someone guesses it", card.getDareEnglish());
        assertEquals("Voc\u00ea tem trinta segundos", card.getDareSubtitle());
        // The card's deck name is resolved in the device locale too.
        assertEquals("Aquecimento", card.getCardDeckName());
        assertEquals("Bruno", card.getAuthor());
        // getNumberOfDrinks is expected to be 1 for card 102.
        assertEquals(1, card.getNumberOfDrinks());
        assertNotNull(card.getDareIconDrawable(context));
        assertNotNull(card.getDrinksIconDrawable(context));
    }

    @Test
    public void storingADeckAgainUpdatesItsRowsInsteadOfAddingNew() {
        BundledDecks.store(context);
        // Storing a second time must leave 3 decks and 16 cards. With no locale set, deck 1 reads
        // back in English.
        BundledDecks.store(context);

        assertEquals(3, CardPackageRecord.getAll().size());
        assertEquals(16, SugarRecord.count(CardRecord.class));
        assertEquals("Warm Up", BundledDecks.owned(context, 1).getName());
    }

    @Test
    public void aPackageForSaleMatchesTheOwnedDeckOfTheSameId() {
        BundledDecks.store(context);
        CardPackage owned = BundledDecks.owned(context, 2);

        CardPackage forSale = new CardPackage();
        forSale.setId(2);
        // forSale has only id 2 set, yet it is found at index 1, next to the owned deck 2. That
        // means equality is decided by the id alone, and a package made this way holds null cards.
        assertEquals(1, Arrays.asList(BundledDecks.owned(context, 1), owned).indexOf(forSale));
        assertNull(forSale.getCards());

        // The details dialog carries the package as Gson text.
        CardPackage copy = new Gson().fromJson(new Gson().toJson(owned), CardPackage.class);
        assertEquals(owned, copy);
        assertEquals(owned.getCards(), copy.getCards());
        assertEquals("Party Animals", copy.getName());
    }

    @Test
    public void everyBundledDeckHoldsItsSizeInPlayableCards() {
        // Both asset sets are checked for the same rules: the declared size equals the card count,
        // difficulty lies in 1 to 4, and each card has exactly two translations.
        for (boolean earlyAdopter : new boolean[]{false, true}) {
            for (CardPackageDto deck : AssetReader.readDecksFromAssets(context, earlyAdopter)) {
                assertEquals(deck.getSize(), deck.getCards().size());
                for (CardDto card : deck.getCards()) {
                    assertTrue(card.getDifficulty() >= 1 && card.getDifficulty() <= 4);
                    assertEquals(2, card.getTranslations().size());
                }
            }
        }
        // In the early-adopter set the fourth deck, at index 3, has id 9.
        assertEquals(9, AssetReader.readDecksFromAssets(context, true)[3].getId());
    }
}

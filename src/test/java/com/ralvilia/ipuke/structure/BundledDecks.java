/*
 * Reads the bundled decks from the assets and writes each deck, its name and description
 * translations, each of its cards and their title and subtitle translations into Sugar ORM tables,
 * in the same way the deck screen seeds its database. owned reads one stored deck back by its
 * package id through CardPackage.fromRecord, so store must run first in each test.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;

import com.orm.SugarRecord;
import com.ralvilia.ipuke.structure.dto.CardDto;
import com.ralvilia.ipuke.structure.dto.CardPackageDto;
import com.ralvilia.ipuke.structure.sugarRecords.AbsTranslation;
import com.ralvilia.ipuke.structure.sugarRecords.AssetReader;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageDescriptionRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageTitleRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;
import com.ralvilia.ipuke.structure.sugarRecords.SubtitleRecord;
import com.ralvilia.ipuke.structure.sugarRecords.TitleRecord;

import java.util.Arrays;

/** Stores the bundled decks the way the deck screen seeds its database, with the records' own builders. */
final class BundledDecks {

    static CardPackageDto[] store(Context context) {
        // The false flag reads the same set that CardPackageTest checks with earlyAdopter false;
        // the true set holds at least four decks.
        CardPackageDto[] decks = AssetReader.readDecksFromAssets(context, false);
        for (CardPackageDto deck : decks) {
            // CardPackageTest stores twice and still expects 3 package rows and 16 card rows, so
            // these saves have to update existing rows rather than add new ones.
            SugarRecord.save(CardPackageRecord.fromCardPackageDto(deck));
            SugarRecord.saveInTx(Arrays.asList(AbsTranslation.allFromTranslationDtos(
                    CardPackageTitleRecord.class, "name", deck.getId(), deck.getTranslations())));
            SugarRecord.saveInTx(Arrays.asList(AbsTranslation.allFromTranslationDtos(
                    CardPackageDescriptionRecord.class, "description", deck.getId(), deck.getTranslations())));
            for (CardDto card : deck.getCards()) {
                // Each card record is tied to its deck's id, which is how the cards of one deck
                // are found again.
                SugarRecord.save(CardRecord.fromCardDto(card, deck.getId()));
                SugarRecord.saveInTx(Arrays.asList(AbsTranslation.allFromTranslationDtos(
                        TitleRecord.class, "title", card.getId(), card.getTranslations())));
                SugarRecord.saveInTx(Arrays.asList(AbsTranslation.allFromTranslationDtos(
                        SubtitleRecord.class, "subtitle", card.getId(), card.getTranslations())));
            }
        }
        return decks;
    }

    static CardPackage owned(Context context, long deckId) {
        // fromRecord takes the context so names are resolved in the device locale; under pt-rBR
        // deck 1 comes back as Aquecimento.
        return CardPackage.fromRecord(CardPackageRecord.findByPackageId(deckId), context);
    }
}

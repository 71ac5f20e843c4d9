/*
 * Stored form of a single card, linked to its deck by deck_id. fromCardDto reuses the row with the
 * same card id when one exists. It copies the DTO's fields and the given deck id onto that row and
 * returns it unsaved.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.ralvilia.ipuke.structure.dto.CardDto;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import java.util.List;

@Table(name="card_record")
public class CardRecord {

    Long id = null;

    @Column(name = "card_id")
    public long cardId;

    @Column(name = "difficulty")
    public int difficulty;

    @Column(name = "icon")
    public String iconName;

    @Column(name = "icon_url")
    public String iconUrl;

    @Column(name = "author")
    public String author;

    @Column(name = "deck_id")
    public long deckId;

    /**
     * Returns the first row for the card id, or null when none is found.
     */
    public static CardRecord findByCardId(long cardId) {
        List<CardRecord> records = SugarRecord.find(CardRecord.class, "card_id = ?", String.valueOf(cardId));

        if (records == null || records.size() == 0) {
            return null;
        } else {
            return records.get(0);
        }
    }

    public static CardRecord fromCardDto(CardDto cardDto, long deckId) {
        CardRecord result = CardRecord.findByCardId(cardDto.getId());
        if (result == null) {
            result = new CardRecord();
        }

        result.cardId = cardDto.getId();
        result.difficulty = cardDto.getDifficulty();
        result.iconName = cardDto.getIcon();
        result.author = cardDto.getAuthor();
        // The deck id comes from the caller, not the DTO.
        result.deckId = deckId;
        result.iconUrl = cardDto.getIconUrl();

        return result;
    }
}

/*
 * Describes a deck's id, version, colors, icon URL, size and translations.
 */
package com.ralvilia.ipuke.ui.game.data.dto

data class DeckDTO(
    val id: Long,
    val version: Int,
    val primary_color: String,
    val icon_url: String,
    val secondary_color: String,
    val size: Int,
    val is_new: Boolean = false,
    val accent_color: String,
    val translations: List<DeckTranslationDTO>,
    val cards: List<CardDTO>?
)

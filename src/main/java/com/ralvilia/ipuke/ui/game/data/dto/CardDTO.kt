/*
 * Holds one card's id, difficulty, optional author and per-locale translations.
 */
package com.ralvilia.ipuke.ui.game.data.dto

data class CardDTO(
    val id: Long,
    val difficulty: Int,
    val author: String?,
    val translations: List<CardTranslationDTO>
)

/*
 * Carries a name and description in the language given by locale.
 */
package com.ralvilia.ipuke.ui.game.data.dto

data class DeckTranslationDTO (
    val name: String,
    val description: String,
    val locale: String,
)

/*
 * Holds a title and subtitle for one locale; CardDTO lists these.
 */
package com.ralvilia.ipuke.ui.game.data.dto

data class CardTranslationDTO(
    val title: String,
    val subtitle: String,
    val locale: String
)

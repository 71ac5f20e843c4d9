/*
 * Pairs a store item id, type string and purchased flag with its deck.
 */
package com.ralvilia.ipuke.ui.game.data.dto

data class DeckProductDTO (
    val store_item_id: String,
    val type: String,
    val purchased: Boolean,
    val `object`: DeckDTO,
)

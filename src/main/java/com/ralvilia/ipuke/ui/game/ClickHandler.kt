package com.ralvilia.ipuke.ui.game

import android.view.View
import androidx.navigation.fragment.findNavController

// Click listener for the game screen buttons, selected by kind
class ClickHandler(private val kind: Int, private val fragment: GameFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Kinds 0 and 1 hide the drink and the dare, 2 clears the card overlay, 3 leaves the
        // screen; any other kind throws NullPointerException.
        when (kind) {
            0 -> fragment.viewModelOf().game.setDrinkShown(false)
            1 -> fragment.viewModelOf().game.setDareShown(false)
            2 -> {
                // Store a copy of the current card state with the overlay cleared
                val game = fragment.viewModelOf().game
                val state = game.cardState.get()
                val details = game.cardState.get().details
                game.cardState.set(state.copy(details = details.copy(overlay = null)))
            }
            3 -> fragment.findNavController().popBackStack()
            else -> throw NullPointerException()
        }
    }
}

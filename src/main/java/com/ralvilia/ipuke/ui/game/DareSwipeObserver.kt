/*
 * Switches between the dare swipe control and its cancel button: true shows the cancel button,
 * false brings the swipe control back. Each change launches a coroutine on the fragment's
 * lifecycleScope. A view with zero width has not been laid out, so the views are swapped at once;
 * otherwise one view scales up while the other scales down.
 */
package com.ralvilia.ipuke.ui.game

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.core.main.databinding.CardHolder
import common.ui.view.ext.awaitEnd
import common.ui.view.ext.setVisible
import kotlinx.coroutines.launch

// Swaps the dare swipe control and the cancel button; animates only once they are laid out
class DareSwipeObserver<T>(private val fragment: GameFragment, private val cardHolder: CardHolder) : Observer<T> {
    override fun onChanged(value: T) {
        val ready = value as Boolean
        when {
            ready -> fragment.lifecycleScope.launch {
                if (cardHolder.card.swipeDare.width == 0) {
                    cardHolder.card.btnCancelDare.setVisible(true)
                    cardHolder.card.swipeDare.setVisible(false)
                    // Returns the swipe control to its starting state so it is ready when shown
                    // again.
                    cardHolder.card.swipeDare.reset()
                } else {
                    fragment.scaleViewUpRTL(cardHolder.card.btnCancelDare)
                    // awaitEnd suspends until the scale-down finishes, so the view is hidden only
                    // after it has shrunk.
                    fragment.scaleViewDownLTR(cardHolder.card.swipeDare).awaitEnd()
                    cardHolder.card.swipeDare.setVisible(false)
                    cardHolder.card.swipeDare.reset()
                }
            }
            // The two branches cover both Boolean values; a value that is not a Boolean already
            // throws ClassCastException at the cast above.
            !ready -> fragment.lifecycleScope.launch {
                if (cardHolder.card.btnCancelDare.width == 0) {
                    cardHolder.card.btnCancelDare.setVisible(false)
                    cardHolder.card.swipeDare.setVisible(true)
                } else {
                    fragment.scaleViewUpRTL(cardHolder.card.swipeDare)
                    fragment.scaleViewDownLTR(cardHolder.card.btnCancelDare).awaitEnd()
                    cardHolder.card.btnCancelDare.setVisible(false)
                }
            }
        }
    }
}

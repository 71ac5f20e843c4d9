package com.ralvilia.ipuke.ui.game

import android.view.View.VISIBLE
import androidx.activity.OnBackPressedCallback
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.drinking.game.databinding.CardHolder
import app.drinking.game.ui.play.CardRevealState
import app.drinking.game.ui.play.state.PlayerState
import com.ralvilia.ipuke.R
import kotlinx.coroutines.launch
import util.view.anim.ext.animateTo
import util.view.anim.ext.awaitEnd
import util.view.anim.ext.dpToPx
import util.view.anim.ext.fadeVisibility

class GameFragment: Fragment() {

    private var backPressedCallback: OnBackPressedCallback? = null

    /**
     * Swaps the drink swipe control and the cancel button: true shows the cancel button, false
     * shows the swipe control again.
     */
    inner class DrinkSwipeObserver(
        private val cardHolder: CardHolder,
    ): Observer<Boolean> {
        override fun onChanged(drinkSwipeState: Boolean) {
            if (drinkSwipeState) {
                lifecycleScope.launch {
                    with(cardHolder.card) {
                        // A zero width leaves nothing to scale, so this branch only cross-fades
                        // the two views.
                        when (swipeDrink.width) {
                            0 -> {
                                btnCancelDrink.fadeVisibility(true)
                                swipeDrink.fadeVisibility(false)
                                swipeDrink.reset()
                            }
                            else -> {
                                scaleViewUpRTL(btnCancelDrink)
                                // Waits for the scale-down to finish so the swipe control is
                                // hidden and reset only after it has shrunk.
                                scaleViewDownLTR(swipeDrink).awaitEnd()
                                swipeDrink.fadeVisibility(false)
                                swipeDrink.reset()
                            }
                        }
                    }
                }
            } else {
                lifecycleScope.launch {
                    with(cardHolder.card) {
                        when(btnCancelDrink.width) {
                            0 -> {
                                btnCancelDrink.fadeVisibility(false)
                                swipeDrink.fadeVisibility(true)
                            }
                            else -> {
                                scaleViewUpRTL(swipeDrink)
                                // Hides the cancel button only after its scale-down has finished.
                                scaleViewDownLTR(btnCancelDrink).awaitEnd()
                                btnCancelDrink.fadeVisibility(false)
                            }
                        }
                    }
                }
            }
        }
    }


    inner class CardRevealObserver(
        private val cardHolder: CardHolder,
    ) : Observer<CardRevealState> {
        override fun onChanged(cardRevealState: CardRevealState) {
            when (cardRevealState) {
                CardRevealState.NEW_CARD_STARTED -> {
                    lifecycleScope.launch {
                        with(cardHolder.card) {
                            // Fades out a card still on screen before it is reset and revealed
                            // again.
                            if (root.visibility == VISIBLE) {
                                root.fadeVisibility(false)
                            }
                            resetCard(cardHolder)
                            revealCard(cardHolder)
                        }
                    }
                }
                CardRevealState.OPEN_CARD -> {
                    val vm = viewModelOf<GameViewModel>()
                    // The cover block is animated away only while the view model holds no card
                    // state.
                    if (vm.cardState.value == null) {
                        cardHolder.scrim.animateTo(200, 100).alpha(0f)
                        with(cardHolder.content) {
                            quotMarkSingle.animateTo().translationY(dpToPx(root, (-20).toFloat())).alpha(0f)
                            tvQuotation.animateTo().translationY(dpToPx(root, (-20).toFloat())).alpha(0f)
                            animDrawCard.animateTo().translationY(dpToPx(root, (20).toFloat())).alpha(0f)
                            // Moving the title up by its bottom edge places it fully above its
                            // parent's top.
                            tvTitle.animateTo(interpolator = h.n.a.a.a()).translationY(-tvTitle.bottom.toFloat())
                            // Moving the swipe view down by root height minus its top places its
                            // top at root's bottom edge.
                            swipeDrawCard.animateTo(interpolator = h.n.a.a.a()).translationY((root.height - swipeDrawCard.top).toFloat())
                            bgTop.animateTo(delay = 200, interpolator = h.n.a.a.a()).translationY(-bgTop.height.toFloat())
                            bgTop.animating = false
                            bgBottom.animateTo(delay = 200, interpolator = h.n.a.a.a()).translationY(bgTop.height.toFloat())
                                .withEndAction {
                                    // The block is hidden only after the bottom background
                                    // finishes moving.
                                    hideCardBlock(cardHolder)
                                }
                        }
                        with(cardHolder.card) {
                            if (root.visibility == VISIBLE) {
                                // Leaves onChanged if the card is already shown, so the slide-in
                                // never replays.
                                return
                            }
                            root.fadeVisibility(true)
                            // Slide the card in from the right once it has been laid out
                            OneShotPreDrawListener.add(root) {
                                // Starts 56dp plus the card's width to the right, so a 300px card
                                // at density 2 begins 412px over.
                                root.translationX = dpToPx(root, 56f) + root.width
                                root.rotation = 5f
                                root.animateTo(600).translationX(0f).rotation(-0.7f)
                            }
                        }
                    }
                }
                CardRevealState.NOTHING -> {
                    lifecycleScope.launch {
                        hideCardAfterReveal(cardHolder)
                    }
                }
            }
        }
    }

    inner class VictoryObserver(
        private val cardHolder: CardHolder,
    ): Observer<PlayerState?> {
        override fun onChanged(player: PlayerState?) {
            // A null player means there is no winner, so nothing happens.
            val player = player ?: return
            val vm = viewModelOf<GameViewModel>()
            vm.victoryState.enabled = false
            lifecycleScope.launch {
                with(cardHolder.victoryOverlay.tvVictoryMsg) {
                    val winnerName = requireContext().getString(R.string.victory_msg, player.name)
                    text = winnerName
                }
                showVictory(cardHolder)
                // Back handling is disabled only after showVictory returns.
                backPressedCallback?.also {
                    it.isEnabled = false
                }
            }
        }
    }
}

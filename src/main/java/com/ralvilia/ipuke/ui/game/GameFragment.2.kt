package com.ralvilia.ipuke.ui.game

import android.view.View
import android.view.ViewPropertyAnimator
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.ralvilia.ipuke.databinding.CardHolder
import com.ralvilia.ipuke.domain.game.GameViewModel
import com.ralvilia.ipuke.extensions.anim
import com.ralvilia.ipuke.extensions.awaitEnd
import com.ralvilia.ipuke.extensions.dp
import com.ralvilia.ipuke.extensions.scale
import com.ralvilia.ipuke.extensions.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameFragment : Fragment() {

    private val viewModel by viewModels<GameViewModel>({ requireActivity() })

    private var isAnimating = false

    /**
     * Fades and scales the view in from a fifth of its size while it slides 20dp leftward into
     * place; the caller starts or awaits the returned animator.
     */
    private suspend fun scaleViewUpRTL(view: View): ViewPropertyAnimator = withContext(Dispatchers.Main) {
        view.alpha = 0f
        view.visible(true)

        // wait one frame so the view is laid out before measuring it
        awaitFrame()

        // Pivot is the centre of a square at the right end, e.g. width 300 and height 100 give
        // pivot (250, 50).
        view.pivotX = view.width - (view.height / 2f)
        view.pivotY = view.height / 2f
        view.scaleX = 0.2f
        view.scaleY = 0.2f
        view.translationX = view.dp(20f)

        view.anim(duration = 200L).scale(1f).translationX(0f).alpha(1f)
    }

    /**
     * Reverse of scaleViewUpRTL, using the same pivot, so the view shrinks back toward its right
     * end.
     */
    private suspend fun scaleViewDownLTR(view: View): ViewPropertyAnimator = withContext(Dispatchers.Main) {
        view.pivotX = view.width - (view.height / 2f)
        view.pivotY = view.height / 2f

        view.anim(duration = 200L).scale(0.2f).translationX(view.dp(20f)).alpha(0f)
    }


    private class NoOpClickListener : View.OnClickListener {
        override fun onClick(p0: View) {
            return
        }

    }

    private class DrawCardProgressUpdater(private val holder: CardHolder) : (Float) -> Unit {
        override fun invoke(value: Float) {
            // Maps input progress onto 0 to 0.71 of the animation, e.g. 1.0 becomes 0.71.
            holder.drawCardOverlay.animDrawCard.setProgress(value * 0.71f)
        }

    }
    private class CardClickListener(
        private val f: GameFragment,
        private val holder: CardHolder
    ) :
        View.OnClickListener {

        override fun onClick(p0: View) {
            val cardView = holder.card.layout
            if (cardView.isVisible) {
                // Guards against repeated taps scoring the same card again during the delay and
                // slide.
                if(!f.isAnimating) {
                    f.isAnimating = true
                    f.lifecycleScope.launch {
                        val viewModel = f.viewModel
                        val state = viewModel.gameState.state

                        val gameState = state.value
                        val currentTurn = gameState.turn

                        // increase player score
                        val playerId = currentTurn.playerId
                        gameState.players[playerId]?.let { player ->
                            val card = currentTurn.card ?: error("Trying to score points when there is no card")
                            // Both bonuses double the card's points, one bonus gives its points,
                            // none gives zero; 3 points yield 6, 3 or 0.
                            val score =
                                when {
                                    currentTurn.isFirstBonus && currentTurn.isSecondBonus -> card.points * 2
                                    currentTurn.isFirstBonus || currentTurn.isSecondBonus -> card.points
                                    else -> 0
                                }

                            player.copy(score = player.score + score).let { updatedPlayer ->
                                // and update players list
                                state.value = gameState.copy(
                                    players = gameState.players.toMutableMap().apply {
                                        // Replaces this player's entry in a copied map, leaving
                                        // the previous state's map unchanged.
                                        put(player.id, updatedPlayer)
                                    }
                                )
                            }
                        } ?: error("No player to scorePoints")

                        delay(600)

                        // An interruption during the delay leaves the card where it is.
                        if (viewModel.gameState.interruption() != null) return@launch

                        cardView.translationX = 0f
                        // A zero width means the card has no size yet, so it is hidden without
                        // sliding.
                        if (cardView.width > 0) {
                            // slide the card out of view to the left
                            cardView.anim(duration = 500L)
                                .translationX(-cardView.width - cardView.dp(56f))
                                .rotation(5f)
                                .awaitEnd()
                        }
                        cardView.visible(false)

                        // The new state is emitted only if nothing interrupted the game during the
                        // slide.
                        if (viewModel.gameState.interruption() == null) {
                            viewModel.gameState.emit(state.value)
                        }
                        f.isAnimating = false
                    }
                }
            }
        }

    }

}

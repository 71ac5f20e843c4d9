/*
 * Runs the game screen. It binds the layout, copies view model LiveData into the card, overlays
 * and titles, and sends swipes, taps and button clicks back to the view model. Raw touch events on
 * the draw-card animation become swipe progress, and a short release becomes a tap. Cards enter
 * and leave through two suspend helpers that pivot the view near its right end and animate scale,
 * translation and alpha, and the inner observers reuse them to swap controls. The isAnimating flag
 * and backPressedCallback are shared state: the first stops a second scoring pass from starting,
 * and the second is toggled by observers after onViewCreated creates it.
 */
package com.ralvilia.ipuke.ui.game

import android.annotation.SuppressLint
import android.graphics.PointF
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import app.core.main.databinding.CardView2
import app.core.main.databinding.GameFragmentBinding
import app.core.main.ui.game.GameViewModel
import app.drinking.game.databinding.CardHolder
import app.drinking.game.ui.play.CardRevealState
import app.drinking.game.ui.play.state.PlayerState
import com.ralvilia.ipuke.BaseFragment
import com.ralvilia.ipuke.R
import com.ralvilia.ipuke.databinding.CardHolder
import com.ralvilia.ipuke.domain.game.GameViewModel
import com.ralvilia.ipuke.extensions.anim
import com.ralvilia.ipuke.extensions.awaitEnd
import com.ralvilia.ipuke.extensions.dp
import com.ralvilia.ipuke.extensions.scale
import com.ralvilia.ipuke.extensions.visible
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.ui.view.ext.dpToPx
import lib.ui.view.ext.setStroke
import lib.ui.view.ext.setVisible
import org.koin.androidx.viewmodel.ext.android.viewModel
import util.view.anim.ext.animateTo
import util.view.anim.ext.awaitEnd
import util.view.anim.ext.dpToPx
import util.view.anim.ext.fadeVisibility

class GameFragment : BaseFragment() {

    /**
     * Koin supplies this view model, and the nested listener classes reach it through
     * fragment.viewModel.
     */
    private val viewModel: GameViewModel by viewModel()

    /**
     * Cleared on every onViewCreated, so a flag left set by an earlier view cannot block card
     * clicks. CardClickListener sets it before launching its coroutine and clears it at the end.
     * It is public so that private nested class can write it.
     */
    var isAnimating = false
    /**
     * Null until onViewCreated registers it. After that, both the backEnabled observer and
     * VictoryObserver switch it on and off.
     */
    private var backPressedCallback: OnBackPressedCallback? = null

    // Touch positions on the draw-card animation, used to drive the swipe progress
    val touchStart = PointF()
    /**
     * Swipe offsets are always computed as touchCurrent minus touchStart.
     */
    val touchCurrent = PointF()

    override val layoutResId: Int
        get() = R.layout.game_fragment

    /**
     * The touch listener on animDrawCard consumes events and never calls performClick, which is
     * why this lint check is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        isAnimating = false

        // Binds to the view that was already inflated rather than inflating a new one.
        val b = GameFragmentBinding.bind(view)

        // Registering with this fragment as owner ties the callback to the fragment's lifecycle.
        // While enabled, it takes every back press and shows a confirmation. The positive button
        // calls viewModel.finish(), and the negative button only dismisses.
        backPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            AlertDialog.Builder(requireContext(), R.style.MyAlertDialogStyle)
                .apply {
                    setTitle(R.string.confirm_quit_title)
                    setMessage(R.string.confirm_quit_message)
                    setPositiveButton(R.string.confirm_quit_positive) { _, _ ->
                        viewModel.finish()
                    }
                    setNegativeButton(R.string.confirm_quit_negative) { dialog, _ ->
                        dialog.dismiss()
                    }
                }.create().show()
        }

        val swipeDraw = b.drawCardOverlay.swipeDrawCard
        swipeDraw.setBackgroundResource(R.drawable.swipe_background_black)
        swipeDraw.leaveTrail = true
        // Using Locale.US keeps the uppercase hint the same whatever the device locale is.
        swipeDraw.setHint(requireActivity().getString(R.string.draw_a_card).uppercase(Locale.US))
        swipeDraw.setHintColor(R.color.gray1)

        // mutate() gives each button its own drawable state. Without it, tinting layer 0 in
        // tintCard could recolour other views that share the same drawable resource.
        b.card.btnCancelDrink.background = b.card.btnCancelDrink.background.mutate()
        b.card.btnCancelDare.background = b.card.btnCancelDare.background.mutate()

        // region ViewModel events

        viewModel.cardColors.observe(
            viewLifecycleOwner,
            Observer { colors ->
                tintCard(b.card, colors.first, colors.second)
            })

        viewModel.cardTitle.observe(
            viewLifecycleOwner,
            Observer { title ->
                b.card.cardTitle.text = title
            })

        // When this is false the callback is disabled, so back presses fall through to the default
        // dispatcher handling instead of the quit dialog.
        viewModel.backEnabled.observe(
            viewLifecycleOwner,
            Observer { enabled ->
                backPressedCallback?.isEnabled = enabled
            })

        viewModel.cardSubtitle.observe(
            viewLifecycleOwner,
            Observer { subtitle ->
                b.card.cardSubtitle.text = subtitle
            })

        viewModel.drinksText.observe(
            viewLifecycleOwner,
            Observer { text ->
                b.card.drinksIndicatorText.text = text
            })

        viewModel.deckName.observe(
            viewLifecycleOwner,
            Observer { name ->
                b.card.tvDeckName.text = name
            })

        viewModel.author.observe(
            viewLifecycleOwner,
            Observer { author ->
                b.card.tvAuthor.text = author
            })

        viewModel.quotation.observe(
            viewLifecycleOwner,
            Observer { quotation ->
                b.drawCardOverlay.tvQuotation.text = quotation
            })

        viewModel.wildcardText.observe(
            viewLifecycleOwner,
            Observer { text ->
                b.wildcardOverlay.tvWildcard.text = text
            })

        viewModel.gameTitle.observe(
            viewLifecycleOwner,
            Observer { title ->
                b.gameTitle.text = title
            })

        // Only true triggers revealCard, and false is ignored here. revealCard itself skips views
        // that are already visible, so repeated true values do not restart anything.
        viewModel.drawCardVisible.observe(
            viewLifecycleOwner,
            Observer { visible ->
                if (visible) revealCard(b)
            })

        // The view model emits string resource ids, which are resolved here with getString.
        viewModel.victoryTitle.observe(
            viewLifecycleOwner,
            Observer { titleRes ->
                b.victoryOverlay.tvVictory.text = getString(titleRes)
            })

        viewModel.victoryMessage.observe(
            viewLifecycleOwner,
            Observer { messageRes ->
                b.victoryOverlay.tvVictoryMsg.text = getString(messageRes)
            })

        // The scale helpers are suspend functions, so each event launches a coroutine in the
        // fragment's lifecycleScope.
        viewModel.hideCard.observe(
            viewLifecycleOwner,
            Observer {
                lifecycleScope.launch {
                    scaleViewDownLTR(b.card.root)
                }
            })

        viewModel.showCard.observe(
            viewLifecycleOwner,
            Observer {
                lifecycleScope.launch {
                    scaleViewUpRTL(b.card.root)
                }
            })

        viewModel.showVictory.observe(
            viewLifecycleOwner,
            Observer { show ->
                b.victoryOverlay.root.setVisible(show)
            })

        viewModel.showWildcard.observe(
            viewLifecycleOwner,
            Observer { show ->
                b.wildcardOverlay.root.setVisible(show)
            })

        viewModel.targetScore.observe(
            viewLifecycleOwner,
            Observer { score ->
                b.tvTargetScore.text = score
            })

        //endregion

        b.card.swipeDare.setTriggeredListener {
            viewModel.acceptDare()
        }
        b.card.swipeDrink.setTriggeredListener {
            viewModel.acceptDrink()
        }
        b.card.btnCancelDare.setOnClickListener {
            viewModel.cancelDare()
        }
        b.card.btnCancelDrink.setOnClickListener {
            viewModel.cancelDrink()
        }
        b.btnDone.setOnClickListener {
            viewModel.finish()
        }

        // Fades the quotation as the swipe advances. Progress 0 gives alpha 1, 0.25 gives 0.75,
        // and 1 hides it completely.
        swipeDraw.setProgressListener { value: Float ->
            b.drawCardOverlay.tvQuotation.alpha = 1f - value
        }

        swipeDraw.setTriggeredListener {
            lifecycleScope.launch {
                viewModel.drawCard()
            }
        }

        // Returning true for every event keeps the down, move and up sequence coming to this view.
        b.drawCardOverlay.animDrawCard.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Setting both points here means the first move starts from a zero offset.
                    touchStart.set(event.x, event.y)
                    touchCurrent.set(event.x, event.y)
                }

                MotionEvent.ACTION_UP -> {
                    touchCurrent.set(event.x, event.y)
                    val offset = PointF(touchCurrent.x, touchCurrent.y).apply {
                        offset(-touchStart.x, -touchStart.y)
                    }
                    // A release close to the touch-down point counts as a tap
                    if (abs(offset.length()) < v.dpToPx(4f)) {
                        swipeDraw.onTap()
                    }
                    // Every release resets the drag progress, whether or not it was a tap. An
                    // unfinished swipe therefore snaps back.
                    swipeDraw.apply {
                        dragProgress = 0f
                        resetTransitioning()
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    touchCurrent.set(event.x, event.y)
                    val offset = PointF(touchCurrent.x, touchCurrent.y).apply {
                        offset(-touchStart.x, -touchStart.y)
                    }
                    // Progress is the straight-line drag distance over 200 dp, clamped to the
                    // range 0 to 1, and direction is ignored. A 50 dp drag gives 0.25, and
                    // anything beyond 200 dp gives 1.
                    swipeDraw.setProgress((abs(offset.length()) / v.dpToPx(200f)).coerceIn(0f, 1f))
                }
                else -> Unit
            }
            true
        }
        b.wildcardOverlay.btnDone.setOnClickListener {
            viewModel.hideWildcard()
        }
        b.btnSettings.setOnClickListener {
            it.findNavController().navigate(GameFragmentDirections.gameToSettings())
        }
        b.victoryOverlay.btnDone.setOnClickListener {
            viewModel.resetCurrentTheme()
        }
    }

    /**
     * Runs on the main thread and returns the animator so callers can await its end. The view is
     * made visible at alpha 0 first, and awaitFrame lets it be measured before the pivot is
     * computed. It then grows from 20% scale and a rightward offset to full size, no offset and
     * full opacity over 200 ms.
     */
    private suspend fun scaleViewUpRTL(view: View): ViewPropertyAnimator = withContext(Dispatchers.Main) {
        view.alpha = 0f
        view.visible(true)

        // wait one frame so the view is laid out before measuring it
        awaitFrame()

        // The pivot sits half the height in from the right edge, centred vertically. For a 300 by
        // 100 view that is the point (250, 50).
        view.pivotX = view.width - (view.height / 2f)
        view.pivotY = view.height / 2f
        view.scaleX = 0.2f
        view.scaleY = 0.2f
        view.translationX = view.dp(20f)

        view.anim(duration = 200L).scale(1f).translationX(0f).alpha(1f)
    }

    /**
     * Reverses scaleViewUpRTL around the same pivot, ending at alpha 0. It neither waits for a
     * frame nor changes visibility, so callers hide the view after awaiting the animator.
     */
    private suspend fun scaleViewDownLTR(view: View): ViewPropertyAnimator = withContext(Dispatchers.Main) {
        view.pivotX = view.width - (view.height / 2f)
        view.pivotY = view.height / 2f

        view.anim(duration = 200L).scale(0.2f).translationX(view.dp(20f)).alpha(0f)
    }

    /**
     * Sets up the scrim and the draw-card overlay independently, and each only if it is not
     * already visible. The scrim starts at alpha 0 and fades in on its next pre-draw. The overlay
     * resets its animation progress and swipe control, then starts playing once it is about to
     * draw.
     */
    fun revealCard(ch: GameFragmentBinding) {
        val scrim = ch.scrim
        if (scrim.visibility != View.VISIBLE) {
            scrim.setVisible(true)
            scrim.invalidate()
            scrim.alpha = 0f
            scrim.doOnPreDraw {
                scrim.animate().alpha(1f)
            }
        }
        val overlay = ch.drawCardOverlay
        if (overlay.root.visibility != View.VISIBLE) {
            overlay.animDrawCard.e()
            overlay.animDrawCard.progress = 0f
            overlay.swipeDrawCard.reset()
            overlay.root.setVisible(true)
            overlay.root.doOnPreDraw {
                overlay.animDrawCard.playAnimation()
            }
        }
    }

    /**
     * The tint colours the texts, the indicator and both swipe controls, while tintAlpha goes only
     * to the swipe controls. The card and button backgrounds are cast to LayerDrawable, so any
     * other background type throws ClassCastException. The root also gets a 2 dp stroke.
     */
    private fun tintCard(card: CardView2, tint: Int, tintAlpha: Int) {
        card.apply {
            cardTitle.setTextColor(tint)
            drinksIndicatorText.setTextColor(tint)
            drinksIndicator.setColor(tint)
            swipeDrink.setColors(tint, tintAlpha)
            swipeDare.setColors(tint, tintAlpha)
            (root.background as LayerDrawable).setStroke(tint, root.dpToPx(2f))
            (btnCancelDare.background as LayerDrawable).getDrawable(0).setTint(tint)
            (btnCancelDrink.background as LayerDrawable).getDrawable(0).setTint(tint)
        }
    }

    /**
     * True swaps swipeDrink for the cancel button, and false swaps them back. A view with zero
     * width has no measured size for the pivot-based scaling, so that case only fades visibility.
     */
    inner class DrinkSwipeObserver(
        private val cardHolder: CardHolder,
    ): Observer<Boolean> {
        override fun onChanged(drinkSwipeState: Boolean) {
            if (drinkSwipeState) {
                lifecycleScope.launch {
                    with(cardHolder.card) {
                        when (swipeDrink.width) {
                            0 -> {
                                btnCancelDrink.fadeVisibility(true)
                                swipeDrink.fadeVisibility(false)
                                swipeDrink.reset()
                            }
                            else -> {
                                scaleViewUpRTL(btnCancelDrink)
                                // The swipe is reset only after its shrink animation ends, so the
                                // reset never shows mid-animation.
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
                                // Unlike the true branch, swipeDrink is not reset here. It was
                                // already reset when it was hidden.
                                scaleViewUpRTL(swipeDrink)
                                scaleViewDownLTR(btnCancelDrink).awaitEnd()
                                btnCancelDrink.fadeVisibility(false)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the three reveal states. A new card fades out the old card and starts a fresh
     * reveal. OPEN_CARD clears the draw overlay and slides the card in. NOTHING hides the card
     * after a reveal.
     */
    inner class CardRevealObserver(
        private val cardHolder: CardHolder,
    ) : Observer<CardRevealState> {
        override fun onChanged(cardRevealState: CardRevealState) {
            when (cardRevealState) {
                CardRevealState.NEW_CARD_STARTED -> {
                    lifecycleScope.launch {
                        with(cardHolder.card) {
                            if (root.visibility == VISIBLE) {
                                root.fadeVisibility(false)
                            }
                            resetCard(cardHolder)
                            revealCard(cardHolder)
                        }
                    }
                }
                // Acts only while cardState has no value. The quote and animation drift 20 dp and
                // fade, the title moves up by its own bottom so it clears the top, and the swipe
                // control drops to just below the root. After 200 ms both backgrounds slide out by
                // their own height, and then the card block is hidden.
                CardRevealState.OPEN_CARD -> {
                    val vm = viewModelOf<GameViewModel>()
                    if (vm.cardState.value == null) {
                        cardHolder.scrim.animateTo(200, 100).alpha(0f)
                        with(cardHolder.content) {
                            quotMarkSingle.animateTo().translationY(dpToPx(root, -20f)).alpha(0f)
                            tvQuotation.animateTo().translationY(dpToPx(root, -20f)).alpha(0f)
                            animDrawCard.animateTo().translationY(dpToPx(root, 20f)).alpha(0f)
                            tvTitle.animateTo(interpolator = FastOutLinearInInterpolator()).translationY(-tvTitle.bottom.toFloat())
                            swipeDrawCard.animateTo(interpolator = FastOutLinearInInterpolator()).translationY((root.height - swipeDrawCard.top).toFloat())
                            bgTop.animateTo(delay = 200, interpolator = FastOutLinearInInterpolator()).translationY(-bgTop.height.toFloat())
                            bgTop.animating = false
                            bgBottom.animateTo(delay = 200, interpolator = FastOutLinearInInterpolator()).translationY(bgBottom.height.toFloat())
                                .withEndAction {
                                    hideCardBlock(cardHolder)
                                }
                        }
                        with(cardHolder.card) {
                            if (root.visibility == VISIBLE) {
                                // This returns from onChanged, so an already visible card keeps
                                // its position. The overlay exit animations above have still been
                                // started.
                                return
                            }
                            root.fadeVisibility(true)
                            // Slide the card in from the right once it has been laid out
                            OneShotPreDrawListener.add(root) {
                                // The card starts 56 dp plus its width to the right, tilted 5
                                // degrees. It settles at its resting position with a -0.7 degree
                                // tilt over 600 ms.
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

    /**
     * A null player is ignored. Otherwise victoryState is disabled, the message is formatted with
     * the player's name, the overlay is shown, and the back callback is turned off so back presses
     * no longer open the quit dialog.
     */
    inner class VictoryObserver(
        private val cardHolder: CardHolder,
    ): Observer<PlayerState?> {
        override fun onChanged(player: PlayerState?) {
            val player = player ?: return
            val vm = viewModelOf<GameViewModel>()
            vm.victoryState.enabled = false
            lifecycleScope.launch {
                with(cardHolder.victoryOverlay.tvVictoryMsg) {
                    text = requireContext().getString(R.string.victory_msg, player.name)
                }
                showVictory(cardHolder)
                backPressedCallback?.also {
                    it.isEnabled = false
                }
            }
        }
    }

    /**
     * Assigning this listener makes a view clickable while the click does nothing.
     */
    private class NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            return
        }

    }

    /**
     * Maps swipe progress from 0 to 1 onto animation progress from 0 to 0.71. For example, 0.5
     * becomes 0.355.
     */
    private class DrawCardProgressUpdater(private val holder: CardHolder) : (Float) -> Unit {
        override fun invoke(value: Float) {
            holder.drawCardOverlay.animDrawCard.setProgress(value * 0.71f)
        }

    }
    /**
     * Runs only when the card layout is visible and no earlier click is still animating. It scores
     * the turn, waits, slides the card out to the left, hides it and then re-emits the game state.
     */
    private class CardClickListener(
        private val fragment: GameFragment,
        private val holder: CardHolder
    ) :
        View.OnClickListener {

        override fun onClick(view: View) {
            val cardView = holder.card.layout
            if (cardView.isVisible) {
                if(!fragment.isAnimating) {
                    fragment.isAnimating = true
                    fragment.lifecycleScope.launch {
                        val viewModel = fragment.viewModel
                        val state = viewModel.gameState.state

                        val gameState = state.value
                        val currentTurn = gameState.turn

                        // increase player score
                        val playerId = currentTurn.playerId
                        gameState.players[playerId]?.let { player ->
                            val card = currentTurn.card ?: error("Trying to score points when there is no card")
                            // Two bonuses give double the card's points, one bonus gives the
                            // points once, and no bonus gives 0. A 3-point card with one bonus
                            // adds 3.
                            val score =
                                when {
                                    currentTurn.isFirstBonus && currentTurn.isSecondBonus -> card.points * 2
                                    currentTurn.isFirstBonus || currentTurn.isSecondBonus -> card.points
                                    else -> 0
                                }

                            // The player and the players map are copied rather than mutated, so
                            // assigning state.value publishes a new object.
                            player.copy(score = player.score + score).let { updatedPlayer ->
                                // and update players list
                                state.value = gameState.copy(
                                    players = gameState.players.toMutableMap().apply {
                                        put(player.id, updatedPlayer)
                                    }
                                )
                            }
                        } ?: error("No player to scorePoints")

                        // The 600 ms pause is checked for an interruption afterwards. If one is
                        // found, the coroutine returns before the slide-out.
                        delay(600)

                        if (viewModel.gameState.interruption() != null) return@launch

                        // Resetting the translation makes the slide always start from the resting
                        // position.
                        cardView.translationX = 0f
                        // A card with no measured width skips the animation and is just hidden.
                        if (cardView.width > 0) {
                            // slide the card out of view to the left
                            cardView.anim(duration = 500L)
                                .translationX(-cardView.width - cardView.dp(56f))
                                .rotation(5f)
                                .awaitEnd()
                        }
                        cardView.visible(false)

                        // Checked again because an interruption can appear during the slide-out
                        // animation.
                        if (viewModel.gameState.interruption() == null) {
                            viewModel.gameState.emit(state.value)
                        }
                        fragment.isAnimating = false
                    }
                }
            }
        }

    }
}

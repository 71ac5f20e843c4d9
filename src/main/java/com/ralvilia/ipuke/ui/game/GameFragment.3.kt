package com.ralvilia.ipuke.ui.game

import android.annotation.SuppressLint
import android.graphics.PointF
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import app.core.main.databinding.CardView2
import app.core.main.databinding.GameFragmentBinding
import app.core.main.ui.game.GameViewModel
import com.ralvilia.ipuke.BaseFragment
import com.ralvilia.ipuke.R
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import lib.ui.view.ext.dpToPx
import lib.ui.view.ext.setStroke
import lib.ui.view.ext.setVisible
import org.koin.androidx.viewmodel.ext.android.viewModel

class GameFragment : BaseFragment() {

    private val viewModel: GameViewModel by viewModel()

    var isAnimating = false
    private var backPressedCallback: OnBackPressedCallback? = null

    // Touch positions on the draw-card animation, used to drive the swipe progress
    val touchStart = PointF()
    val touchCurrent = PointF()

    override val layoutResId: Int
        get() = R.layout.game_fragment

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        isAnimating = false

        val b = GameFragmentBinding.bind(view)

        // The callback is tied to this fragment's lifecycle. The backEnabled observer toggles it,
        // and while it is disabled the back press goes to the next handler.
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
        // Using Locale.US keeps the uppercasing the same on every device, whatever its locale.
        swipeDraw.setHint(requireActivity().getString(R.string.draw_a_card).uppercase(Locale.US))
        swipeDraw.setHintColor(R.color.gray1)

        // Mutating gives each cancel button its own drawable state, so the tinting in tintCard
        // changes only this button and not other views that load the same background resource.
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

        viewModel.drawCardVisible.observe(
            viewLifecycleOwner,
            Observer { visible ->
                if (visible) revealCard(b)
            })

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

        // Each hideCard or showCard event starts its animation in a new coroutine, so this
        // observer never blocks.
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

        // The quotation fades as the swipe advances. For example, a progress of 0.25 gives an
        // alpha of 0.75.
        swipeDraw.setProgressListener { value: Float ->
            b.drawCardOverlay.tvQuotation.alpha = 1f - value
        }

        swipeDraw.setTriggeredListener {
            lifecycleScope.launch {
                viewModel.drawCard()
            }
        }

        // Returning true consumes every event, including ACTION_DOWN, so the MOVE and UP events of
        // the same gesture keep arriving here.
        b.drawCardOverlay.animDrawCard.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStart.set(event.x, event.y)
                    touchCurrent.set(event.x, event.y)
                }

                MotionEvent.ACTION_UP -> {
                    touchCurrent.set(event.x, event.y)
                    // This is the vector from touch-down to release. Its length is compared
                    // against the 4dp tap threshold.
                    val offset = PointF(touchCurrent.x, touchCurrent.y).apply {
                        offset(-touchStart.x, -touchStart.y)
                    }
                    // A release close to the touch-down point counts as a tap
                    if (abs(offset.length()) < v.dpToPx(4f)) {
                        swipeDraw.onTap()
                    }
                    // Every release resets the drag, whether it counted as a tap or not, so the
                    // next gesture starts from zero progress.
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
                    // Progress is the drag distance over 200dp, clamped to 0..1. For example, a
                    // 100dp drag gives 0.5 and a 300dp drag gives 1.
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

    suspend fun scaleViewDownLTR(view: View): ViewPropertyAnimator {
        return coroutineScope {
            // The pivot is placed on the right edge, so scaleX(0) collapses the card toward that
            // edge. The animator starts on the next frame, and this function returns without
            // waiting for it to end.
            view.pivotX = view.width.toFloat()
            view.animate().apply {
                scaleX(0f)
                alpha(0f)
            }
        }
    }

    suspend fun scaleViewUpRTL(view: View): ViewPropertyAnimator {
        return coroutineScope {
            // This uses the same right-edge pivot as scaleViewDownLTR, so the card grows back out
            // from that edge.
            view.pivotX = view.width.toFloat()
            view.animate().apply {
                scaleX(1f)
                alpha(1f)
            }
        }
    }

    fun revealCard(ch: GameFragmentBinding) {
        val scrim = ch.scrim
        // The fade only runs when the scrim was hidden. Setting alpha to 0 before the pre-draw
        // makes it fade from fully transparent to opaque.
        if (scrim.visibility != View.VISIBLE) {
            scrim.setVisible(true)
            scrim.invalidate()
            scrim.alpha = 0f
            scrim.doOnPreDraw {
                scrim.animate().alpha(1f)
            }
        }
        val overlay = ch.drawCardOverlay
        // The animation progress and the swipe are reset each time the overlay is shown.
        // playAnimation waits for the pre-draw, so it starts once the overlay has been laid out.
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
     * Both the root background and the cancel-button backgrounds must be LayerDrawables, or the
     * casts throw. Only layer 0 of each button is tinted, and the card stroke is 2dp wide.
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
}

/*
 * Applies three kinds of game data to the card views: kind 0 the drink level, kind 1 a CardColor
 * theme and kind 2 the game title. The theme branch resolves the main, secondary and tertiary
 * colour resources once and passes them to the status bar, score bar, buttons, badges, overlays
 * and the Lottie animation in the drunk overlay. The title branch builds two texts, one of them
 * with a smaller second line. Any other kind throws NullPointerException.
 */
package com.ralvilia.ipuke.ui.game

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import androidx.lifecycle.Observer
import app.core.main.databinding.CardHolder
import app.core.main.ui.game.PuddleColorCallback
import app.core.main.ui.game.state.CardColor
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.ralvilia.ipuke.R

// Observer for the drink count, the card colours and the game title, selected by kind
class GameUiObserver<T>(private val kind: Int, private val fragment: GameFragment, private val holder: CardHolder) : Observer<T> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: T) {
        when (kind) {
            0 -> {
                val level = value as Int
                holder.card.drinksIndicator.setNumber(level)
                holder.card.drinksIndicatorText.text = fragment.requireContext().getString(R.string.drink, level)
                // Level 1 gives "+1pt", level 3 gives "+3pts" and level 0 gives "+0pts".
                val pts = if (level == 1) "pt" else "pts"
                holder.card.swipeDareHint.setHint("+$level$pts")
                holder.card.swipeDare.setHint("+$level$pts")
                holder.pointsBadge.setPts(level)
                // The double badge shows twice the level, so level 3 shows 6.
                holder.doublePointsBadge.setPts(level * 2)
            }
            1 -> {
                val cardColor = value as CardColor
                // Passing a null theme resolves the colour without applying theme attributes.
                val main = fragment.resources.getColor(cardColor.mainRes, null)
                val secondary = fragment.resources.getColor(cardColor.secondaryRes, null)
                val tertiary = fragment.resources.getColor(cardColor.tertiaryRes, null)
                // When the fragment has no activity, the status bar colour is left unchanged.
                fragment.activity?.window?.statusBarColor = main
                holder.gameTitle.setTextColor(main)
                holder.scoreProgress.apply {
                    fillPaint.color = secondary
                    pinDrawable.setTint(main)
                    textPaint.color = main
                    // Changing the paints and the pin tint does not redraw the bar on its own, so
                    // invalidate is called.
                    invalidate()
                }
                holder.fancyButton.postDelayedUpdate(main, secondary, tertiary)
                holder.drawCardOverlay.apply {
                    swipeView.applyColor(main, tertiary)
                    backgroundShape.setColor(main)
                    foregroundShape.setColor(main)
                }
                fragment.tintCard(holder.card, main, tertiary)
                holder.pointsBadge.setColor(main)
                holder.doublePointsBadge.setColor(main)
                holder.wildcardOverlay.wildcardContainer.setBackgroundColor(main)
                holder.wildcardOverlay.tvWildcardLabel.setTextColor(main)
                holder.wildcardOverlay.tvWildcard.setTextColor(main)
                holder.drunkOverlay.apply {
                    val yellow = fragment.resources.getColor(R.color.yellowMain, null)
                    val orange = fragment.resources.getColor(R.color.orangeMain, null)
                    animDrunk.apply {
                        // Lottie value callbacks override a colour property on every layer that
                        // matches the key path; the puddle fill gets its colour from
                        // PuddleColorCallback built from main, yellow and orange, while the head
                        // fill gets main.
                        addValueCallback(KeyPath("puddle", "Grupo 1", "Preenchimento 1"), LottieProperty.COLOR, PuddleColorCallback<Int>(main, yellow, orange))
                        // The "**" segment matches at any depth, so every stroke under that name
                        // is coloured with main.
                        addValueCallback(KeyPath("**", "Traçado 1"), LottieProperty.STROKE_COLOR, SimpleLottieValueCallback<Int> { main })
                        addValueCallback(KeyPath("head", "Grupo 1", "Preenchimento 1"), LottieProperty.COLOR, SimpleLottieValueCallback<Int> { main })
                    }
                    title.setTextColor(main)
                    card.setCardBackgroundColor(main)
                    button.postDelayedUpdate(main, secondary, tertiary, 0L)
                }
            }
            2 -> {
                val title     = value as String
                // The game title holds the plain title with no spans.
                holder.gameTitle.text = SpannedString(SpannableStringBuilder().apply { append(title) })
                holder.drawCardOverlay.tvTitle.text = SpannedString(SpannableStringBuilder().apply {
                    append(title)
                    // The second line is drawn smaller
                    val span = RelativeSizeSpan(0.7f)
                    // start is taken after the title has been appended, so the 0.7 size span
                    // covers only the newline and the draw-a-card text; a five-character title
                    // makes the span begin at index 5.
                    val start = length
                    append("\n" + fragment.requireContext().getString(R.string.draw_a_card))
                    setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                })
            }
            else -> throw NullPointerException()
        }
    }
}

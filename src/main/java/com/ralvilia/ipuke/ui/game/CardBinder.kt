/*
 * Passes each observed value to one part of the game card; the integer kind, fixed when the
 * observer is built, picks the target: card and overlay texts, the two points badges, the target
 * score, the other players' scores or the score bar. Both holder and value are cast inside each
 * branch, so kind 3 needs a GameFragment, every other kind a CardHolder, and the value must have
 * the type its branch casts to, otherwise the cast throws ClassCastException. Kind 4 animates the
 * bar toward the new score once it has a width.
 */
package com.ralvilia.ipuke.ui.game

import androidx.dynamicanimation.animation.springAnimationOf
import androidx.lifecycle.Observer
import app.core.main.databinding.CardHolder
import com.ralvilia.ipuke.R
import com.ralvilia.ipuke.ui.widgets.ScoreProgress

// Observer for the card texts, badges and score bar, selected by kind;
// kind 3 receives the fragment, every other kind the view binding
class CardBinder<T>(private val kind: Int, private val holder: Any) : Observer<T> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: T) {
        // Any kind outside 0 to 9 throws NullPointerException.
        when (kind) {
            0 -> (holder as CardHolder).card.cardSubtitle.text = value as String
            1 -> (holder as CardHolder).apply {
                // Value 0 shows both badges, 1 shows only the double one, and any other value,
                // such as 2, hides both.
                when ((value as Int)) {
                    0 -> { pointsBadge.show();     doublePointsBadge.show() }
                    1 -> { pointsBadge.hide();     doublePointsBadge.show() }
                    else -> { pointsBadge.hide();  doublePointsBadge.hide() }
                }
            }
            2 -> (holder as CardHolder).apply {
                scoreProgress.targetPoints = (value as Int)
                // A value of 30 gives "30 pts"; unlike the drinks hint, there is no singular form.
                tvTargetScore.text = "$value pts"
            }
            // requireView throws if the fragment has no view when the value arrives.
            3 -> (holder as GameFragment).requireView().findViewById<ScoreProgress>(R.id.scoreProgress)
                .setOtherScores(value as List<Nothing>)
            4 -> {
                val pts = (value as Int).toFloat()
                val scoreProgress = (holder as CardHolder).scoreProgress
                // Progress holds points on both paths; the bar scales them to its width.
                if (scoreProgress.barBounds.width() == 0f) {
                    // Not laid out yet, so there is nothing to animate
                    scoreProgress.progress = pts
                    scoreProgress.invalidate()
                } else {
                    // The spring starts from the current progress read by the getter and moves to
                    // pts, with each frame writing progress and redrawing.
                    val animation = springAnimationOf(
                        { scoreProgress.progress = it; scoreProgress.invalidate() },
                        { scoreProgress.progress },
                        pts)
                    // A damping ratio below 1 lets the bar overshoot slightly before settling, and
                    // stiffness 50 makes the motion slow.
                    animation.spring.setDampingRatio(0.75f)
                    animation.spring.setStiffness(50f)
                    animation.start()
                }
            }
            5 -> (holder as CardHolder).drawCardOverlay.tvQuotation.text = value as String
            // A null or empty author leaves the text empty; "Anon" becomes "by Anon".
            6 -> (holder as CardHolder).card.tvAuthor.text = (value as String?).orEmpty().let { if (it.isEmpty()) "" else "by $it" }
            7 -> (holder as CardHolder).card.cardTitle.text = value as String
            8 -> (holder as CardHolder).card.tvDeckName.text = value as String
            9 -> (holder as CardHolder).wildcardOverlay.tvWildcard.text = value as String
            else -> throw NullPointerException()
        }
    }
}

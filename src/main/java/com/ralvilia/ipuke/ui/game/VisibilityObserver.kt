/*
 * Each change of a Boolean flag launches a coroutine on the fragment's lifecycleScope that
 * animates the main button to the new visibility, so the animation stops with that lifecycle.
 */
package com.ralvilia.ipuke.ui.game

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.core.main.databinding.CardHolder
import kotlinx.coroutines.launch

// Animates the main button whenever the observed flag changes
class VisibilityObserver<T>(private val fragment: GameFragment, private val cardHolder: CardHolder) : Observer<T> {
    override fun onChanged(value: T) {
        val visible = value as Boolean
        fragment.lifecycleScope.launch { cardHolder.fancyButton.animateVisibility(visible) }
    }
}

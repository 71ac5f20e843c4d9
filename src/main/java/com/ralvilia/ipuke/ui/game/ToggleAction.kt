package com.ralvilia.ipuke.ui.game

// Marks the drink or the dare as shown, selected by kind
class ToggleAction(private val kind: Int, private val fragment: GameFragment) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // Kind 0 shows the drink and 1 the dare; any other kind throws.
        when (kind) {
            0 -> fragment.viewModelOf().game.setDrinkShown(true)
            1 -> fragment.viewModelOf().game.setDareShown(true)
            else -> throw NullPointerException()
        }
    }
}

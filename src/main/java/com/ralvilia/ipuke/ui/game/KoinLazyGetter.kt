package com.ralvilia.ipuke.ui.game

import androidx.lifecycle.ViewModelStoreOwner
import app.core.main.ui.game.GameViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the GameViewModel through Koin; the qualifier and parameters are not used
class KoinLazyGetter(private val owner: ViewModelStoreOwner, qualifier: Qualifier?, parameters: ParametersDefinition?) : kotlin.jvm.functions.Function0<Any?> {
    /**
     * The view model comes from the owner's store, so repeated calls return one instance while
     * that store lives.
     */
    override fun invoke(): Any? = owner.getViewModel(GameViewModel::class, null, null)
}

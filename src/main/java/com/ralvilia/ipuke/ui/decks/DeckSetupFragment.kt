/*
 * A deck-picking screen where the user toggles which decks to play with, opens a details panel for
 * one deck, can buy a for-sale deck through the billing client, and then moves on to the players
 * screen. Three view-model LiveData values drive the UI. selectedDeck shows or hides the details
 * panel, selectedIds feeds the adapter and the Next button, and uiState toggles the loading
 * animation, fills the list or slides in an error banner. The back-press callback is enabled only
 * while the details panel is showing, so Back closes the panel first. BuyClickListener handles
 * three of the clicks, chosen by an integer mode.
 */
package com.ralvilia.ipuke.ui.decks

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.ralvilia.ipuke.BaseFragment
import com.ralvilia.ipuke.R
import com.ralvilia.ipuke.databinding.DeckDetailsBinding
import com.ralvilia.ipuke.databinding.DeckSetupFragmentBinding
import com.ralvilia.ipuke.ui.model.DeckUi
import com.ralvilia.ipuke.ui.model.UiState
import com.ralvilia.ipuke.ui.widgets.FancyButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent
import org.koin.core.get
import kotlin.LazyThreadSafetyMode

class DeckSetupFragment : BaseFragment(), KoinComponent {
    override fun getLayoutResId(): Int = R.layout.deck_setup_fragment
    private val viewModel: DeckSetupViewModel by viewModel()
    /**
     * Looked up from Koin on first use; NONE skips locking, so this is meant to be read from one
     * thread only.
     */
    private val billingClient: BillingClient by lazy(LazyThreadSafetyMode.NONE) { get<BillingClient>() }

    /**
     * The adapter is built with the fragment, before any view exists, and outlives each view; its
     * callbacks only write view-model state, and the observers push data back into it.
     */
    private val adapter = DeckSetupAdapter(
        onDeckSelected = { viewModel.selectedDeck.value = it },
        onDeckToggled = { deckId ->
            viewModel.selectedIds.value!!.run {
                // A new set is assigned rather than the old one mutated, so the LiveData value
                // changes and observers fire. For example, toggling 2 on {1,2} gives {1}, and
                // toggling 3 gives {1,2,3}. selectedIds must already hold a set, or the !! throws.
                viewModel.selectedIds.value = if (contains(deckId)) {
                    filter { it != deckId }.toMutableSet()
                } else {
                    toMutableSet().also { it.add(deckId) }
                }
            }
        }
    )

    /**
     * Enabled by showDeckDetails and disabled by hideDeckDetails.
     */
    private var backCallback: OnBackPressedCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = DeckSetupFragmentBinding.bind(view)

        b.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DeckSetupFragment.adapter
        }

        //help button
        b.btnHelp.setOnClickListener {
            lifecycleScope.launch {
                delay(300)
                viewModel.buildHelpIntent().run {
                    // The intent is started only if some activity can handle it; otherwise the
                    // click does nothing.
                    if (resolveActivity(context!!.packageManager) != null) {
                        startActivity(this)
                    }
                }
            }
        }

        viewModel.selectedDeck.observe(viewLifecycleOwner, Observer {
            // A non-null deck opens the panel and null closes it, so every path that closes the
            // panel just sets selectedDeck to null.
            it?.showDeckDetails(b.deckDetails) ?: b.deckDetails.hideDeckDetails()
        })

        viewModel.selectedIds.observe(viewLifecycleOwner, SelectedIdsObserver(this, b.btnNext))

        viewModel.uiState.observe(viewLifecycleOwner, UiStateObserver(
            this,
            b.loadingAnim,
            b.tvInternetError,
            b.root
        ))

        //back button
        b.btnBack.setOnClickListener(BuyClickListener(1, this))

        b.deckDetails.btnCancel.setOnClickListener(BuyClickListener(2, this))

        //Add back callback
        backCallback = requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) {
            viewModel.selectedDeck.value = null
        }

        b.btnNext.setOnClickListener {
            lifecycleScope.launch {
                // The save finishes inside the coroutine before the delay and the navigation run.
                viewModel.saveSelectedDeck()
                delay(400)
                findNavController().navigate(R.id.action_deckSetupFragment_to_playersFragment)
            }
        }

        b.deckDetails.btnNext.setOnClickListener(BuyClickListener(0, this))
    }

    override fun onResumed() {

    }

    private fun hideLoadingAnimation(anim: LottieAnimationView) {
        // Visibility is turned off only after the fade ends.
        anim.anim().alphaTo(0f).withEndAction { anim.setVisible(false) }
    }

    private fun showLoadingAnimation(anim: LottieAnimationView) {
        with(anim) {
            // Rewinding progress makes each show replay from the start; playback waits for the
            // next pre-draw.
            progress = 0f
            // A previous hide faded it out.
            alpha = 1f
            setVisible(true)
            doOnPreDraw { playAnimation() }
        }
    }

    private fun DeckUi.showDeckDetails(details: DeckDetailsBinding) {
        with(details) {
            // An already open panel is not refreshed, so a new selection while it is open changes
            // nothing on screen until it closes.
            if (root.isVisible) return
            card.setCardBackgroundColor(this@showDeckDetails.color())
            tvTitle.apply {
                text = this@showDeckDetails.title()
                setTextColor(this@showDeckDetails.titleColor())
            }
            tvDescription.text = this@showDeckDetails.description()
            Glide.with(imgDeck).load(this@showDeckDetails.imageUrl()).into(imgDeck)

            tvDescription.setTextColor(contrastColor(this@showDeckDetails.color()))
            btnCancel.setTextColor(contrastColor(this@showDeckDetails.color()))
            // Owned decks hide the buy button; ForSale decks show it in their own colors with the
            // price.
            when (this@showDeckDetails) {
                is DeckUi.Owned -> btnNext.setVisible(false)
                is DeckUi.ForSale -> {
                    btnNext.setVisible(true)
                    btnNext.postDelayedUpdate(titleColor(), this@showDeckDetails.color(), borderColor())
                    buyText.setTextColor(contrastColor(this@showDeckDetails.titleColor()))
                    buyText.text = price.toString()
                }
            }

            root.setVisible(true)
            backCallback?.isEnabled = true
            // Start values are set before the next layout pass, and the animations run on
            // pre-draw, so the card fades in while sliding up 20dp.
            scrim.alpha = 0f
            detailsCard.translationY = root.dp(20f)
            detailsCard.alpha = 0f
            root.doOnPreDraw {
                root.anim().alpha(1f)
                scrim.anim(200).alpha(1f)
                detailsCard.anim().translationY(0f).alpha(1f)
            }
        }
    }

    private fun DeckDetailsBinding.hideDeckDetails() {
        // Returns when already hidden, so repeated null values do not restart the animation; root
        // is hidden only after the card animation ends.
        if (!root.isVisible) return
        backCallback?.isEnabled = false

        scrim.anim(200).alpha(0f)
        detailsCard.anim().translationY(root.dp(20f)).alpha(0f).withEndAction {
            root.setVisible(false)
        }
    }

    // Translucent black on light colors, white on dark ones
    fun contrastColor(color: Int): Int {
        val red = Color.red(color).toFloat()
        val green = Color.green(color).toFloat()
        // This weights the channels 0.299/0.587/0.114 and compares the result with 186 of 255.
        // Yellow (255,255,0) gives 76.2+149.7=225.9, so it gets translucent black. Blue (0,0,255)
        // gives 29.1, so it gets white.
        return if (Color.blue(color) * 0.114f + (green * 0.587f + red * 0.299f) > 186) 0xD6000000.toInt() else Color.WHITE
    }

    class BuyClickListener(private val mode: Int, private val fragment: DeckSetupFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            // Mode 0 buys, mode 1 leaves the screen, and mode 2 closes the details panel.
            when (mode) {
                0 -> buyDeck()
                1 -> fragment.findNavController().navigateUp()
                2 -> fragment.viewModel.selectedDeck.value = null
                else -> throw NullPointerException()
            }
        }

        private fun buyDeck() {
            // The deck is read before selectedDeck is cleared, since clearing closes the panel; an
            // Owned deck only closes it.
            val currentDeck = fragment.viewModel.selectedDeck.value
            fragment.apply {
                viewModel.selectedDeck.value = null
                if (currentDeck is DeckUi.ForSale) {
                    Log.d("IPUKE3", "currentDeckSku: ${currentDeck.sku}")
                    val skuDetails = SkuDetails(currentDeck.sku)
                    Log.d("IPUKE3", "deets: $skuDetails")
                    val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                    billingClient.launchBillingFlow(requireActivity(), params)
                }
            }
        }
    }

    class UiStateObserver (
        private val fragment: DeckSetupFragment,
        private val loadingAnim: LottieAnimationView,
        private val tvInternetError: TextView,
        private val root: View
    ) : Observer<UiState> {
        override fun onChanged(state: UiState) {
            when (state) {
                is UiState.Loaded -> {
                    // The loading flag alone picks the animation; a null deck list leaves the
                    // adapter's current list in place.
                    if (state.loading) {
                        fragment.showLoadingAnimation(loadingAnim)
                    } else {
                        fragment.hideLoadingAnimation(loadingAnim)
                    }
                    if (state.decks != null) {
                        fragment.adapter.apply {
                            decks = state.decks
                            notifyDataSetChanged()
                        }
                    }
                }
                is UiState.Error -> {
                    fragment.hideLoadingAnimation(loadingAnim)
                    // Each error starts its own coroutine in the fragment's lifecycleScope. The
                    // banner slides up from 20dp, stays for 5 seconds, slides back and is hidden.
                    fragment.lifecycleScope.launch {
                        with(tvInternetError) {
                            setVisible(true)
                            translationY = root.dp(20f)
                            anim().translationY(0f).awaitEnd()
                            delay(5000)
                            anim().translationY(root.dp(20f)).awaitEnd()
                            setVisible(false)
                        }
                    }
                }
            }
        }
    }

    class SelectedIdsObserver(
        private val fragment: DeckSetupFragment,
        private val btnNext: FancyButton
    ) : Observer<MutableSet<Long>> {
        override fun onChanged(selected: MutableSet<Long>) {
            fragment.run {
                // The adapter receives the same set instance the LiveData holds.
                adapter.selectedIds = selected
                lifecycleScope.launch {
                    // Next is enabled only while at least one deck is selected.
                    btnNext.setEnabledAnimated(selected.isNotEmpty())
                }
            }
        }
    }
}

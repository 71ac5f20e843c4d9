/*
 * Lets the user set the player count, player names and target points before a game. Two
 * touch-helper counters drive listeners that change the view model's player list and points
 * LiveData, and observers of that LiveData push the values back into the adapter and the counters.
 * Name edits from the adapter write into the same list and republish it. Tapping next copies
 * players and points into the game state's settings, waits briefly, fills GameSettings with a
 * shuffled list of advice ids, then navigates to the game screen.
 */
package com.ralvilia.ipuke.ui.players

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.common.databinding.FragmentPlayersBinding
import app.core.common.feature.game.GameSettings
import app.core.common.feature.game.state.PlayerState
import app.core.common.feature.players.PlayersAdapter
import app.core.common.feature.players.PlayersViewModel
import com.ralvilia.ipuke.BaseFragment
import com.ralvilia.ipuke.R
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.context.GlobalContext

/**
 * A simple [Fragment] subclass.
 *
 */
class PlayersFragment : BaseFragment(), KoinComponent {
    /**
     * Koin lookups made through this component, such as get below, resolve against the global Koin
     * context.
     */
    override fun getKoin(): Koin {
        return GlobalContext.get()
    }

    /**
     * Resolved lazily on first use without locking, which assumes access only from the main
     * thread, as in the callbacks below.
     */
    private val playersViewModel: PlayersViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<PlayersViewModel>() }

    private val settings: GameSettings by lazy(LazyThreadSafetyMode.NONE) { get<GameSettings>() }


    /**
     * Renames the player in place and reassigns the same list so observers re-run; the size is
     * unchanged, so the observer skips notifyDataSetChanged and the row being edited is not
     * rebound.
     */
    private val adapter =
        PlayersAdapter() { position, name ->
            playersViewModel.players[position].name = name
            playersViewModel.playersLiveData.value = playersViewModel.players
        }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_players

    }

    override fun onResumed() {

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val binding = FragmentPlayersBinding.bind(view)
        binding.recyclerView.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
        }

        // Renames only swap the list reference; a full adapter refresh and a counter update happen
        // only when the player count changes.
        playersViewModel.playersLiveData.observe(viewLifecycleOwner, { players ->
            val shouldUpdateNumber = players.size != adapter.players.size
            adapter.players = players
            if (shouldUpdateNumber) {
                adapter.notifyDataSetChanged()
                binding.nPlayersTouchHelper.setNumber(players.size)
            }
        })
        playersViewModel.pointsLiveData.observe(viewLifecycleOwner, { points ->

            binding.pointsTouchHelper.setNumber(points)
        })

        binding.nPlayersTouchHelper.let { it ->
            it.leftView = binding.nPlayersLeft
            it.rightView = binding.nPlayersRight
            it.numberText = binding.tvNPlayers
            binding.nPlayersTouchHelper.setNumber(2)
            // Players are added or removed one at a time, never below two
            it.numberListener = { n ->

                val playerCount = max(2, n)
                if (playerCount < playersViewModel.players.size) {
                    // Each callback changes the list by at most one player, whatever n is: with
                    // three players and n = 1, the clamped count is 2, so only the last player is
                    // dropped.
                    playersViewModel.players =
                        playersViewModel.players.dropLast(1)
                    playersViewModel.playersLiveData.value = playersViewModel.players
                } else if (playerCount > playersViewModel.players.size) {
                    playersViewModel.addPlayer()
                    playersViewModel.playersLiveData.value = playersViewModel.players
                }
            }
        }

        binding.pointsTouchHelper.let { it ->

            it.leftView = binding.pointsLeft
            it.rightView = binding.pointsRight
            it.numberText = binding.tvNPoints
            binding.pointsTouchHelper.setNumber(2)
            // Points are clamped to 8..99, so n = 5 is stored as 8, and the points observer then
            // feeds 8 back into the counter.
            it.numberListener = { n ->

                playersViewModel.pointsLiveData.value = n.coerceIn(8, 99)
            }
        }

        binding.btnBackContainer.setOnClickListener {

            findNavController().navigateUp()

        }
        binding.btnNext.setOnClickListener {
            // One navigation per view: a second tap during the delay is ignored.
            it.setOnClickListener(null)
            // Each player's name fills both the first and the third PlayerState fields, and the
            // two numeric fields start at zero.
            playersViewModel.gameState.settings.let { settings4Game ->
                settings4Game.factor = 0.3f
                settings4Game.points = playersViewModel.pointsLiveData.value

                settings4Game.players =
                    playersViewModel.playersLiveData.value!!.map { playerPreviewState ->
                        PlayerState(
                            playerPreviewState.name,
                            playerPreviewState.avatar,
                            playerPreviewState.name,
                            0,
                            0
                        )
                    }

            }
            lifecycleScope.launch {
                // Waits 300 + 100 = 400 ms before navigating.
                delay((300 + (1000 * 0.1)).toLong())

                // Ids run from 1 to advice_count inclusive, so a count of 5 gives [1, 2, 3, 4, 5];
                // the shuffle works on a copy, so adviceIds keeps its order.
                settings.adviceIds = IntRange(
                    1,
                    requireActivity().resources.getInteger(R.integer.advice_count)
                ).toList()

                settings.adviceIds.toMutableList().let {
                    it.shuffle()
                    settings.shuffledAdviceIds =
                        it
                }

                // Runs inside lifecycleScope, so it is cancelled if the fragment is destroyed
                // before the delay ends.
                findNavController().navigate(R.id.action_playersFragment_to_gameFragment)
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }


}

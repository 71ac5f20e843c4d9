package com.ralvilia.ipuke.inGame;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.gameSettings.GameSettingsFragment;
import com.ralvilia.ipuke.structure.GameManager;

/**
 * Hosts the game and, once someone wins, the winner screen in winner_container. The game is
 * stored whenever the app leaves the foreground, so GameManager.getGame reads it back after a
 * restart.
 */
public class GameActivity extends AppCompatActivity implements GameFragment.OnFragmentInteraction,
		GameSettingsFragment.FragmentInteraction {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		// On recreation the fragment manager restores the game and winner fragments itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.game_container, new GameFragment(), "GAME")
					.commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		GameManager.persistData(this);
	}

	/**
	 * A turn was scored; the game is stored at once.
	 */
	@Override
	public void onPlayerChanged() {
		GameManager.persistData(this);
	}

	/**
	 * The settings changed the game's target points or special card chance; the game is stored
	 * at once.
	 */
	@Override
	public void onMaxPointsChanged() {
		GameManager.persistData(this);
	}
}

package com.ralvilia.ipuke.selectPlayers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.inGame.GameActivity;

/**
 * Hosts the players grid. A tap on a tile opens a name editor whose result goes back to the
 * fragment; the start button goes on to the game.
 */
public class PlayersSelectActivity extends AppCompatActivity implements PlayersSelectFragment.FragmentInteraction {

    private static final String TAG_PLAYERS = "PLAYERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_players_select);

        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.players_container, PlayersSelectFragment.newInstance(), TAG_PLAYERS)
                    .commit();
        }

        findViewById(R.id.btn_start_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayersSelectActivity.this, GameActivity.class));
            }
        });
    }

    /**
     * Shows the tile's name ("n") in an editor; on OK the trimmed text goes back to the fragment
     * for the tile's position ("p"). The fragment turns a blank name into the placeholder name.
     */
    @Override
    public void editPlayer(Bundle bundle) {
        final int position = bundle.getInt("p");
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(bundle.getString("n"));
        input.selectAll();

        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_player_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayersSelectFragment fragment = (PlayersSelectFragment)
                                getSupportFragmentManager().findFragmentByTag(TAG_PLAYERS);
                        if (fragment != null) {
                            fragment.onPlayerEdited(input.getText().toString().trim(), position);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

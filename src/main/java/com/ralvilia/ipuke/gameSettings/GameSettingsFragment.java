/*
 * Lets the player edit the current game's target points and special-card chance in a dialog that
 * closes on back or on an outside tap. Each setting has a NumberSelector and a SeekBar that mirror
 * each other. Changes from a selector are written straight into the shared Game returned by
 * GameManager. The points controls start at a minimum computed from the players' scores, and the
 * points seekbar is shifted by that minimum. When the fragment is destroyed, both values are saved
 * to the default SharedPreferences and a host activity that implements FragmentInteraction is
 * notified.
 */
package com.ralvilia.ipuke.gameSettings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.Player;
import com.tech.customViews.NumberSelector;

import java.util.List;

public class GameSettingsFragment extends DialogFragment{

    /**
     * Lowest allowed target, set each time the view is built. It is the selector's minimum and the
     * amount subtracted to get the points seekbar's progress.
     */
    private int mMinPossiblePoints;

    /**
     * The host activity gets this callback in onDestroy, after both settings have been saved.
     */
    public interface FragmentInteraction{
        void onMaxPointsChanged();
    }

    public static GameSettingsFragment newInstance() {
        GameSettingsFragment frag = new GameSettingsFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(),R.style.AppTheme_Dialog);
        d.setCancelable(true);
        // Any way of closing the dialog still ends in onDestroy, so the values are saved however
        // it closes.
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_game_settings,null);

        v.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final NumberSelector pointsSelector = v.findViewById(R.id.selector_target_points);
        final NumberSelector specialCardSelector = v.findViewById(R.id.selector_special_card_chance);

        final SeekBar pointsSeekbar = v.findViewById(R.id.seekBar_target_points);
        final SeekBar specialCardsSeekbar = v.findViewById(R.id.seekBar_special_card);

        // Game is the shared object held by GameManager, so the listeners below change the live
        // game at once, not a copy.
        final Game game = GameManager.getGame(getActivity());
        mMinPossiblePoints = getMinPossiblePoints(game);

        pointsSelector.setMaxValue(100);
        pointsSelector.setMinValue(mMinPossiblePoints);
        pointsSelector.setNumber(game.getMaxPoints());
        // The listener stores the new target and moves the seekbar to match. With a minimum of 8,
        // a target of 30 gives progress 22.
        pointsSelector.setOnNumberChangedListener(new NumberSelector.OnNumberChanged() {
            @Override
            public void onNumberChanged(int from, int to) {
                Log.d("iPuke","selector");
                game.setMaxPoints(to);
                pointsSeekbar.setProgress(to - mMinPossiblePoints);
            }
        });

        // The chance selector and its seekbar both span 0 to 99, so the value passes between them
        // unshifted.
        specialCardSelector.setMaxValue(99);
        specialCardSelector.setMinValue(0);
        specialCardSelector.setNumber(game.getSpecialDeck().getSpecialCardProbability());
        specialCardSelector.setOnNumberChangedListener(new NumberSelector.OnNumberChanged() {
            @Override
            public void onNumberChanged(int from, int to) {
                game.getSpecialDeck().setSpecialCardProbability(to);
                specialCardsSeekbar.setProgress(to);
            }
        });

        // The points seekbar is offset by the minimum possible points
        pointsSeekbar.setMax(100 - mMinPossiblePoints);
        // With a minimum of 13 and a target of 20, the seekbar gets a max of 87 and progress 7.
        pointsSeekbar.setProgress(game.getMaxPoints() - mMinPossiblePoints);
        pointsSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only while the user drags the thumb. Progress changes set by the selector's
            // listener come outside a drag and are ignored, so the two controls do not keep
            // pushing values back at each other.
            private boolean tracking;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (tracking){
                    Log.d("iPuke","seekbar");
                    // Adds the offset back and passes the value to the selector, not to the game
                    // directly: progress 22 with a minimum of 8 gives 30.
                    pointsSelector.setNumber(seekBar.getProgress() + mMinPossiblePoints);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
            }
        });

        specialCardsSeekbar.setMax(99);
        specialCardsSeekbar.setProgress(game.getSpecialDeck().getSpecialCardProbability());
        specialCardsSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This seekbar checks fromUser instead of a tracking flag, so it reacts to taps as
                // well as drags and ignores changes set from the selector.
                if (fromUser){
                    specialCardSelector.setNumber(seekBar.getProgress());
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context ctx = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit writes synchronously, so both values are stored before the host activity's
        // callback runs.
        prefs.edit()
                .putInt("maxPoints",GameManager.getGame(ctx).getMaxPoints())
                .putInt("wildcardChance",GameManager.getGame(ctx).getSpecialDeck().getSpecialCardProbability())
                .commit();
        if(getActivity() instanceof FragmentInteraction){
            ((FragmentInteraction)getActivity()).onMaxPointsChanged();
        }
    }

    // Target points must be at least 8 and above the current best score
    private int getMinPossiblePoints(Game game){
        int highScore = 0;
        int min = 8;
        List<Player> list = game.getPlayers();
        // With no player list the minimum is the floor of 8.
        if(list==null) {return min;}

        for(Player p : list){
            if(p.getPoints()>highScore){
                highScore = p.getPoints();
            }
        }
        // With players on 5 and 12 points the minimum is max(8, 13) = 13. With all players below 8
        // it stays 8.
        return Math.max(min,highScore+1);
    }
}

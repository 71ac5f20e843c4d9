package com.ralvilia.ipuke.inGame;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilia.ipuke.Host;
import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.deckSetup.CardPackageAdapter;
import com.ralvilia.ipuke.deckSetup.DeckSetupActivity2;
import com.ralvilia.ipuke.selectPlayers.PlayersSelectActivity;
import com.ralvilia.ipuke.structure.CardPackage;
import com.ralvilia.ipuke.structure.GameManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app as a user would: an owned deck checked on the deck screen, the two default
 * players on the players screen, then the game, where the card is flicked or dragged.
 */
public final class Play {

    /**
     * Runs the app from deck setup (its first owned deck checked) to the game; specialChance is
     * the game's special card chance.
     */
    public static ActivityController<GameActivity> start(int specialChance) {
        GameManager.testShallowClear();
        DeckSetupActivity2 decks = Robolectric.buildActivity(DeckSetupActivity2.class).setup().get();
        final RecyclerView grid = (RecyclerView) decks.findViewById(R.id.gridView);
        // The list is complete once the decks for sale are in.
        Host.until(() -> ((CardPackageAdapter) grid.getAdapter()).getData().stream().anyMatch(p -> !p.isOwned()));
        run(500);
        List<CardPackage> shown = ((CardPackageAdapter) grid.getAdapter()).getData();
        int owned = 0;
        while (!shown.get(owned).isOwned()) {
            owned++;
        }
        grid.findViewHolderForAdapterPosition(owned).itemView.findViewById(R.id.checkbox_use_deck).performClick();
        decks.findViewById(R.id.btn_next).performClick();
        Intent toPlayers = shadowOf(decks).getNextStartedActivity();

        PlayersSelectActivity players = Robolectric.buildActivity(PlayersSelectActivity.class, toPlayers).setup().get();
        players.findViewById(R.id.btn_start_game).performClick();
        GameManager.getGame(players).getSpecialDeck().setSpecialCardProbability(specialChance);

        ActivityController<GameActivity> game =
                Robolectric.buildActivity(GameActivity.class, shadowOf(players).getNextStartedActivity()).setup();
        run(2000);
        return game;
    }

    /** Sets a saved preference the way the settings dialog does, before the game starts. */
    public static void savePref(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(key, value).commit();
    }

    /** A quick flick up: 240 px in 40 ms. It flips the card; the flip ends within 1.5 s. */
    public static void flick(View card) {
        swipe(card, 4, -60, 10);
        run(1500);
    }

    /** A slow drag down: 40 px in 400 ms. */
    public static void drag(View card) {
        swipe(card, 8, 5, 50);
    }

    /** Done, then the card flies off and the next one is dealt. */
    public static void done(GameActivity a) {
        a.findViewById(R.id.game_done_btn).performClick();
        run(2500);
    }

    /** One touch event at x, y on the view, then 1 s for what it sets off. */
    public static void press(View v, float x, float y, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        run(1000);
    }

    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void swipe(View v, int steps, float dy, long stepMillis) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMillis, MotionEvent.ACTION_MOVE, x, y + i * dy, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * stepMillis, MotionEvent.ACTION_UP, x, y + steps * dy, 0));
    }
}

/*
 * Drives the in-game settings dialog on a game started through Play and checks the target-points
 * and special-card-chance selectors, their seek bars, the Game values they change and the
 * preferences written when the dialog closes. Each test starts with Host.up and ends with
 * Host.down and a cleared static game, so no game carries over between tests. The lowest allowed
 * target follows the best score in the game, which the test raises before opening the dialog.
 */
package com.ralvilia.ipuke.gameSettings;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvilia.ipuke.Host;
import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.inGame.GameActivity;
import com.ralvilia.ipuke.inGame.Play;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.up();
    }

    @After
    public void tearDown() {
        Host.down();
        // The game lives in a static field; the next test starts without it.
        GameManager.testShallowClear();
    }

    /**
     * Reads the middle child of a selector, the TextView at index 1 that sits between the buttons
     * at index 0 and 2.
     */
    private static String number(ViewGroup selector) {
        return ((TextView) selector.getChildAt(1)).getText().toString();
    }

    @Test
    public void settingsDialog_boundsKeptInStepSavedOnClose() {
        GameActivity a = Play.start(0).get();
        Game game = GameManager.getGame(a);
        // The second player's 12 points become the best score, which sets the lowest allowed
        // target to 13.
        game.getPlayers().get(1).increasePoints(12);

        a.findViewById(R.id.game_settings_btn).performClick();
        Play.run(500);
        GameSettingsFragment settings = (GameSettingsFragment) a.getSupportFragmentManager().findFragmentByTag("SETTINGS");
        Dialog d = settings.getDialog();
        ViewGroup points = (ViewGroup) d.findViewById(R.id.selector_target_points);
        ViewGroup chance = (ViewGroup) d.findViewById(R.id.selector_special_card_chance);
        SeekBar pointsBar = (SeekBar) d.findViewById(R.id.seekBar_target_points);
        SeekBar chanceBar = (SeekBar) d.findViewById(R.id.seekBar_special_card);
        // The lowest target is the best score plus one (13, above the floor of 8).
        assertEquals("20", number(points));
        // The bar counts up from the lowest target: max is 100 - 13 = 87, and the starting target
        // 20 sits at progress 20 - 13 = 7.
        assertEquals(100 - 13, pointsBar.getMax());
        assertEquals(20 - 13, pointsBar.getProgress());

        // Ten presses of the lower button would pass below 13 at a step of one, yet the value
        // stops at 13 and the bar at progress 0.
        for (int i = 0; i < 10; i++) {
            points.getChildAt(0).performClick();
        }
        assertEquals("13", number(points));
        assertEquals(13, game.getMaxPoints());
        assertEquals(0, pointsBar.getProgress());

        // A touch at the bar's right end sets the highest target.
        long t = SystemClock.uptimeMillis();
        // The last pixel of the bar maps to progress 87, so the target becomes 13 + 87 = 100 in
        // the label and in the game.
        float x = pointsBar.getWidth() - 1;
        pointsBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        pointsBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("100", number(points));
        assertEquals(100, game.getMaxPoints());

        // The game started with a special card chance of 0 from Play.start(0), so one press of the
        // raise button gives progress 1.
        chance.getChildAt(2).performClick();
        assertEquals(1, chanceBar.getProgress());
        // The arrow key moves the bar by its key step; the test only needs the result above 1,
        // then checks that the label and the special deck follow the bar.
        chanceBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int chosen = chanceBar.getProgress();
        assertTrue(chosen > 1);
        assertEquals(String.valueOf(chosen), number(chance));
        assertEquals(chosen, game.getSpecialDeck().getSpecialCardProbability());

        // Done removes the SETTINGS fragment after the looper runs, and both values are then in
        // the default preferences; -1 marks a missing key.
        d.findViewById(R.id.done).performClick();
        Play.run(500);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SETTINGS"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(100, prefs.getInt("maxPoints", -1));
        assertEquals(chosen, prefs.getInt("wildcardChance", -1));
        // The host was told and stored the game with its new target.
        assertTrue(prefs.getString("gd", "").contains("\"maxPoints\":100"));
    }
}

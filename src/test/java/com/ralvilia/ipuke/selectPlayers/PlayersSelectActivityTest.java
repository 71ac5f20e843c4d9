/*
 * Tests the players screen on a fresh game, comparing the names on the grid's tiles with the
 * players in the game that GameManager holds. Each test clears the stored game, opens the screen
 * and waits until both default tiles are laid out before it starts. The rename helper taps a tile,
 * types into the first EditText of the dialog and confirms it, and the count changes go through
 * the selector's buttons at index 0 and 2.
 */
package com.ralvilia.ipuke.selectPlayers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvilia.ipuke.Host;
import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.inGame.GameActivity;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The players screen as Next opens it on a new game: tiles with the default names (Alice, Bob,
 * ...), the "-" count "+" selector, the name editor and the way on to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersSelectActivityTest {

    private PlayersSelectActivity mActivity;
    private GridView mGrid;

    @Before
    public void up() throws Exception {
        Host.up();
        // Clears any stored game so the screen opens as it would on a new game.
        GameManager.clear(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(PlayersSelectActivity.class).setup().get();
        mGrid = (GridView) mActivity.findViewById(R.id.gridView);
        // The tiles may appear only after setup, so the test waits for the two default ones.
        Host.until(() -> mGrid.getChildCount() == 2);
    }

    @After
    public void down() {
        Host.down();
    }

    @Test
    public void countGoesUpAndDownButNeverBelowTwo() {
        ViewGroup selector = (ViewGroup) mActivity.findViewById(R.id.player_number_select);
        // Two presses of the button at index 2 raise the count from 2 to 4, and the new players
        // take the next default names.
        selector.getChildAt(2).performClick();
        selector.getChildAt(2).performClick();
        Host.until(() -> mGrid.getChildCount() == 4);
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Dave"), tiles());
        assertEquals(tiles(), players());

        // Three presses of the button at index 0 would go from 4 down to 1, but the count stops at
        // 2.
        for (int i = 0; i < 3; i++) {
            selector.getChildAt(0).performClick();
        }
        Host.until(() -> mGrid.getChildCount() == 2);
        assertEquals(Arrays.asList("Alice", "Bob"), tiles());
        assertEquals(tiles(), players());
        assertEquals("2", ((TextView) selector.getChildAt(1)).getText().toString());
    }

    @Test
    public void renameBlankGetsPlaceholderAndDuplicateGetsSuffix() {
        // rename returns the name the editor showed first, which is the old name.
        assertEquals("Alice", rename(0, "Zed"));
        assertEquals(Arrays.asList("Zed", "Bob"), tiles());
        // A name of only spaces is replaced with the placeholder "John Doe".
        assertEquals("Zed", rename(0, "   "));
        assertEquals(Arrays.asList("John Doe", "Bob"), tiles());
        // A name already taken gets the suffix 2.
        rename(1, "John Doe");
        assertEquals(Arrays.asList("John Doe", "John Doe2"), tiles());
        assertEquals(tiles(), players());
    }

    @Test
    public void hiddenNameTakenMeanwhileIsMadeUniqueWhenShownAgain() {
        ViewGroup selector = (ViewGroup) mActivity.findViewById(R.id.player_number_select);
        // Shows a third player, hides it, gives its name to the second player, then shows it
        // again; the name that came back is made unique as Carol2.
        selector.getChildAt(2).performClick();
        Host.until(() -> mGrid.getChildCount() == 3);
        selector.getChildAt(0).performClick();
        Host.until(() -> mGrid.getChildCount() == 2);
        rename(1, "Carol");
        selector.getChildAt(2).performClick();
        Host.until(() -> mGrid.getChildCount() == 3);
        assertEquals(Arrays.asList("Alice", "Carol", "Carol2"), tiles());
        assertEquals(tiles(), players());
    }

    @Test
    public void startGoesOnToTheGame() {
        // Start game launches GameActivity.
        mActivity.findViewById(R.id.btn_start_game).performClick();
        assertEquals(GameActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the tile, types the name into the editor and confirms; returns the editor's first text. */
    private String rename(int position, String name) {
        // Tapping a tile opens the name editor as the latest dialog.
        mGrid.getChildAt(position).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView());
        String shown = input.getText().toString();
        input.setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the positive button has closed the dialog.
        Host.until(() -> !dialog.isShowing());
        return shown;
    }

    /**
     * Depth-first search for the first EditText in child order; returns null if there is none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Names from the tiles currently laid out in the grid, in child order.
     */
    private List<String> tiles() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            names.add(((TextView) mGrid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Player names from the game that GameManager holds, in list order, for comparison with the
     * tiles.
     */
    private List<String> players() {
        List<String> names = new ArrayList<>();
        for (Player p : GameManager.getGame(mActivity).getPlayers()) {
            names.add(p.getName());
        }
        return names;
    }
}

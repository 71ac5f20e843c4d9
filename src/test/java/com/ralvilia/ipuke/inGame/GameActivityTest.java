/*
 * Plays GameActivity through the Play helpers and checks the game screen against the Game model.
 * The tests cover flicking or dragging the card, picking the dare or drink challenge, Done and the
 * next turn, the first-round hint, the almost-winning dialog, the winner screen with its stored
 * record, the special-card dialog and the game read back after the process ends. Each test starts
 * with Host.up and ends with Host.down and a cleared static game. Play.start sets the special card
 * chance, and a saved maxPoints preference only takes effect when it is written before the game
 * starts.
 */
package com.ralvilia.ipuke.inGame;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilia.ipuke.Host;
import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.deckSetup.DeckSetupActivity2;
import com.ralvilia.ipuke.structure.Card;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.Player;
import com.ralvilia.ipuke.structure.sugarRecords.GameRecord;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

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
     * Reads the text of a TextView in the activity by its id.
     */
    private static String text(GameActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The switch's track carries a MULTIPLY color filter of the given color, and the filters are
     * compared by value.
     */
    private static void assertTint(int color, SwitchCompat s) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY), s.getTrackDrawable().getColorFilter());
    }

    @Test
    public void aTurn_adviceFlickChallengesAndScore() {
        GameActivity a = Play.start(0).get();
        Game game = GameManager.getGame(a);
        Player first = game.getPlayers().get(0);
        Player second = game.getPlayers().get(1);
        View card = a.findViewById(R.id.game_card);
        View content = a.findViewById(R.id.game_card_content);
        View done = a.findViewById(R.id.game_done_btn);
        int gray = a.getResources().getColor(R.color.light_gray);

        String advice = text(a, R.id.good_advices);
        // The advice line must be filled in with text that does not begin with the advice_ prefix.
        assertTrue(advice, advice.length() > 0 && !advice.startsWith("advice_"));
        assertEquals(first.getName() + a.getString(R.string.its_your_turn), text(a, R.id.game_current_player_name));
        assertEquals(View.INVISIBLE, content.getVisibility());

        // A slow 40 px drag over 400 ms is too weak to flip the card: it shows the "weak" toast,
        // and after half a second the card settles at translationY -10 with its content still
        // hidden.
        Play.drag(card);
        assertEquals(a.getString(R.string.weak), ShadowToast.getTextOfLatestToast());
        Play.run(500);
        assertEquals(-10f, card.getTranslationY(), 0.5f);
        assertEquals(View.INVISIBLE, content.getVisibility());

        // A fast 240 px flick in 40 ms flips the card, showing the face and hiding the back.
        Play.flick(card);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.game_card_back_face).getVisibility());
        Card c = game.getCurrentTurn().getCard();
        assertEquals(c.getDare(), text(a, R.id.game_card_dare_title));
        assertEquals(c.getDareSubtitle(), text(a, R.id.game_card_dare_subtitle));
        assertEquals("by " + c.getAuthor(), text(a, R.id.game_card_dare_author));
        assertEquals(c.getCardDeckName(), text(a, R.id.game_card_deck_name));
        // Both challenges show the card's difficulty as points; for example, a difficulty of 3
        // reads "+3 pts".
        assertEquals("+" + c.getDifficulty() + " pts", text(a, R.id.game_card_dare_points_text));
        assertEquals("+" + c.getDifficulty() + " pts", text(a, R.id.game_card_drink_points_text));
        // A bundled icon replaces the placeholder shape; the drinks icon is always bundled.
        if (c.getDareIconDrawable(a) != null) {
            assertFalse(((ImageView) a.findViewById(R.id.game_card_dare_icon)).getDrawable() instanceof GradientDrawable);
        }
        assertFalse(((TextView) a.findViewById(R.id.game_card_drink_text)).getCompoundDrawables()[2] instanceof GradientDrawable);
        // Done stays disabled until a challenge is picked.
        assertFalse(done.isEnabled());

        SwitchCompat dare = (SwitchCompat) a.findViewById(R.id.game_card_dare_check);
        SwitchCompat drink = (SwitchCompat) a.findViewById(R.id.game_card_drink_check);
        // A tap anywhere on the dare container checks its switch and enables Done; a checked track
        // takes the current player's color, and an unchecked one stays light gray.
        a.findViewById(R.id.game_card_dare_container).performClick();
        assertTrue(dare.isChecked() && !drink.isChecked() && done.isEnabled());
        assertTint(first.getColor(), dare);
        assertTint(gray, drink);
        // Both challenges can be taken in the same turn.
        a.findViewById(R.id.game_card_drinks_container).performClick();
        assertTrue(drink.isChecked());
        assertTint(first.getColor(), drink);

        Play.done(a);
        // Taking both challenges scores the difficulty twice; for example, a difficulty of 4 adds
        // 8 points.
        assertEquals(2 * c.getDifficulty(), first.getPoints());
        // The turn passes to index 1, the card goes face down again and Done is disabled for the
        // new player.
        assertEquals(1, game.getCurrentPlayerTurn());
        assertEquals(second.getName() + a.getString(R.string.its_your_turn), text(a, R.id.game_current_player_name));
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertFalse(done.isEnabled());

        // Both challenges were taken once, so the first-round hint is not shown any more.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Play.flick(card);
        Card c2 = game.getCurrentTurn().getCard();
        a.findViewById(R.id.game_card_dare_container).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTint(second.getColor(), dare);
        Play.done(a);
        // One challenge scores the difficulty once; with two players the turn wraps back to index
        // 0 after two turns.
        assertEquals(c2.getDifficulty(), second.getPoints());
        assertEquals(0, game.getCurrentPlayerTurn());
        assertEquals(2, game.getTurnCount());
    }

    @Test
    public void cancelledPresses_cardTiltsBackAndDoneGrowsBackWithoutPassingTheTurn() {
        GameActivity a = Play.start(0).get();
        Play.flick(a.findViewById(R.id.game_card));
        View content = a.findViewById(R.id.game_card_content);
        View dare = a.findViewById(R.id.game_card_dare_container);
        View tilted = (View) content.getParent();
        Play.press(content, dare.getLeft() + dare.getWidth() / 2f, dare.getTop() + dare.getHeight() / 2f, MotionEvent.ACTION_DOWN);
        // Pressing on the dare container tilts the card's parent 8 degrees about X, in either
        // direction.
        assertEquals(8f, Math.abs(tilted.getRotationX()), 0.5f);
        Play.press(content, 0, 0, MotionEvent.ACTION_CANCEL);
        // A cancelled press levels the card again.
        assertEquals(0f, tilted.getRotationX(), 0.01f);

        dare.performClick();
        Play.run(1000);
        View done = a.findViewById(R.id.game_done_btn);
        Play.press(done, 1, 1, MotionEvent.ACTION_DOWN);
        // A pressed Done shrinks to 0.9 scale, and a cancel brings it back to 1 without counting
        // as a click.
        assertEquals(0.9f, done.getScaleX(), 0.01f);
        Play.press(done, 1, 1, MotionEvent.ACTION_CANCEL);
        assertEquals(1f, done.getScaleX(), 0.01f);
        // The turn is still the first player's, so the cancelled press did not act as Done.
        assertEquals(0, GameManager.getGame(a).getCurrentPlayerTurn());
    }

    @Test
    public void firstRoundHint_shownForOneChallengeUntilTheRoundEnds() {
        GameActivity a = Play.start(0).get();
        View card = a.findViewById(R.id.game_card);
        // With two players, turns 0 and 1 make up the first round; turn 2 is the first of the
        // second round.
        for (int turn = 0; turn < 3; turn++) {
            // Reset so that the latest dialog is null unless this turn opens one.
            ShadowAlertDialog.reset();
            Play.flick(card);
            a.findViewById(R.id.game_card_dare_container).performClick();
            AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
            // Picking only one challenge in a player's first turn opens the hint, and its positive
            // button closes it.
            if (turn < 2) {
                assertEquals(a.getString(R.string.both_challanges_hint_title), shadowOf(hint).getTitle().toString());
                assertEquals(a.getString(R.string.both_challanges_hint_message), shadowOf(hint).getMessage().toString());
                hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Play.run(100);
                assertFalse(hint.isShowing());
            } else {
                assertNull(hint);
            }
            Play.done(a);
        }
    }

    @Test
    public void aboutToWinDialog_thenVictoryWithWinnerScreenAndStoredRecord() {
        // Saved before the game starts, so the game's target becomes 8.
        Play.savePref("maxPoints", 8);
        GameActivity a = Play.start(0).get();
        Game game = GameManager.getGame(a);
        Player first = game.getPlayers().get(0);
        // With 7 of 8 points, the first player is 1 point from winning.
        first.increasePoints(7);
        assertEquals(8, game.getMaxPoints());

        Play.flick(a.findViewById(R.id.game_card));
        AlertDialog heads = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.almost_winning_title), shadowOf(heads).getTitle().toString());
        // The message is formatted with the points still needed: 8 - 7 = 1.
        assertEquals(String.format(a.getString(R.string.almost_winning_message), 1), shadowOf(heads).getMessage().toString());
        heads.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        a.findViewById(R.id.game_card_dare_container).performClick();
        Play.done(a);
        // The winning Done leaves the turn with the first player and attaches the WINNER fragment
        // inside winner_container.
        assertEquals(0, game.getCurrentPlayerTurn());
        Fragment winner = a.getSupportFragmentManager().findFragmentByTag("WINNER");
        assertNotNull(winner);
        assertSame(a.findViewById(R.id.winner_container), winner.getView().getParent());
        TextView name = (TextView) winner.getView().findViewById(R.id.winner_name);
        assertEquals(first.getName(), name.getText().toString());
        // The winner's name is drawn in that player's color, and Done is disabled.
        assertEquals(first.getColor(), name.getCurrentTextColor());
        assertFalse(a.findViewById(R.id.game_done_btn).isEnabled());

        // The finished game is stored as exactly one GameRecord, which holds the winner's color
        // and data containing the winner's points.
        List<GameRecord> records = SugarRecord.listAll(GameRecord.class);
        assertEquals(1, records.size());
        assertEquals(first.getColor(), records.get(0).winnerColor);
        assertTrue(records.get(0).data.contains("\"points\":" + first.getPoints()));

        // New game opens DeckSetupActivity2 and clears the players from the game that GameManager
        // holds.
        winner.getView().findViewById(R.id.winner_new_game).performClick();
        assertEquals(DeckSetupActivity2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(GameManager.getGame(a).getPlayers());
    }

    @Test
    public void specialCard_shownInItsDialogWhenDrawn() {
        // A chance of 100 for the special card.
        GameActivity a = Play.start(100).get();
        Game game = GameManager.getGame(a);
        Play.flick(a.findViewById(R.id.game_card));
        a.findViewById(R.id.game_card_dare_container).performClick();
        Play.done(a);

        // The game's first turn never has one; the next turn always does at a chance of 100.
        assertNull(game.getTurns().get(0).getSpecialCard());
        String special = game.getCurrentTurn().getSpecialCard().getText();
        // The special card dialog lives in the GAME fragment's child manager under the tag
        // SPECIAL_CARD.
        Fragment gameFragment = a.getSupportFragmentManager().findFragmentByTag("GAME");
        SpecialCardDialogFragment dialog = (SpecialCardDialogFragment)
                gameFragment.getChildFragmentManager().findFragmentByTag("SPECIAL_CARD");
        TextView shown = (TextView) dialog.getDialog().findViewById(R.id.special_card_text);
        assertEquals(special, shown.getText().toString());
        // The text is drawn in the color of the second player, whose turn it now is.
        assertEquals(game.getPlayers().get(1).getColor(), shown.getCurrentTextColor());
        // OK removes the dialog fragment once the looper runs.
        dialog.getDialog().findViewById(R.id.special_card_ok).performClick();
        Play.run(100);
        assertNull(gameFragment.getChildFragmentManager().findFragmentByTag("SPECIAL_CARD"));
    }

    @Test
    public void gameReadBack_afterTheAppIsStoppedAndStartedAgain() {
        // The first player takes the dare and finishes, then the second player flips a card and
        // picks drinks without pressing Done; that open turn is what must survive.
        ActivityController<GameActivity> controller = Play.start(0);
        GameActivity a = controller.get();
        Game game = GameManager.getGame(a);
        Play.flick(a.findViewById(R.id.game_card));
        a.findViewById(R.id.game_card_dare_container).performClick();
        Play.done(a);
        Play.flick(a.findViewById(R.id.game_card));
        a.findViewById(R.id.game_card_drinks_container).performClick();
        int points = game.getPlayers().get(0).getPoints();
        int cardId = game.getCurrentTurn().getCard().getCardId();

        // The process ends after the app is stopped; the activity comes back with its saved state.
        Bundle state = new Bundle();
        // Takes the activity down in lifecycle order while filling the state bundle.
        controller.pause().saveInstanceState(state).stop().destroy();
        // With the static game cleared, the new activity has to read the game back instead of
        // reusing the old object, as assertNotSame checks.
        GameManager.testShallowClear();
        // Rebuilt with the saved bundle, the activity is given 2 s to load before the checks.
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup(state).get();
        Play.run(2000);

        Game read = GameManager.getGame(again);
        assertNotSame(game, read);
        assertEquals(points, read.getPlayers().get(0).getPoints());
        assertEquals(1, read.getCurrentPlayerTurn());
        assertEquals(cardId, read.getCurrentTurn().getCard().getCardId());
        assertEquals(read.getPlayers().get(1).getName() + again.getString(R.string.its_your_turn),
                text(again, R.id.game_current_player_name));
        assertEquals(read.getCurrentTurn().getCard().getDare(), text(again, R.id.game_card_dare_title));
        // The open turn comes back with the drinks switch checked and Done enabled.
        assertTrue(((SwitchCompat) again.findViewById(R.id.game_card_drink_check)).isChecked());
        assertTrue(again.findViewById(R.id.game_done_btn).isEnabled());
    }
}

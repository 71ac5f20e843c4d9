/*
 * Robolectric tests of GameManager's storage of the game it holds. playOneTurn builds a two-player
 * game on deck 1 and records one turn won by Bia. The first test persists that game, drops the
 * in-memory instance and checks what getGame reads back. The second saves the game as a finished
 * GameRecord. Each test ends with clear, so no stored game is left for the next one.
 */
package com.ralvilia.ipuke.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.orm.SugarRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;
import com.ralvilia.ipuke.structure.sugarRecords.GameRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Player player(String name, int color) {
        Player p = new Player();
        p.setName(name);
        p.setColor(color);
        return p;
    }

    /** A game of two players in which Bia has won one turn with card 104. */
    private Game playOneTurn() {
        BundledDecks.store(context);
        Game game = GameManager.getGame(context);
        game.addPlayer(player("Ana", 0xFF3F51B5));
        game.addPlayer(player("Bia", 0xFFE91E63));
        CardDeck deck = new CardDeck();
        deck.addPackage(BundledDecks.owned(context, 1));
        game.setDeck(deck);
        game.setMaxPoints(12);

        Turn turn = new Turn();
        turn.setPlayer(game.playerAt(1));
        turn.setCard(Card.fromSugarRecord(CardRecord.findByCardId(104), context));
        turn.attachMedia("/sdcard/bia.jpg");
        game.setCurrentTurn(turn);
        // The current player is set to index 1 before increasePoints, so the points go to Bia. The
        // card's difficulty is added, and the test expects 2.
        game.setCurrentPlayerTurn(1);
        game.getCurrentPlayer().increasePoints(turn.getCard().getDifficulty());
        game.saveTurn(turn);
        return game;
    }

    @Test
    public void aStoredGameIsReadBackAfterItsInstanceIsDropped() {
        Game game = playOneTurn();
        GameManager.persistData(context);
        // testShallowClear drops the held instance, so the next getGame has to rebuild the game
        // from stored data; assertNotSame confirms it is a new object.
        GameManager.testShallowClear();

        Game restored = GameManager.getGame(context);
        assertNotSame(game, restored);
        assertEquals(12, restored.getMaxPoints());
        assertEquals("Bia", restored.getCurrentPlayer().getName());
        assertEquals(2, restored.findPlayerByName("Bia").getPoints());
        assertEquals(0xFF3F51B5, restored.findPlayerByName("Ana").getColor());
        // saveTurn leaves the first turn with the played status.
        assertEquals(Turn.STATUS_PLAYED, restored.getTurns().get(0).getStatus());
        assertEquals(1, restored.getCurrentTurn().getAttachedMedias().size());
        assertEquals("Mime your favourite film", restored.getCurrentTurn().getCard().getDareEnglish());
        // The restored deck still counts all 6 cards of deck 1, and a card can still be picked
        // from it.
        assertEquals(6, restored.getDeck().getDeckSize());
        restored.getDeck().pickACard(context);

        GameManager.clear(context);
        // After clear, getGame gives a fresh game whose players list is null.
        assertNull(GameManager.getGame(context).getPlayers());
    }

    @Test
    public void aFinishedGameIsStoredWithTheWinnersColour() {
        playOneTurn();
        // The game is saved with Bia as the only player holding points.
        GameManager.saveGame(context);

        GameRecord record = SugarRecord.first(GameRecord.class);
        // The record keeps the winner's colour and, as its data, the text of Game.toString.
        assertEquals(0xFFE91E63, record.winnerColor);
        assertEquals(GameManager.getGame(context).toString(), record.data);
        GameManager.clear(context);
    }
}

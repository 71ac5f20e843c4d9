/*
 * Holds one game session: the players and whose turn it is, the played turns and the current one,
 * the point target, prize and penalty texts, and the card decks and advice pool. The player and
 * turn lists stay null until the first addPlayer or saveTurn, and the methods that read them allow
 * for that, except getCurrentPlayer. toString turns the Game into JSON with Gson.
 */
package com.ralvilia.ipuke.structure;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Game {
    @Expose
    private long creationDate;
    @Expose
    private Turn currentTurn;
    @Expose
    private ArrayList<Turn> turns;
    /**
     * Defaults are 20 points, empty prize and penalty, and the first player's turn.
     */
    @Expose
    private int maxPoints = 20;
    @Expose
    private String prize = "";
    @Expose
    private String penalty = "";
    private CardDeck deck;
    private SpecialCardDeck specialDeck;
    private AdviceCollection advices;
    @Expose
    private ArrayList<Player> players;
    @Expose
    private int currentPlayerTurn = 0;

    public Turn getCurrentTurn() {
        return currentTurn;
    }

    public int getTurnCount() {
        return turns == null ? 0 : turns.size();
    }

    public void setCurrentTurn(Turn currentTurn) {
        this.currentTurn = currentTurn;
    }

    public ArrayList<Turn> getTurns() {
        return turns;
    }

    public void setTurns(ArrayList<Turn> turns) {
        this.turns = turns;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public String getPenalty() {
        return penalty;
    }

    public void setPenalty(String penalty) {
        this.penalty = penalty;
    }

    public ArrayList<Player> getPlayers() {
        return players;
    }

    public void setPlayers(ArrayList<Player> players) {
        this.players = players;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public int getCurrentPlayerTurn() {
        return currentPlayerTurn;
    }

    public void setCurrentPlayerTurn(int currentPlayerTurn) {
        this.currentPlayerTurn = currentPlayerTurn;
    }

    public SpecialCardDeck getSpecialDeck() {
        return specialDeck;
    }

    public void setSpecialDeck(SpecialCardDeck specialDeck) {
        this.specialDeck = specialDeck;
    }

    public CardDeck getDeck() {
        return deck;
    }

    public void setDeck(CardDeck deck) {
        this.deck = deck;
    }

    public AdviceCollection getAdvices() {
        return advices;
    }

    public void setAdvices(AdviceCollection advices) {
        this.advices = advices;
    }

    public Game() {
        super();
    }

    public void addPlayer(Player p) {
        if (players == null) {
            players = new ArrayList<>();
        }
        players.add(p);
    }

    public Player removePlayer(int index) {
        // Returns the removed player, or null if no player was ever added; an index outside the
        // list throws IndexOutOfBoundsException.
        return players == null ? null : players.remove(index);
    }

    /**
     * Returns the first player whose name equals the given one, or null; callers that rename a
     * player by its old name rely on names being unique.
     */
    public Player findPlayerByName(String name) {
        Player p = null;
        Log.d("GAME", "findPlayerByName: " + name);
        if (players != null) {
            for (Player candidate : players) {
                Log.d("GAME", candidate.getName());
                if (candidate.getName().equals(name)) {
                    p = candidate;
                    break;
                }
            }
        }
        else {
            Log.d("GAME", "players list is null");
        }

        return p;
    }

    public Player playerAt(int index) {
        Player player = null;
        try {
            // Any exception, from a null list or an index out of range, yields null.
            player = players.get(index);
        } catch (Exception e) {
        }
        return player;
    }

    public Player getCurrentPlayer() {
        // No guard here: this throws when the list is null or currentPlayerTurn is out of range.
        return players.get(currentPlayerTurn);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void saveTurn(Turn currentTurn) {
        // The turn is marked played before it is added to the history.
        currentTurn.setStatus(Turn.STATUS_PLAYED);
        if (turns == null) {
            turns = new ArrayList<>();
        }
        turns.add(currentTurn);
    }
}

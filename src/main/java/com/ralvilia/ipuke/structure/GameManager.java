/*
 * Keeps one process-wide Game in a static field, loads it lazily from the default shared
 * preferences as Gson JSON, and writes it back on request. getGame reads the stored string only
 * while the field is null, and falls back to a new Game when Gson throws a JsonSyntaxException.
 * Later calls return the cached object until clear or testShallowClear resets the field.
 * persistData stores the cached game only if one exists. saveGame also archives the game as a
 * SugarRecord row with a timestamp and the color of the last turn's player.
 */
package com.ralvilia.ipuke.structure;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvilia.ipuke.structure.sugarRecords.GameRecord;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orm.SugarRecord;

/**
 * Persist the game info in shared prefs and
 * retrieve when necessary
 */
public class GameManager {


    private static final String TAG = "GAME_MANAGER";

    /**
     * Shared cache for every caller; null means nothing is loaded, so the next getGame reads
     * preferences again.
     */
    private static Game gameInstance;
    /**
     * Preference key that holds the game JSON; persistData writes it and clear removes it.
     */
    private static final String PREFERENCE_GAME_DATA = "gd";

    private GameManager() {
    }

    public synchronized static Game getGame(Context context) {
        if (gameInstance == null) {

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // When nothing is stored, the fallback string goes to Gson; only a JsonSyntaxException
            // leads to a new Game.
            String jsonString = defaultSharedPreferences.getString(PREFERENCE_GAME_DATA, "----");

            Gson gson = new Gson();
            try {
                gameInstance = gson.fromJson(jsonString, Game.class);
                Log.d(TAG, "Got from persisted data: " + jsonString);

            }catch(JsonSyntaxException parsingException) {
                gameInstance = new Game();

                Log.d(TAG, "Created new instance" );
            }
        }

        return gameInstance;
    }

    public static boolean hasInstance(){
        return gameInstance != null;
    }

    public static void persistData(Context context) {
        // Does nothing until a game has been loaded or created, so an empty cache never overwrites
        // stored data.
        if (gameInstance != null){
            Gson gson = new Gson();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            String jsonString = gson.toJson(gameInstance);

            edit.putString(PREFERENCE_GAME_DATA, jsonString);

            // commit writes synchronously, so the data is stored when this method returns.
            edit.commit();
        }
    }

    /**
     * Get a game while preventing the return of a null value
     */
    public synchronized static Game peekGame() {
        // Unlike getGame, this never reads preferences, so it can create an empty Game even when
        // persisted data exists; later getGame calls then return this object.
        if (gameInstance == null)
            gameInstance = new Game();
        return gameInstance;
    }

    /**
     * Clears the game instance and erases persisted info
     */
    public static void clear(Context context) {
        gameInstance = null;

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        sharedPreferences.edit().remove(PREFERENCE_GAME_DATA).commit();
    }

    /**
     * Clears just the instance
     */

    public static void testShallowClear() {
        gameInstance = null;

    }

    public static void saveGame(Context context) {
        Game game = getGame(context);
        Gson gson = new Gson();
        String json = gson.toJson(game);

        GameRecord record = new GameRecord();
        record.data = json;
        record.gameDate = System.currentTimeMillis();

        // The winner is taken to be the player of the final turn; an empty turn list makes get(-1)
        // throw, so call this only after at least one turn.
        int winnerColor = game.getTurns().get(game.getTurns().size() - 1).getPlayer().getColor();
        record.winnerColor = winnerColor;

        SugarRecord.save(record);
    }
}

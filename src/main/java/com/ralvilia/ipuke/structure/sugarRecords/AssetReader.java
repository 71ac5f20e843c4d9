/*
 * Loads the bundled deck list from app assets, picking the early-adopter file when asked, and
 * parses its JSON with Gson into CardPackageDto objects.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralvilia.ipuke.structure.dto.CardPackageDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetReader {


    /**
     * Returns null when the context is null or opening or reading the asset throws IOException;
     * the stack trace is only printed.
     */
    public static CardPackageDto[] readDecksFromAssets(Context context, boolean earlyAdopter) {
        CardPackageDto deck[] = null;

        if(context != null) {
            AssetManager am = context.getAssets();

            try {
                InputStream locals = am.open(earlyAdopter ? "cards/local_decks_ea.txt" : "cards/local_decks.txt");
                InputStreamReader reader = new InputStreamReader(locals);
                Gson gson = new Gson();
                deck = gson.fromJson(reader, CardPackageDto[].class);
                reader.close();
            } catch(IOException ex) {
                ex.printStackTrace();
            }

        }

        return deck;
    }
}

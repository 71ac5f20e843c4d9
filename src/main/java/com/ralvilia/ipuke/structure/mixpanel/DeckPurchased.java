/*
 * Event payload for a purchased deck, holding its name under the JSON key Name.
 */
package com.ralvilia.ipuke.structure.mixpanel;

import com.google.gson.annotations.SerializedName;

public class DeckPurchased {

    @SerializedName("Name")
    String name;

    public DeckPurchased(String deckName)
    {
        name = deckName;
    }
}

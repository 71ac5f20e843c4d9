/*
 * Event payload naming a deck, serialized under the JSON key Name.
 */
package com.ralvilia.ipuke.structure.mixpanel;

import com.google.gson.annotations.SerializedName;

public class DeckDetails {

    @SerializedName("Name")
    String name;

    public DeckDetails(String name)
    {
        this.name = name;
    }
}

/*
 * Describes a store item: its id, read from the JSON key store_item_id, a type string, and the
 * card package it carries under the name object.
 */
package com.ralvilia.ipuke.structure.dto;

import com.google.gson.annotations.SerializedName;

public class ProductPackageDto {

    /**
     * SerializedName maps the snake_case JSON key onto this field; the other fields use their own
     * names as keys.
     */
    @SerializedName("store_item_id")
    private String storeItemId;
    private String type;
    private CardPackageDto object;

    public String getStoreItemId() {
        return storeItemId;
    }

    public void setStoreItemId(String storeItemId) {
        this.storeItemId = storeItemId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CardPackageDto getObject() {
        return object;
    }

    public void setObject(CardPackageDto object) {
        this.object = object;
    }
}

package com.ralvilia.ipuke.structure;

import com.google.gson.annotations.Expose;

/**
 * A media file attached to a turn: its type and the uri it is stored at.
 */
public class Media {

    @Expose
    private int mediaType;
    @Expose
    private String uri;

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}

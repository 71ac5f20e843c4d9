package com.ralvilia.ipuke.structure.mixpanel;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Tracker {

    /**
     * One shared instance. Only the context of the first getInstance call reaches the constructor,
     * and it is not stored.
     */
    private static Tracker instance;
    private Gson mGson;

    // Doesn't retain the context, so this is fine to share
    private Tracker(Context context) {
        mGson = new Gson();
    }

    /**
     * Get the instance of tracker
     */
    public synchronized static Tracker getInstance(Context context) {

        // Synchronized so concurrent first calls create a single Tracker; later calls ignore their
        // context.
        if (instance == null)
            instance = new Tracker(context);

        return instance;
    }

    /**
     * Track an event with an object as the data
     *
     * @param event name of the event
     * @param data  jsonable object implementation
     */
    public void track(String event, Object data) {
    }

    /**
     * Track an event with a JSON object as the data
     *
     * @param event name of the event
     * @param data  json data of the event
     */
    public void track(String event, JSONObject data) {
    }

    /**
     * Track an event with no extra data
     */
    public void track(String event) {

    }

    /**
     * Set the id that is used for sending push notifications
     */
    public void setNotificationKey(String registrationKey) {

    }
}

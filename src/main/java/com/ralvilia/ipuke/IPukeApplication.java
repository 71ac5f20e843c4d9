/*
 * Application start-up that, after the SugarApp base setup, hands the application context to
 * VolleyHelper.getInstance and Installation.init.
 */
package com.ralvilia.ipuke;

import com.ralvilia.ipuke.network.VolleyHelper;
import com.ralvilia.ipuke.toolbox.Installation;
import com.orm.SugarApp;

public class IPukeApplication extends SugarApp {

    @Override
    public void onCreate() {
        super.onCreate();

        VolleyHelper.getInstance(this);
        Installation.init(this);

    }
}

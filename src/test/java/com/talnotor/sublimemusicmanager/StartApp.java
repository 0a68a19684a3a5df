/*
 * Runs the app as a long-lived process inside Robolectric instead of testing it. It builds an
 * AppHost over the storage directory and port named by system properties. When a catalogue is
 * given, it starts a SearchServiceStandIn and points the app's preferences at it. It then opens
 * ControlPanelActivity, presses its start button and prints the label's address. After that it
 * keeps stepping the host until the given seconds have passed, or forever when none are given.
 */
package com.talnotor.sublimemusicmanager;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standins.SearchServiceStandIn;

/**
 * The app's start (README): runs the app in its host, Robolectric, until stopped or for the time
 * given. Not a test: surefire runs it only when named, e.g.
 * mvn -B -ntp test -Dtest=StartApp -Dstorage=/path/to/music -Dport=8080
 * [-Dcatalogue=catalogue.tsv] [-Dsearch.port=8081] [-Dseconds=600]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A relative path such as the default "storage" is resolved against the working directory,
        // and created if it is missing.
        File storage = new File(System.getProperty("storage", "storage")).getAbsoluteFile();
        storage.mkdirs();
        AppHost host = new AppHost(storage, Integer.getInteger("port", 8080));
        host.grantStorage();

        String catalogue = System.getProperty("catalogue");
        if (catalogue != null) {
            SearchServiceStandIn search = new SearchServiceStandIn(Integer.getInteger("search.port", 8081), new File(catalogue));
            search.start();
            WMMApp app = (WMMApp) org.robolectric.RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.search_service_url), search.getSearchUrl()).commit();
        }

        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // The host runs before the start button is pressed, so the activity's setup work has
        // completed. The run after the press lets the label show the address.
        host.run(500);
        activity.findViewById(R.id.startBtn).performClick();
        host.run(1000);
        System.out.println("Serving at " + ((TextView) activity.findViewById(R.id.ip_label)).getText());

        Long seconds = Long.getLong("seconds");
        // With -Dseconds=600 the loop ends 600000 ms from now. With 0 it ends at once, and without
        // the property the null check keeps it looping indefinitely.
        long end = System.currentTimeMillis() + (seconds == null ? 0 : seconds * 1000);
        while (seconds == null || System.currentTimeMillis() < end) {
            host.run(1000);
        }
    }
}

/*
 * Starts ControlPanelActivity and checks its four-page pager. It then starts the embedded server
 * from the start button, reads the shown address and fetches /api/info/ over HTTP on the loopback
 * address. Finally it stops the server again.
 */
package com.talnotor.sublimemusicmanager;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** The launcher opens with its four tabs; its server answers with the server name. */
    @Test
    public void launcherOpensWithFourTabsAndServes() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18231);
        host.grantStorage();
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.controlPanelPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The fourth page, index 3, is the server page.
        assertEquals("Server", pager.getAdapter().getPageTitle(3));

        activity.findViewById(R.id.startBtn).performClick();
        host.run(300);
        assertEquals("http://127.0.0.1:18231", ((TextView) activity.findViewById(R.id.ip_label)).getText().toString());
        // The server is reached over a real socket on the port given to AppHost; the "\\A"
        // delimiter makes Scanner return the whole body as one token.
        try (InputStream in = new URL("http://127.0.0.1:18231/api/info/").openStream()) {
            String info = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(info, info.contains("\"name\":\"My Phone\""));
        }
        // A second click stops the server, and the button returns to its start label.
        activity.findViewById(R.id.startBtn).performClick();
        host.run(100);
        assertEquals(activity.getString(R.string.start_server), ((TextView) activity.findViewById(R.id.startBtn)).getText().toString());
    }
}

/*
 * Opens HelpActivity under a France locale and reads which asset URL its WebView loads. The first
 * test uses the assets as shipped, where help.html is the fallback. The second shadows
 * AssetManager so its root listing also names help-fr.html. The shadow only changes the list the
 * activity sees, and the test reads the last loaded URL rather than the page.
 */
package com.talnotor.sublimemusicmanager;

import android.content.res.AssetManager;
import android.os.Looper;
import android.webkit.WebView;

import com.talnotor.sublimemusicmanager.activities.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class HelpTest {

    /** The assets as listed, plus a help page for France (the app ships help.html only). */
    @Implements(AssetManager.class)
    public static class AssetsWithFrenchHelp extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            // Only the root listing, the empty path, gets the extra name; listings of subfolders
            // come back unchanged.
            String[] list = ShadowArscAssetManager14.nativeList(ptr, path);
            if (!path.isEmpty()) {
                return list;
            }
            // copyOf keeps the real entries and adds one empty slot at the end for the extra name.
            String[] more = Arrays.copyOf(list, list.length + 1);
            more[list.length] = "help-fr.html";
            return more;
        }
    }

    private static String loadedHelpPage() throws InterruptedException {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.helpWebView);
        // Polls up to 250 times, 20 ms apart (about 5 s), running queued main-thread work each
        // time, since the URL may only be set after setup returns; it returns null if nothing was
        // loaded by then.
        for (int i = 0; i < 250 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /** A country without its own help page gets help.html. */
    @Test
    public void helpFallsBackToDefaultPage() throws Exception {
        assertEquals("file:///android_asset/help.html", loadedHelpPage());
    }

    /** A country whose page is among the assets gets that page. */
    @Test
    @Config(shadows = AssetsWithFrenchHelp.class)
    public void helpPageFollowsTheCountry() throws Exception {
        assertEquals("file:///android_asset/help-fr.html", loadedHelpPage());
    }
}

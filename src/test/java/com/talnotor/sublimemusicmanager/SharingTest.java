/*
 * Runs whole sharing flows against the app's own embedded server on the loopback address, so one
 * instance both sends and receives. Files are sent through ShareFilesActivity after a scanned QR
 * result or a Wi-Fi Direct result. Shared songs are listed, searched and downloaded through
 * BrowseSharedMusicActivity, and Wi-Fi Direct peers, supplied by WifiP2pStandIn, are found and
 * connected through WiFiDirectActivity. Results of started activities are fed back with
 * receiveResult instead of running those activities. Background sends and downloads are waited for
 * with await.
 */
package com.talnotor.sublimemusicmanager;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.talnotor.sublimemusicmanager.activities.BrowseSharedMusicActivity;
import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.activities.ShareFilesActivity;
import com.talnotor.sublimemusicmanager.activities.WiFiDirectActivity;
import com.talnotor.sublimemusicmanager.model.MediaEntity;
import com.talnotor.sublimemusicmanager.model.TransferEntity;
import com.talnotor.sublimemusicmanager.model.Uploadable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standins.WifiP2pStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * The Robolectric application, cast to WMMApp where its server, transfers or file manager are
     * needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app with its server started on port as the user starts it. */
    private AppHost serve(int port) throws Exception {
        AppHost host = new AppHost(storage.getRoot(), port);
        host.grantStorage();
        ControlPanelActivity panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        panel.findViewById(R.id.startBtn).performClick();
        // Gives the server 300 ms to start before the caller uses it.
        host.run(300);
        return host;
    }

    /** Lets the app run until done holds, at most 15 s. */
    private static void await(AppHost host, Callable<Boolean> done) throws Exception {
        // await returns silently on timeout, so callers assert the condition again afterwards.
        for (int i = 0; i < 150 && !done.call(); i++) {
            host.run(100);
        }
    }

    private static long received(WMMApp wmm) {
        // Counts stored transfers whose status is 2; the tests wait on this count.
        return wmm.loadTransfers().stream().filter(t -> t.getStatus() == 2).count();
    }

    private File file(String path) {
        return new File(storage.getRoot(), path);
    }

    private BrowseSharedMusicActivity browse(AppHost host, int port) throws Exception {
        Intent intent = new Intent(app, BrowseSharedMusicActivity.class).putExtra("SERVER", "http://127.0.0.1:" + port + "/");
        BrowseSharedMusicActivity browse = Robolectric.buildActivity(BrowseSharedMusicActivity.class, intent).setup().get();
        // Stops waiting once the song list has an adapter or the activity is finishing, which
        // covers a server that cannot be reached.
        await(host, () -> browse.isFinishing() || ((ListView) browse.findViewById(R.id.shared_song_list_view)).getAdapter() != null);
        return browse;
    }

    /** Sets the search box of the toolbar, as the user types; returns the titles listed. */
    private List<String> search(BrowseSharedMusicActivity browse, String query) throws Exception {
        // setQuery with submit false only changes the query, as typing does, and the list is read
        // right after.
        Toolbar toolbar = browse.findViewById(R.id.shared_music_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        ListView list = browse.findViewById(R.id.shared_song_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are read from freshly built row views, so the filtered adapter count decides
            // what is listed.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.firstLine)).getText().toString());
        }
        return titles;
    }

    private void scan(ShareFilesActivity share, String contents) {
        shadowOf(share).clickMenuItem(R.id.action_share_scan_qr);
        // The scan menu item must start CaptureActivity for a result; its intent is taken back to
        // deliver the answer.
        Intent scan = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A null contents stands for a backed-out scan and is delivered as RESULT_CANCELED;
        // otherwise the text arrives in the SCAN_RESULT extra.
        shadowOf(share).receiveResult(scan, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** A song and a file sent to a scanned server, then over Wi-Fi Direct, are received. */
    @Test
    public void sendsByQRCodeAndWifiDirect() throws Exception {
        AppHost.song(file("Music"), "one.mp3", "Yellow", "Abba", "First", false);
        // The five bytes of "hello" match the size 5 given to the MediaEntity below.
        Files.write(file("notes.txt").toPath(), "hello".getBytes());
        AppHost host = serve(18450);
        WMMApp wmm = (WMMApp) app;
        FileManager files = wmm.getFileManager();
        List<Uploadable> uploads = new ArrayList<>();
        uploads.add(files.getMusic().get(0));
        uploads.add(new MediaEntity(files, "notes.txt", "file", 5, DocumentFile.fromFile(file("notes.txt"))));
        // The uploads are set on the app before ShareFilesActivity is built, and the activity
        // sends the list the app holds.
        wmm.setCurrentUploads(uploads);

        ShareFilesActivity share = Robolectric.buildActivity(ShareFilesActivity.class).setup().get();
        // The scanned address is this app's own server, so both items come back to it.
        scan(share, "http://127.0.0.1:18450");
        await(host, () -> received(wmm) == 2);
        assertTrue(share.isFinishing());
        // The song is received into SublimeMusic and the other file into SublimeDownloads.
        assertEquals(file("Music/one.mp3").length(), file("SublimeMusic/one.mp3").length());
        assertEquals("hello", new String(Files.readAllBytes(file("SublimeDownloads/notes.txt").toPath())));

        share = Robolectric.buildActivity(ShareFilesActivity.class).setup().get();
        shadowOf(share).clickMenuItem(R.id.action_share_direct);
        IntentForResult direct = shadowOf(share).getNextStartedActivityForResult();
        // The Wi-Fi Direct screen is started for a result with request code 21 and SCOPE 1.
        assertEquals(21, direct.requestCode);
        assertEquals(WiFiDirectActivity.class.getName(), direct.intent.getComponent().getClassName());
        assertEquals(1, direct.intent.getIntExtra("SCOPE", -1));
        // The result hands back loopback addresses for both ends, so the second send also goes to
        // this app's server.
        shadowOf(share).receiveResult(direct.intent, Activity.RESULT_OK, new Intent()
                .putExtra("LOCAL_IP", "127.0.0.1").putExtra("REMOTE_IP", "127.0.0.1").putExtra("SCOPE", 1));
        // Two more received transfers make four.
        await(host, () -> received(wmm) == 4);
        List<TransferEntity> inbox = wmm.loadTransfers();
        assertEquals(4, inbox.size());
        for (TransferEntity transfer : inbox) {
            assertEquals(2, transfer.getStatus());
            assertTrue(transfer.getPath(), new File(transfer.getPath()).isFile());
        }
        // The song sent twice leaves two entries in SublimeMusic.
        assertEquals(2, file("SublimeMusic").list().length);
    }

    /** Another device's songs are listed, searched, downloaded with a notification; a song already here is refused. */
    @Test
    public void browsesSearchesAndDownloads() throws Exception {
        AppHost.song(file("Music"), "one.mp3", "Yellow", "Abba", "First", false);
        // The server lists a song already in SublimeMusic as well, which later shows that a second
        // download is refused.
        AppHost.song(file("SublimeMusic"), "Blue.mp3", "Blue", "Zed", "Second", false);
        AppHost host = serve(18451);
        BrowseSharedMusicActivity browse = browse(host, 18451);
        assertEquals(2, search(browse, "").size());
        // "ABBA" finds Yellow through its artist, Abba, regardless of case.
        assertEquals(Arrays.asList("Yellow"), search(browse, "ABBA"));

        ListView list = browse.findViewById(R.id.shared_song_list_view);
        // Position 0 of the list filtered to Yellow starts its download.
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("Blue"), search(browse, "zed")); // while Yellow downloads
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification exists while the song transfers and is gone once the transfer
        // ends, which is what the wait below watches for.
        assertNotNull(shadowOf(notifications).getNotification(BrowseSharedMusicActivity.SONG_DOWNLOADER_NOTIFICATION_ID));
        await(host, () -> shadowOf(notifications).getNotification(BrowseSharedMusicActivity.SONG_DOWNLOADER_NOTIFICATION_ID) == null);
        // The download is saved under the song title, Yellow.mp3, in SublimeMusic, with the same
        // length as the source.
        assertEquals(file("Music/one.mp3").length(), file("SublimeMusic/Yellow.mp3").length());
        assertEquals("Yellow.mp3" + app.getString(R.string.downloaded), ShadowToast.getTextOfLatestToast());
        for (org.json.JSONObject song : browse.songList) {
            // optInt gives 0 for a missing status, so only Yellow is marked as downloaded.
            assertEquals(song.getString("title").equals("Yellow") ? BrowseSharedMusicActivity.SONG_DOWNLOADED : 0, song.optInt("status"));
        }

        // The list is still filtered to "zed", so position 0 is Blue, whose file Blue.mp3 already
        // sits in SublimeMusic, and the download is refused.
        shadowOf(list).performItemClick(0);
        String already = app.getString(R.string.song_already_downloaded);
        await(host, () -> already.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(already, ShadowToast.getTextOfLatestToast());
    }

    /** The search matches title, artist or album in any case; an empty query shows all. */
    @Test
    public void searchMatchesTitleArtistAlbum() throws Exception {
        AppHost.song(file("Music"), "one.mp3", "Yellow", "Abba", "First", false);
        AppHost.song(file("Music"), "two.mp3", "Blue", "Zed", "Second", false);
        AppHost host = serve(18452);
        ActivityController<BrowseSharedMusicActivity> controller = Robolectric.buildActivity(BrowseSharedMusicActivity.class,
                new Intent(app, BrowseSharedMusicActivity.class).putExtra("SERVER", "http://127.0.0.1:18452")).setup();
        // A query typed before the song list arrives lists nothing.
        assertEquals(0, search(controller.get(), "yEL").size()); // typed before the songs arrive
        await(host, () -> controller.get().songList != null);
        // The recreated activity is awaited again until its own song list has loaded before
        // searching.
        BrowseSharedMusicActivity browse = controller.recreate().get(); // e.g. turned
        await(host, () -> browse.songList != null);
        assertEquals(Arrays.asList("Yellow"), search(browse, "yEL"));
        assertEquals(Arrays.asList("Blue"), search(browse, "zED"));
        // "SECOND" matches Blue through its album.
        assertEquals(Arrays.asList("Blue"), search(browse, "SECOND"));
        assertEquals(0, search(browse, "nothing").size());
        assertEquals(2, search(browse, "").size());
    }

    /** Wi-Fi off asks to turn it on; a backed-out scan or Wi-Fi Direct is cancelled; a closed port cannot connect (browsing closes). */
    @Test
    public void shareAndBrowseErrorPaths() throws Exception {
        // No server is started and storage is not granted, so nothing listens on 18499.
        AppHost host = new AppHost(storage.getRoot(), 18499);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShareFilesActivity share = Robolectric.buildActivity(ShareFilesActivity.class).setup().get();
        wifi.setWifiEnabled(false);
        shadowOf(share).clickMenuItem(R.id.action_share_direct);
        // With Wi-Fi off, no activity starts and a dialog asking to turn it on is shown.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        wifi.setWifiEnabled(true);

        shadowOf(share).clickMenuItem(R.id.action_share_direct);
        // A cancelled Wi-Fi Direct result shows the generic error toast.
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        scan(share, null);
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());

        // The address has no scheme and nothing listens on its port, so sending fails with the
        // can't-connect toast while the share screen stays open.
        scan(share, "127.0.0.1:18499");
        String cant = app.getString(R.string.cant_connect_to_phone);
        await(host, () -> cant.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(cant, ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        // Resets the recorded toasts so the next check sees only the toast from browsing.
        ShadowToast.reset();
        BrowseSharedMusicActivity browse = browse(host, 18499);
        assertEquals(cant, ShadowToast.getTextOfLatestToast());
        assertTrue(browse.isFinishing());
    }

    /** A peer is listed and connected to; the connection sets the P2P state, an unformed group cancels; the addresses serve over Wi-Fi Direct until the group drops. */
    @Test
    public void wifiDirectConnectsAndServes() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18453);
        host.grantStorage();
        WifiP2pDevice other = new WifiP2pDevice();
        other.deviceName = "Other phone";
        other.deviceAddress = "02:00:00:00:00:01";
        other.status = WifiP2pDevice.AVAILABLE;
        // The peer is registered before any screen opens, so the first peers-changed broadcast
        // finds it.
        WifiP2pStandIn.nearby().add(other);
        ControlPanelActivity panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        panel.findViewById(R.id.directServerBtn).performClick();
        IntentForResult request = shadowOf(panel).getNextStartedActivityForResult();
        // The direct server button asks WiFiDirectActivity for a result in the DIRECT_SERVER
        // scope.
        assertEquals(WiFiDirectActivity.DIRECT_SERVER, request.intent.getIntExtra("SCOPE", -1));

        ActivityController<WiFiDirectActivity> screen = Robolectric.buildActivity(WiFiDirectActivity.class, request.intent).setup();
        WiFiDirectActivity direct = screen.get();
        // The peers-changed broadcast makes the screen list the nearby peer.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        host.run(100);
        ListView list = direct.findViewById(R.id.wifiDirectListView);
        assertEquals("Other phone", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.firstLine)).getText().toString());
        shadowOf(list).performItemClick(0);
        // Tapping the peer connects to its device address.
        assertEquals("02:00:00:00:00:01", WifiP2pStandIn.connectedTo());

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        host.run(100);
        assertTrue(((WMMApp) app).isP2PConnected());
        // The connected broadcast alone marks the app as P2P-connected, and the screen finishes
        // with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(direct).getResultCode());
        assertTrue(direct.isFinishing());
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(WiFiDirectActivity.class, request.intent).setup();
        direct = screen.get();
        // A fresh screen receives the two addresses directly, and the second becomes REMOTE_IP in
        // the result.
        direct.receiveIPAddresses("127.0.0.1", "127.0.0.2");
        Intent result = shadowOf(direct).getResultIntent();
        assertEquals("127.0.0.2", result.getStringExtra("REMOTE_IP"));
        screen.pause().stop().destroy();
        // The result is delivered back to the panel as if the Wi-Fi Direct screen had returned.
        shadowOf(panel).receiveResult(request.intent, shadowOf(direct).getResultCode(), result);
        host.run(2500);
        assertEquals(1, ((WMMApp) app).getConnectionType());
        assertTrue(((WMMApp) app).isStarted());
        // The shown address is the first, local one, on the server port.
        assertEquals("http://127.0.0.1:18453", ((TextView) panel.findViewById(R.id.ip_label)).getText().toString());

        NetworkInfo dropped = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED);
        // Dropping the group stops the server with the no-Direct toast.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, dropped));
        String noDirect = app.getString(R.string.error_no_direct);
        await(host, () -> !((WMMApp) app).isStarted());
        assertFalse(((WMMApp) app).isStarted());
        assertTrue(ShadowToast.showedToast(noDirect));
        // A new Wi-Fi Direct screen then starts searching for devices again.
        Robolectric.buildActivity(WiFiDirectActivity.class, request.intent).setup();
        assertEquals(app.getString(R.string.searching_for_devices), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Starts the app's web server with the launcher's start button and talks to it over loopback HTTP
 * with OkHttp, checking the page, the JSON API, ranged and conditional file serving, and the
 * upload protocol. start() has to run before call(), since call() builds its URL from the port
 * that start() records. call() leaves each response body in a field, so every check on body refers
 * to the latest request. Each test starts the server on its own port.
 */
package com.talnotor.sublimemusicmanager;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.model.TransferEntity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * One client serves all requests of a test.
     */
    private final OkHttpClient http = new OkHttpClient();
    private AppHost host;
    private ControlPanelActivity activity;
    private int port;
    /**
     * Overwritten by every call(), so it must be read before the next request.
     */
    private String body;

    /** Opens the launcher and starts the server with the server tab's button. */
    private void start(int port) throws Exception {
        // Recorded first, because call() builds its URLs from it.
        this.port = port;
        host = new AppHost(storage.getRoot(), port);
        // Storage is granted before the activity is created, so the launcher starts with access.
        host.grantStorage();
        activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        activity.findViewById(R.id.startBtn).performClick();
        // The host is run before the first request goes out.
        host.run(300);
    }

    /** Sends a request (headers as name, value pairs); keeps the body in {@link #body}. */
    private Response call(String path, RequestBody post, String... headers) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + port + path);
        // Headers come in name, value pairs: entry i is a name and entry i + 1 its value, so the
        // array must have an even length.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // With no body the request stays a GET.
        if (post != null) {
            request.post(post);
        }
        Response response = http.newCall(request.build()).execute();
        // string() reads the whole body and closes it, so callers never have to close the
        // response.
        body = response.body().string();
        return response;
    }

    /**
     * Form encoding turns spaces into '+' and non-ASCII characters into UTF-8 percent escapes,
     * e.g. "my song é.mp3" becomes "my+song+%C3%A9.mp3".
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The page, info, music, song, explorer, direct download, covers, autotag and a 404. */
    @Test
    public void webApiServesPageSongsFilesAndCovers() throws Exception {
        File music = new File(storage.getRoot(), "Music");
        // The last argument differs between the two songs; later only the first one's small cover
        // is found.
        String one = AppHost.song(music, "one.mp3", "Yellow", "Abba", "First", true).getPath();
        String two = AppHost.song(music, "two.mp3", "Blue", "Zed", "Second", false).getPath();
        // The autotag request must not reach the real search service.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("search_service_url", "http://127.0.0.1:18349/search").commit();
        start(18300);

        assertEquals(200, call("/", null).code());
        assertTrue(body.contains("<html"));
        call("/api/info/", null);
        // No SD card has been authorised, so info reports has_sd_card as false.
        assertTrue(body, body.contains("\"has_sd_card\":false"));
        call("/api/music/", null);
        assertEquals(2, new JSONObject(body).getJSONArray("list").length());
        call("/api/song/?filename=one.mp3", null);
        JSONObject song = new JSONObject(body);
        assertEquals("Yellow", song.getString("title"));
        // The song's URI field is its file path.
        assertEquals(one, song.getString("URI"));
        call("/api/explorer/?path=/", null);
        assertTrue(body, body.contains("\"name\":\"Music\",\"type\":\"dir\""));
        call("/api/explorer/?path=/Music", null);
        assertEquals(2, new JSONObject(body).getJSONArray("list").length());
        // Without a path the explorer lists the same root as "/", and the CORS header names the
        // server's own origin.
        Response listing = call("/api/explorer/", null);
        assertTrue(body, body.contains("\"name\":\"Music\",\"type\":\"dir\""));
        assertEquals("http://127.0.0.1:" + port, listing.header("Access-Control-Allow-Origin"));
        // A path that does not exist gives 404.
        assertEquals(404, call("/api/explorer/?path=/None/x", null).code());

        long length = new File(one).length();
        // A Range is inclusive, so bytes=0-9 returns 10 bytes with status 206 and Content-Range
        // "bytes 0-9/<length>".
        Response ranged = call("/api/direct/?path=" + enc(one), null, "Range", "bytes=0-9");
        assertEquals(206, ranged.code());
        assertEquals("bytes 0-9/" + length, ranged.header("Content-Range"));
        assertEquals(10, body.length());
        assertEquals("http://127.0.0.1:" + port, ranged.header("Access-Control-Allow-Origin"));
        // download=true makes the response an attachment named after the file.
        Response download = call("/api/direct/?path=" + enc(one) + "&download=true", null);
        assertEquals(200, download.code());
        assertEquals("attachment; filename=\"one.mp3\"", download.header("Content-Disposition"));

        assertEquals(200, call("/api/cover/?path=" + enc(one), null).code());
        assertEquals(200, call("/api/smallcover/?path=" + enc(one), null).code());
        assertEquals(404, call("/api/smallcover/?path=" + enc(two), null).code());
        // Autotag answers REQUESTED at once; the search URL set above points at a loopback port.
        call("/api/autotag/?id=" + song.getLong("id"), null);
        assertEquals("REQUESTED", body);
        assertEquals(404, call("/api/song/?filename=none.mp3", null).code());
    }

    /** An upload in the sender's protocol lands in SublimeMusic / SublimeDownloads and the inbox. */
    @Test
    public void uploadLandsInFoldersAndInbox() throws Exception {
        // The source files sit in their own folder, so they are kept apart from where uploads
        // land.
        File source = AppHost.song(storage.newFolder("source"), "s.mp3", "T", "A", "B", false);
        File notes = new File(source.getParentFile(), "n.txt");
        Files.write(notes.toPath(), "some notes".getBytes("UTF-8"));
        start(18301);

        // The batch start announces two items under transfer t1.
        assertEquals(200, call("/api/status/?type=batch&status=started&transfer_id=t1&item_number=2", null).code());
        String[][] files = {{"my song é.mp3", source.getPath()}, {"notes.txt", notes.getPath()}};
        for (String[] file : files) {
            // Each file is announced with a fileupload status and then posted as multipart, with
            // its encoded name sent both as the form file name and as a header.
            call("/api/status/?type=fileupload&transfer_id=t1&filename=" + enc(file[0]), null);
            RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file",
                    enc(file[0]), RequestBody.create(MediaType.parse("application/octet-stream"), new File(file[1]))).build();
            assertEquals(200, call("/api/upload/", form, "filename", enc(file[0]), "transfer_id", "t1").code());
        }
        // Ending the batch and running the host lets the upload handling finish before the files
        // are checked.
        call("/api/status/?type=batch&status=ended&transfer_id=t1", null);
        host.run(300);

        // The mp3 lands in SublimeMusic under its decoded name, and the text file lands in
        // SublimeDownloads.
        File song = new File(storage.getRoot(), "SublimeMusic/my song é.mp3");
        File text = new File(storage.getRoot(), "SublimeDownloads/notes.txt");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(song.toPath()));
        assertEquals("some notes", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
        // The inbox holds both transfers, each marked received with one of the two landed paths.
        List<TransferEntity> inbox = ((WMMApp) activity.getApplication()).loadTransfers();
        assertEquals(2, inbox.size());
        for (TransferEntity transfer : inbox) {
            assertEquals(TransferEntity.STATUS_RECEIVED, transfer.getStatus());
            assertTrue(transfer.getPath(), transfer.getPath().equals(song.getPath()) || transfer.getPath().equals(text.getPath()));
        }
        // After the batch, the launcher's pager shows the inbox tab.
        assertEquals(ControlPanelActivity.TAB_INBOX, ((ViewPager) activity.findViewById(R.id.controlPanelPager)).getCurrentItem());
    }

    /** Range past the end 416, open range 206 to the end, If-None-Match * 304, unknown status 500. */
    @Test
    public void rangesConditionalsAndUnknownStatus() throws Exception {
        File file = new File(storage.getRoot(), "data.bin");
        // A 16-byte file, so offsets run from 0 to 15.
        Files.write(file.toPath(), "0123456789abcdef".getBytes("UTF-8"));
        start(18302);
        String direct = "/api/direct/?path=" + enc(file.getPath());

        Response beyond = call(direct, null, "Range", "bytes=99-");
        assertEquals(416, beyond.code());
        assertEquals("bytes */16", beyond.header("Content-Range"));
        // An open range from 5 runs to the last byte, so bytes 5-15 are returned: 11 characters,
        // "56789abcdef".
        Response open = call(direct, null, "Range", "bytes=5-");
        assertEquals(206, open.code());
        assertEquals("bytes 5-15/16", open.header("Content-Range"));
        assertEquals("56789abcdef", body);
        // If-None-Match "*" matches any existing file, so the reply is 304 Not Modified.
        assertEquals(304, call(direct, null, "If-None-Match", "*").code());
        // An unknown status type is answered with 500.
        assertEquals(500, call("/api/status/?type=nonsense", null).code());
    }
}

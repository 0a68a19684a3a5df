/*
 * Runs an embedded NanoHTTPD server that exposes the device's files and music library as a small
 * JSON API and serves the bundled web app from the app's assets. serve makes the URI end in a
 * slash, then matches it against exact API paths. The explorer, direct, cover and song endpoints
 * resolve documents through the shared FileManager and stream files with byte-range support via
 * serveFile. The upload and status endpoints copy uploaded temp files into storage and record
 * TransferEntity and TransferBatch progress, announcing each change with local broadcasts. Any
 * other path is looked up as an asset, and requests that produce no JSON body get index.html.
 */
package com.talnotor.sublimemusicmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.model.TransferBatch;
import com.talnotor.sublimemusicmanager.model.TransferEntity;
import com.talnotor.sublimemusicmanager.services.WebServerService;
import com.talnotor.sublimemusicmanager.song_parsing.ITunesParser;
import com.talnotor.sublimemusicmanager.workers.AsyncSongTagger;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidWebServer extends NanoHTTPD implements AsyncSongTagger.OnSongTaggedListener {

    /**
     * Intent action of the local broadcast sent after each change to the transfer list or a
     * batch's status.
     */
    public static final String SERVER_TRANSFER = "SERVER_TRANSFER";
    /**
     * Intent action of the local broadcast sent only when a batch starts, just before the
     * SERVER_TRANSFER broadcast.
     */
    public static final String TRANSFER_BATCH_STARTED = "TRANSFER_BATCH_STARTED";
    /**
     * Besides resources and assets, the autotag and batch-status endpoints cast this to
     * WebServerService to post work to its UI thread, so it must be that service when those
     * endpoints are hit.
     */
    private Context context;
    private FileManager fileManager;
    /**
     * Batches keyed by transfer id: added on a "started" status call and looked up on "ended". A
     * concurrent map is used because requests may be served on separate threads. Entries are not
     * removed here.
     */
    private Map<String, TransferBatch> batches = new ConcurrentHashMap<>();

    public AndroidWebServer(int port, FileManager fileManager, Context context) {
        super(port);
        this.fileManager = fileManager;
        this.context = context;
    }

    /**
     * Swaps the context used by every later request. It must keep meeting the WebServerService
     * cast described on the field.
     */
    public void pushNewContext(Context context) {
        this.context = context;
    }

    /*
    Modifies the URL to have a trailing slash. If already has one, continues as normal.
     */
    private String getCleanedPath(String path) {
        return !path.endsWith("/") ? path + "/" : path;
    }

    /**
     * Takes the text after the last dot of the document's name, for example "song.mp3" gives "mp3"
     * and so "audio/mpeg". Names with no dot, or extensions MimeTypeMap does not know, get
     * application/octet-stream.
     */
    private String getMimeTypeForDocument(DocumentFile file) {
        String defaultMime = "application/octet-stream";
        if (file.getName().contains(".")) {
            String[] subFileNames = file.getName().split("\\.");
            String extension = subFileNames[ subFileNames.length - 1 ];
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(extension)) {
                defaultMime = mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        }
        return defaultMime;
    }

    /**
     * Same extension lookup as getMimeTypeForDocument, but on a plain name, for asset files.
     */
    private String getMimeTypeFileName(String fileName) {
        String defaultMime = "application/octet-stream";
        if (fileName.contains(".")) {
            String[] subFileNames = fileName.split("\\.");
            String extension = subFileNames[ subFileNames.length - 1 ];
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(extension)) {
                defaultMime = mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        }
        return defaultMime;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> params = session.getParms();
        // After this step a request for "/api/music" and one for "/api/music/" reach the same
        // branch, because every comparison below uses the trailing-slash form.
        String urlPath = getCleanedPath(session.getUri());
        Response res;
        Log.d("URL", urlPath);

        // Stays null when a branch builds no JSON body. The end of serve then answers with the
        // index.html asset instead of JSON.
        String response = null;

        if (urlPath.equals("/api/explorer/")) {
            String path = params.get("path");
            try {
                if (path != null)
                    path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A missing path means the storage root, so "/api/explorer/" alone lists the top
            // directory.
            if (path == null)
                path = "/";
            Log.d("EXPLORER_REQUEST", path);

            DocumentFile requestedDocument = fileManager.convertPathToFile(path);
            if (requestedDocument == null) {
                res = getNotFoundResponse();
                return res;
            }
            // Plain files are streamed inline, with range support. Directories are listed as JSON.
            if (!requestedDocument.isDirectory()) {
                Log.d("MIME", getMimeTypeForDocument(requestedDocument));
                res = serveFile(session.getHeaders(), requestedDocument, getMimeTypeForDocument(requestedDocument), false);
                return res;
            } else {
                response = fileManager.getFilesAsJson(requestedDocument).toString();
            }

        } else if (urlPath.equals("/api/music/")) {
            String artist = params.get("artist");
            artist = "all";
            Log.d("MUSIC_REQUEST", artist);
            // Every request gets the full music list. The artist parameter only reaches the log.
            response = fileManager.getMusicAsJson().toString();

        } else if (urlPath.equals("/api/direct/")) {
            String path = params.get("path");
            String forcedDL = params.get("download");
            // Only the exact value "true" turns on download mode, which makes serveFile send an
            // attachment disposition instead of inline.
            boolean forceDownload = forcedDL != null && forcedDL.equals("true") ? true : false;

            // The path parameter here is a system URI, not an explorer path. It is turned into one
            // first, and unknown URIs get a 404.
            path = fileManager.convertSystemURItoPath(path);
            if (path == null) {
                res = getNotFoundResponse();
                return res;
            }
            Log.d("DIRECT_REQUEST", path);

            DocumentFile requestedDocument = fileManager.convertPathToFile(path);
            if (requestedDocument == null) {
                res = getNotFoundResponse();
                return res;
            }
            if (!requestedDocument.isDirectory()) {
                Log.d("MIME", getMimeTypeForDocument(requestedDocument));
                res = serveFile(session.getHeaders(), requestedDocument, getMimeTypeForDocument(requestedDocument), forceDownload);
                return res;
            } else {
                response = "Direct File Requires a File, not a directory!";
            }

        } else if (urlPath.equals("/api/cover/")) {
            String path = params.get("path");
            // Covers are always sent as image/jpg, whatever the image file holds.
            DocumentFile requestedDocument = fileManager.getAlbumCoverImage(path);
            if (requestedDocument != null) {
                res = serveFile(session.getHeaders(), requestedDocument, "image/jpg", false);
                return res;
            } else {
                res = getNotFoundResponse();
                return res;
            }
        } else if (urlPath.equals("/api/smallcover/")) {
            String path = params.get("path");
            DocumentFile requestedDocument = fileManager.getSmallAlbumCoverImage(path);
            if (requestedDocument != null) {
                res = serveFile(session.getHeaders(), requestedDocument, "image/jpg", false);
                return res;
            } else {
                res = getNotFoundResponse();
                return res;
            }
        } else if (urlPath.equals("/api/song/")) {
            String filename = params.get("filename");
            MusicEntity song = fileManager.getSong(filename);
            if (song == null) {
                res = getNotFoundResponse();
                return res;
            } else {
                response = song.json().toString();
            }
        } else if (urlPath.equals("/api/autotag/")) {
            int id = Integer.parseInt(params.get("id"));
            MusicEntity song = fileManager.getSong(id);
            if (song == null) {
                res = getNotFoundResponse();
                return res;
            } else {
                final List<MusicEntity> songList = new ArrayList<>();
                songList.add(song);
                // The tagger is created and started on the service's UI thread, not on this
                // request thread. The reply "REQUESTED" goes back at once without waiting for
                // tagging, and the listener callbacks below do nothing.
                WebServerService service = (WebServerService) context;
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsyncSongTagger tagger = new AsyncSongTagger(context, fileManager, new ITunesParser(context), AndroidWebServer.this);
                        tagger.execute(songList);
                    }
                });
                response = "REQUESTED";
            }

        } else if (urlPath.equals("/api/info/")) {
            response = getDeviceInfoAsJson();

        } else if (urlPath.equals("/api/status/")) {

            // The status branches set no JSON body, so a successful status call is answered with
            // the index.html asset; only an unknown type gets a 500.
            String statusType = params.get("type");
            if (statusType.equals("fileupload")) {
                String transferID = params.get("transfer_id");
                String filename = params.get("filename");
                // Records an upload as still receiving, with no path yet. The later upload request
                // with the same transfer id adds a received entry with the stored path.
                TransferEntity transfer = new TransferEntity();
                transfer.setId(transferID);
                transfer.setName(filename);
                transfer.setStatus(TransferEntity.STATUS_RECEIVING);
                transfer.setDate(System.currentTimeMillis());
                transfer.setPath(null);
                WMMApp wmmApp = (WMMApp) context.getApplicationContext();
                wmmApp.addTransfer(transfer);
                sendServerTransferBroadcast();
            } else if (statusType.equals("batch")) {
                String transferID = params.get("transfer_id");
                String status = params.get("status");
                // A status other than "started" or "ended" changes nothing.
                if (status.equals("started")) {
                    String itemNumber = params.get("item_number");
                    TransferBatch batch = new TransferBatch();
                    batch.setId(transferID);
                    batch.setItemNumber(Integer.parseInt(itemNumber));
                    batch.setStatus(TransferBatch.STATUS_STARTED);
                    batches.put(batch.getId(), batch);
                    WebServerService service = (WebServerService) context;
                    service.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.transfer_started, Toast.LENGTH_SHORT).show();
                        }
                    });
                    sendTransferBatchStartedBroadcast();
                    sendServerTransferBroadcast();
                } else if (status.equals("ended")) {
                    // An "ended" call for a transfer id that never started is ignored: no toast
                    // and no broadcast.
                    TransferBatch batch = batches.get(transferID);
                    if (batch != null) {
                        batch.setStatus(TransferBatch.STATUS_ENDED);
                        WebServerService service = (WebServerService) context;
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.transfer_completed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        sendServerTransferBroadcast();
                    }

                }
            } else {
                res = getErrorResponse();
                return res;
            }



        } else if (urlPath.equals("/api/upload/")) {
            Map<String, String> headers = session.getHeaders();
            Map<String, String> files = null;
            final Method method = session.getMethod();
            final String uri = session.getUri();
            files = new HashMap<String, String>();
            // Only POST and PUT bodies are parsed. parseBody fills files with form field name to
            // temp file path, which the loop below uses.
            if (Method.POST.equals(method) || Method.PUT.equals(method)) {
                try {
                    session.parseBody(files);
                    // The form fields are read after parsing the body, which adds them.
                    params = session.getParms();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    res = getErrorResponse();
                    return res;
                } catch (ResponseException ex) {
                    ex.printStackTrace();
                    res = getErrorResponse();
                    return res;
                }
            }
            // The target name and transfer id come from request headers, not form fields.
            // NanoHTTPD stores header names in lower case, so the lookups use lower-case keys.
            String filename = null;
            try {
                filename = URLDecoder.decode(headers.get("filename"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String transferID = headers.get("transfer_id");
            for (Map.Entry entry : params.entrySet()) {

                Log.d("FILE_UPLOAD", entry.toString());

                // Only a form field named "file", in any letter case, is stored. Its temp file
                // path is looked up under the same key in files.
                if (entry.getKey().toString().equalsIgnoreCase("file")) {

                    String tmpFilePath = files.get(entry.getKey().toString());
                    Log.d("FILE_TMP_PATH", tmpFilePath);

                    DocumentFile destination;
                    // The file name alone decides the destination: music extensions go to the
                    // music directory and everything else to the general file directory.
                    if(FileManager.isFileMusic(filename)) {
                        destination = fileManager.copyTempToMusicDir(tmpFilePath, filename);
                    } else {
                        destination = fileManager.copyTempToFileDir(tmpFilePath, filename);
                    }

                    // A transfer entry is only recorded when the client sent a transfer id and the
                    // copy produced a document, so failed copies leave the transfer list
                    // untouched.
                    if (transferID != null && destination != null) {
                        String path = fileManager.convertDocumentFileToSystemPath(destination);
                        TransferEntity transfer = new TransferEntity();
                        transfer.setId(transferID);
                        transfer.setName(destination.getName());
                        transfer.setStatus(TransferEntity.STATUS_RECEIVED);
                        transfer.setDate(System.currentTimeMillis());
                        transfer.setPath(path);
                        WMMApp wmmApp = (WMMApp) context.getApplicationContext();
                        wmmApp.addTransfer(transfer);
                        sendServerTransferBroadcast();
                    }
                }
            }
            // The reply describes how the uploaded name's type is handled, computed from the name
            // alone and not from whether the copy worked.
            response = FileManager.getJSONCompatibilityFromFilename(filename).toString();
        } else {
            Log.d("WEB_APP_REQUEST", urlPath);
            // Unmatched paths are tried as asset files. A missing asset returns null here, and the
            // request falls through to the index.html response below.
            res = getAssetPageResponse(urlPath);
            if (res != null)
                return res;
        }

        if (response == null) {
            res = getAssetPageResponse("index.html");
        } else {
            res = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", response);
            // Only the server's own origin, which its web page is loaded from, may read the answer.
            res.addHeader("Access-Control-Allow-Origin", "http://" + session.getHeaders().get("host"));
        }
        return res;

    }

    private String getDeviceInfoAsJson() {
        JSONObject outputJson = new JSONObject();
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            Locale current = getCurrentLocale();
                // The server name comes from shared preferences under a key held in a string
                // resource, with a default name when unset. The locale field is the lower-cased
                // country code, for example "us" for en_US.
                outputJson.put("name", sharedPref.getString(context.getString(R.string.server_name), context.getString(R.string.server_name_default)));
            outputJson.put("has_sd_card", fileManager.hasExternalSdCard());
            outputJson.put("locale", current.getCountry().toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outputJson.toString();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Locale getCurrentLocale(){
        // From Android N the first locale of the configuration's list is used. Older versions read
        // the single locale field.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
    }

    private Response getAssetPageResponse(String urlPath) {
        String requestedFile = urlPath;
        // The root maps to index.html. Paths from serve always end in a slash, so "/css/app.css/"
        // has its first and last characters stripped to give the asset name "css/app.css".
        if (urlPath.equals("/")) {
            requestedFile = "index.html";
        } else {
            if (urlPath.endsWith("/")) {
                requestedFile = requestedFile.substring(1, urlPath.length() - 1);
            }
        }

        Response response;
        try {
            InputStream is = context.getAssets().open(requestedFile);
            response = newFixedLengthResponse(Response.Status.OK, getMimeTypeFileName(requestedFile) + "; charset=utf-8", is, is.available());
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    private Response getNotFoundResponse() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404");
    }

    private Response getErrorResponse() {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error");
    }

    /**
     * Serves file from DocumentFile.
     */
    private Response serveFile(Map<String, String> header, DocumentFile file, String mime, boolean forceDownload) {
        Response res;
        try {
            // Support (simple) skipping:
            long startFrom = 0;
            // A value of -1 means the range has no end and runs to the last byte.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    // For "bytes=100-200" this gives 100 and 200. For "bytes=100-" the end fails
                    // to parse, but startFrom is already 100 and endAt stays -1. A range starting
                    // with "-" leaves both defaults, so the whole file is sent as partial content.
                    if (minus > 0) {
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            String ifRange = header.get("if-range");
            // Partial replies are only given when no If-Range header is present. Any If-Range
            // value disables the range branches.
            boolean headerIfRangeMissingOrMatching = ifRange == null;

            String ifNoneMatch = header.get("if-none-match");
            // Only the wildcard "*" counts as a match. Specific entity tags are not compared.
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && "*".equals(ifNoneMatch);

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();
            // Start offsets inside the file give a 206 reply. For a 1000-byte file,
            // "bytes=100-199" sends 100 bytes with "bytes 100-199/1000", and "bytes=900-5000" has
            // its end clamped to 999, which also sends 100 bytes.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    InputStream fis = context.getContentResolver().openInputStream(file.getUri());
                    fis.skip(startFrom);
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/"
                            + fileLen);
                }
            } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                res.addHeader("Content-Range", "bytes */" + fileLen);
            } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            } else {
                // All other cases stream the whole file with status 200.
                res = newFixedFileResponse(file, mime);
                res.addHeader("Content-Length", "" + fileLen);
            }
        } catch (IOException ioe) {
            // Failing to open or read the document is reported as 403 with a plain-text reason.
            res = getForbiddenResponse("Reading file failed.");
        }
        // Applied to every reply from this method, including 304, 416 and error replies, naming
        // the file so a browser either shows it or saves it.
        if(!forceDownload) {
            res.addHeader("Content-Disposition", "inline; filename=\"" + file.getName() + "\"");
        } else {
            res.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }
        // As in serve, only the origin the request itself was sent to may read the reply.
        res.addHeader("Access-Control-Allow-Origin", "http://" + header.get("host"));
        return res;
    }

    private Response newFixedFileResponse(DocumentFile file, String mime) throws FileNotFoundException {
        Response res;
        InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());
        // The stream is handed to NanoHTTPD, which reads the declared number of bytes from it for
        // the body.
        res = newFixedLengthResponse(Response.Status.OK, mime, inputStream, (int) file.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response getForbiddenResponse(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: " + s);
    }

    /**
     * Local broadcasts stay inside this app. Listeners re-read transfer state themselves, since
     * the intent carries no data.
     */
    private void sendServerTransferBroadcast() {
        Intent intent = new Intent(SERVER_TRANSFER);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendTransferBatchStartedBroadcast() {
        Intent intent = new Intent(TRANSFER_BATCH_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Tagging results are not reported back to HTTP clients; both callbacks are empty.
     */
    @Override
    public void oneSongCompleted(int status) {

    }

    @Override
    public void allSongsCompleted(int status) {

    }
}

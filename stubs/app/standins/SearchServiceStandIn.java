/*
 * Serves music-search answers over local HTTP from a catalogue read once in the constructor, so
 * later edits to the file are not seen until a new instance is made. serve sends GET requests
 * either to search or to artwork. search builds the JSON by hand, passing each text field through
 * quote. Each artwork URL carries the track's position in the in-memory list, and artwork looks
 * that position up in the same list. getSearchUrl should be read after start: before that,
 * getListeningPort is not yet the bound port, so the URL falls back to the constructor's port,
 * which is 0 when a free port was requested.
 */
package standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the online music search service that the app queries for song tags.
 * A small HTTP server that searches a catalogue file of tracks and answers in the service's JSON.
 *
 * Catalogue: a UTF-8 text file, one track per line, tab-separated:
 * title, artist, album, artwork image path (relative to the catalogue's folder, or absolute;
 * may be left empty). Blank lines and lines starting with '#' are ignored.
 *
 * GET /search?term=a+b&limit=n returns the tracks whose title, artist or album contain every
 * term (case-insensitive): {"resultCount":n,"results":[{"trackName","artistName",
 * "collectionName","artworkUrl100","artworkUrl60"}]}. GET /art/&lt;n&gt;/&lt;size&gt;bb.jpg
 * (100x100bb.jpg, 600x600bb.jpg, ...) serves track n's image file, the same bytes for every size.
 */
public class SearchServiceStandIn extends NanoHTTPD {

    private static final int DEFAULT_LIMIT = 50;
    private static final Pattern ART_PATH = Pattern.compile("^/art/(\\d+)/[^/]+$");

    /** One catalogue line. */
    private static class Track {
        final String title;
        final String artist;
        final String album;
        final File artwork;

        Track(String title, String artist, String album, File artwork) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artwork = artwork;
        }

        boolean matches(String term) {
            return title.toLowerCase(Locale.ROOT).contains(term)
                    || artist.toLowerCase(Locale.ROOT).contains(term)
                    || album.toLowerCase(Locale.ROOT).contains(term);
        }
    }

    private final int port;
    private final List<Track> tracks = new ArrayList<>();

    /** Loads the catalogue; the server listens on 127.0.0.1:port once started (0 picks a free port). */
    public SearchServiceStandIn(int port, File catalogue) throws IOException {
        super("127.0.0.1", port);
        this.port = port;
        File folder = catalogue.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            String title = field(fields, 0);
            String artist = field(fields, 1);
            String album = field(fields, 2);
            String art = field(fields, 3);
            File artwork = null;
            if (!art.isEmpty()) {
                artwork = new File(art);
                if (!artwork.isAbsolute()) {
                    artwork = new File(folder, art);
                }
            }
            tracks.add(new Track(title, artist, album, artwork));
        }
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }

    /** The address of the search endpoint, to be set as the app's search service address. */
    public String getSearchUrl() {
        return getBaseUrl() + "/search";
    }

    private String getBaseUrl() {
        int listening = getListeningPort();
        return "http://127.0.0.1:" + (listening > 0 ? listening : port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (session.getMethod() != Method.GET) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "GET only");
        }
        if (uri.equals("/search") || uri.equals("/search/")) {
            return search(session.getParms());
        }
        Matcher matcher = ART_PATH.matcher(uri);
        if (matcher.matches()) {
            return artwork(matcher.group(1));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private Response search(Map<String, String> parms) {
        String term = parms.get("term");
        List<String> terms = new ArrayList<>();
        if (term != null) {
            for (String word : term.toLowerCase(Locale.ROOT).split("[+\\s]+")) {
                if (!word.isEmpty()) {
                    terms.add(word);
                }
            }
        }
        int limit = DEFAULT_LIMIT;
        try {
            if (parms.get("limit") != null) {
                limit = Integer.parseInt(parms.get("limit").trim());
            }
        } catch (NumberFormatException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad limit");
        }

        StringBuilder results = new StringBuilder();
        int count = 0;
        for (int i = 0; i < tracks.size() && count < limit && !terms.isEmpty(); i++) {
            Track track = tracks.get(i);
            boolean all = true;
            for (String word : terms) {
                if (!track.matches(word)) {
                    all = false;
                    break;
                }
            }
            if (!all) {
                continue;
            }
            if (count > 0) {
                results.append(',');
            }
            results.append("{\"wrapperType\":\"track\",\"kind\":\"song\"")
                    .append(",\"trackName\":").append(quote(track.title))
                    .append(",\"artistName\":").append(quote(track.artist))
                    .append(",\"collectionName\":").append(quote(track.album));
            if (track.artwork != null && track.artwork.isFile()) {
                String art = getBaseUrl() + "/art/" + i + "/";
                results.append(",\"artworkUrl100\":").append(quote(art + "100x100bb.jpg"))
                        .append(",\"artworkUrl60\":").append(quote(art + "60x60bb.jpg"));
            }
            results.append('}');
            count++;
        }
        String json = "{\"resultCount\":" + count + ",\"results\":[" + results + "]}";
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json);
    }

    private Response artwork(String index) {
        int i;
        try {
            i = Integer.parseInt(index);
        } catch (NumberFormatException e) {
            i = -1;
        }
        if (i < 0 || i >= tracks.size() || tracks.get(i).artwork == null
                || !tracks.get(i).artwork.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No artwork");
        }
        File file = tracks.get(i).artwork;
        String name = file.getName().toLowerCase(Locale.ROOT);
        String mime = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        try {
            return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read artwork");
        }
    }

    /** A JSON string literal with the needed escapes. */
    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.append('"').toString();
    }

    /** Runs the stand-in on its own. Arguments: catalogue path, port. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: SearchServiceStandIn <catalogue.tsv> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        SearchServiceStandIn server = new SearchServiceStandIn(port, new File(args[0]));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println(server.getSearchUrl());
    }
}

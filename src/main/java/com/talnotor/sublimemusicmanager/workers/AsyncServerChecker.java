package com.talnotor.sublimemusicmanager.workers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Checks that an address belongs to a running web server of this app by asking its /api/info/.
 * Executed with the server address (for example http://192.168.1.2:8080). The listener is told the
 * outcome on the UI thread.
 */
public class AsyncServerChecker extends AsyncTask<String, Void, String> {

    /** Error codes given to onServerError. */
    public static final int ERROR_BAD_ADDRESS = 1;
    public static final int ERROR_UNREACHABLE = 2;
    public static final int ERROR_BAD_STATUS = 3;
    public static final int ERROR_BAD_ANSWER = 4;

    private static final String TAG = "AsyncServerChecker";
    private static final int TIMEOUT_SECONDS = 10;

    private final OnServerCheckerListener listener;
    private int error = 0;

    /**
     * The context is not needed for the check itself; the callers pass the application.
     */
    public AsyncServerChecker(Context context, OnServerCheckerListener listener) {
        this.listener = listener;
    }

    /**
     * @return the server's name, or null with the error code set
     */
    @Override
    protected String doInBackground(String... servers) {
        HttpUrl url = servers.length > 0 ? infoUrl(servers[0]) : null;
        if (url == null) {
            error = ERROR_BAD_ADDRESS;
            return null;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();

        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null) {
                error = ERROR_BAD_STATUS;
                return null;
            }
            JSONObject info = new JSONObject(body.string());
            if (info.isNull("name")) {
                error = ERROR_BAD_ANSWER;
                return null;
            }
            return info.getString("name");
        } catch (IOException e) {
            Log.d(TAG, "Server unreachable: " + url, e);
            error = ERROR_UNREACHABLE;
        } catch (JSONException e) {
            Log.d(TAG, "Not a server of this app: " + url, e);
            error = ERROR_BAD_ANSWER;
        }
        return null;
    }

    /**
     * The info address of a server given with or without scheme and trailing slash, or null when
     * it is no HTTP address.
     */
    private static HttpUrl infoUrl(String server) {
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        String base = server.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return HttpUrl.parse(base + "/api/info/");
    }

    @Override
    protected void onPostExecute(String serverName) {
        if (serverName != null) {
            listener.onServerValid(serverName);
        } else {
            listener.onServerError(error);
        }
    }

    public interface OnServerCheckerListener {
        /** The server answered with its name. */
        void onServerValid(String serverName);

        /** The server could not be used; error is one of the ERROR_ codes. */
        void onServerError(int error);
    }
}

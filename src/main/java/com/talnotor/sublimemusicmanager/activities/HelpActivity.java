/*
 * Shows the help page in a WebView, preferring a country-specific asset page over the default one.
 * A background task lists the top level of the assets, picks "help-<country>.html" when it is
 * there and "help.html" otherwise, and onPostExecute loads the chosen file URL on the UI thread.
 */
package com.talnotor.sublimemusicmanager.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;

import java.io.IOException;
import java.util.Arrays;

public class HelpActivity extends AppCompatActivity {
    private FileManager fileManager;
    private WMMApp wmmApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        wmmApp = (WMMApp) getApplicationContext();
        fileManager = wmmApp.getFileManager();

        getSupportActionBar().setTitle(getString(R.string.help));
        getSupportActionBar().setHomeButtonEnabled(true);

        new AsyncHelpLoader().execute();
    }

    private class AsyncHelpLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String destUrl;

            // The country code is lowercased to build the file name, so a locale with country "ES"
            // looks for "help-es.html".
            String locale = wmmApp.getCurrentLocale().getCountry().toLowerCase();

            // Use a localized help page if the assets contain one
            destUrl = "file:///android_asset/help.html";
            try {
                // list("") returns the names at the assets root. If listing throws, the default
                // page is kept.
                if (Arrays.asList(getResources().getAssets().list("")).contains("help-" + locale + ".html") ) {
                    destUrl = "file:///android_asset/help-" + locale + ".html";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return destUrl;
        }

        @Override
        protected void onPostExecute(String destUrl) {
            WebView webView = (WebView) findViewById(R.id.helpWebView);
            // JavaScript is switched on before the page is loaded, so scripts in the help pages
            // run.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(destUrl);
        }
    }
}

package com.talnotor.sublimemusicmanager;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.talnotor.sublimemusicmanager.services.WebServerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standins.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric: a folder of this machine as its storage, the media
 * provider stand-in, a Wi-Fi network whose address is the loopback, and the service host that
 * runs the services the app starts and stops.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WebServerService> server;

    /**
     * @param storage the folder that is the phone's storage
     * @param port the web server's port
     */
    public AppHost(File storage, int port) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // A new phone: the file provider's paths are worked out again from this storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.server_port), String.valueOf(port))
                .putBoolean(app.getString(R.string.intro_already_shown), true)
                .commit();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        setWifiNetworkConnected(true);
    }

    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void setWifiNetworkConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the services the app started or stopped, as Android would.
     */
    public void runServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (server == null) {
                server = Robolectric.buildService(WebServerService.class, started).create();
            }
            server.withIntent(started).startCommand(0, 1);
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (server != null && (stopped || shadowOf(server.get()).isStoppedBySelf())) {
            server.destroy();
            server = null;
        }
    }

    /**
     * Lets the app run for a while: the main looper's messages, the services, real time passing.
     */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            runServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run until both lists have storage access and are loaded (at most 30 s). */
    public void settle(android.app.Activity activity) throws InterruptedException {
        int[] busy = {R.id.songListPermissionsContainer, R.id.fileListPermissionsContainer,
                R.id.songListProgressBar, R.id.fileListProgressBar};
        for (int i = 0; i < 300; i++) {
            run(100);
            boolean idle = true;
            for (int id : busy) {
                idle &= activity.findViewById(id).getVisibility() != android.view.View.VISIBLE;
            }
            if (idle) {
                return;
            }
        }
    }

    /**
     * Writes a short silent MP3 with the given tags, and a cover when withCover.
     */
    public static File song(File dir, String name, String title, String artist, String album, boolean withCover) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] frame = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 40; i++) {
                out.write(frame);
            }
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        if (withCover) {
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(image(0xFF3366CC));
            artwork.setMimeType("image/png");
            artwork.setPictureType(3);
            tag.setField(artwork);
        }
        audio.commit();
        return file;
    }

    /**
     * @return a 64x64 PNG of one colour
     */
    public static byte[] image(int argb) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

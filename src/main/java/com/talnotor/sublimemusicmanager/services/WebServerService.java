package com.talnotor.sublimemusicmanager.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.AndroidWebServer;
import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;

import java.io.IOException;

/**
 * Manages the HTTP server.
 */
public class WebServerService extends Service
{
  private WMMApp wmmApp;
  private AndroidWebServer androidWebServer; // The HTTP Server.
  private Handler handler; // Handler to handle server state checking.

  /**
   * The server state is checked every 2 seconds.
   */
  private static final int CHECK_INTERVAL = 2000; // Check interval (in ms).

  // Error codes
  public static final int NO_NETWORK = 1; // Network is not connected.
  public static final int NO_DIRECT = 2; // Wifi Direct is not connected.
  public static final int WIFI_NOT_ENABLED = 0; // Wifi is not enabled.
  public static final int START_FAILED = 3; // The server could not start, e.g. its port is taken.

  public static final String SERVER_ERROR = "SERVER_ERROR";

  public void runOnUiThread(Runnable runnable)
  {
    // Runs on the thread that created handler in onCreate, which is the service's main thread.
    handler.post(runnable);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    wmmApp = (WMMApp) getApplicationContext();
    FileManager fileManager = wmmApp.getFileManager();
    // The port is read once per service instance, so a changed port applies only after the service
    // is recreated.
    final int PORT = wmmApp.getPORT(); // The port for the HTTP server.

    // Set up the server.
    androidWebServer = new AndroidWebServer(PORT, fileManager, this);
    handler = new Handler();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    try
    {
      // If start throws, the started flag, the notification and the checker are all skipped: the
      // error is sent and the service stops itself.
      androidWebServer.start(0);
      wmmApp.setStarted(true);

      Toast toast = Toast.makeText(this, R.string.server_started, Toast.LENGTH_SHORT);
      toast.show();

      // Sets an ongoing notification.
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification)
              .setContentTitle(getString(R.string.notification_title))
              .setColor(getResources().getColor(R.color.colorPrimaryDark)).setOngoing(true)
              .setChannelId("sublime_channel_01")
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setContentText(getString(R.string.notification_description));

      Intent resultIntent = new Intent(this, ControlPanelActivity.class);
      resultIntent.putExtra("FROM_NOTIFICATION", true); // Mark as from notification.

      // Set up that the notification would open ControlPanelActivity.
      PendingIntent resultPendingIntent = PendingIntent
          .getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      mBuilder.setContentIntent(resultPendingIntent);
      // Notification id 1 keeps the service in the foreground for as long as the server runs.
      startForeground(1, mBuilder.build());

      // The first check runs synchronously here. Each run then reschedules itself after
      // CHECK_INTERVAL.
      startServerChecker(); // Start server state checker.

    } catch (IOException e)
    {
      e.printStackTrace();
      sendServerError(START_FAILED);
      stopSelf();
    }

    return START_STICKY;
  }

  /**
   * The runnable inside which the server state check is performed.
   */
  Runnable mStatusChecker = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        // Check WiFi network status.
        if (!wmmApp.isWifiEnabled())
        {
          sendServerError(WIFI_NOT_ENABLED);
          // stopSelf is asynchronous. onDestroy later stops the server and removes the pending
          // check.
          stopSelf(); // No Wifi: Stop server immediately.
        }
        else if (wmmApp.getConnectionType() == 1 // Wifi Direct connection.
              && !wmmApp.isP2PConnected())
        {
          // Wifi Direct is enabled but not connected. Therefore throw an error.
          sendServerError(NO_DIRECT);
          stopSelf();
        }
        else if (wmmApp.getConnectionType() == 0 // Wifi network connection.
              && !wmmApp.isNetworkConnected())
        {
          // No Wifi network connected, even though Wifi is enabled.
          // Therefore stop the server and send an error message.
          stopSelf();
          sendServerError(NO_NETWORK);
        }

      } finally
      {
        // This is in finally, so the next check is queued even after stopSelf or an exception.
        // Only removeCallbacks in onDestroy ends the loop.
        handler.postDelayed(mStatusChecker, CHECK_INTERVAL);
      }
    }
  };

  @Nullable
  @Override
  public IBinder onBind(Intent intent)
  {
    // The service is started only and does not support binding.
    return null;
  }

  @Override
  public void onDestroy()
  {
    androidWebServer.stop();
    wmmApp.setStarted(false);

    stopServerChecker(); // Stop the server state checker.

    Toast toast = Toast.makeText(this, R.string.server_stopped, Toast.LENGTH_SHORT);
    toast.show();

    super.onDestroy();
  }

  /**
   * Starts the server checker which checks to ensure that the server is running.
   */
  private void startServerChecker()
  {
    mStatusChecker.run();
  }

  /**
   * Stops the server checker.
   */
  private void stopServerChecker()
  {
    handler.removeCallbacks(mStatusChecker);
  }

  /**
   * Notify the Activity that an error has occurred.
   */
  private void sendServerError(int error)
  {
    Intent intent = new Intent(SERVER_ERROR);
    // Receivers read one of WIFI_NOT_ENABLED, NO_DIRECT, NO_NETWORK or START_FAILED under the key
    // "ERROR".
    intent.putExtra("ERROR", error);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}

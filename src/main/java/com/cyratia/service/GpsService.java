/*
 * Runs as a foreground service that plays a recorded track file back as mock locations from the
 * "gps" test provider. onCreate prepares a GpsPlayer with default speed, interval and accuracy,
 * removes a leftover play file and starts the ongoing notification. onStartCommand reads the
 * command extras: "play" checks that this app is allowed to mock locations, copies the track into
 * gps_player.trk, registers the test provider and starts a WorkerTask for the player, while "stop"
 * stops the player and the service. An existing play file counts as a playback in progress, and
 * the notification's stop button sends "stop" back to this service.
 */
package com.cyratia.service;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.widget.c_2;

import com.cyratia.share.activity.WorkerTask;

import compat.NotificationCompatFactory;

import support.NotificationStyleHelper;
import support.UiPostRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import gps.GpsPlayer;

public class GpsService extends Service {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public GpsPlayer player;

    public File filesDir;
    public File gpsDir;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;

    // Log a message
    public static void log(String msg) {
        // An empty message becomes a single space; callers use log("") as a separator line.
        Log.v("GpsService", msg.equals("") ? " " : msg);
    }

    /**
     * Requires notificationBuilder, which onCreate sets before its first call. Posting with id
     * 9662, the id passed to startForeground, updates the foreground notification in place.
     */
    public void showNotification(String title, String text) {
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.activity_main);
        notificationLayout.setTextColor(R.id.title, Color.BLACK);
        notificationLayout.setTextColor(R.id.text, Color.BLACK);
        Intent exitIntent = new Intent(this, GpsService.class);
        exitIntent.putExtra("cmd", "stop");
        // The stop button starts this service again with cmd "stop"; FLAG_UPDATE_CURRENT keeps one
        // pending intent for request code 12745.
        PendingIntent pendingIntent = PendingIntent.getService(this, 12745, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationLayout.setOnClickPendingIntent(R.id.stopButton, pendingIntent);
        notificationLayout.setTextViewText(R.id.title, title);
        notificationLayout.setTextViewText(R.id.text, text);

        // Before Android N only the text is shown and the title is not used; from N on the custom
        // layout is shown inside the decorated system frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentText(text);
        } else {
            NotificationStyleHelper.setCustomContentView(notificationBuilder, notificationLayout);
            notificationBuilder.setStyle(NotificationStyleHelper.decoratedCustomViewStyle());
        }
        notificationManager.notify(9662, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged: " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getPackageManager();
        c_2.h(this);
        filesDir = getFilesDir();
        gpsDir = new File(filesDir, "gps");
        File statusFile = new File(gpsDir, "current_track.gps");
        // A status file from an earlier run only changes the log lines below.
        boolean wasRunning = statusFile.exists();

        GpsPlayer gpsPlayer = new GpsPlayer();
        gpsPlayer.accuracy = 5.0f;
        gpsPlayer.startIndex = 0;
        gpsPlayer.stopped = false;
        gpsPlayer.task = null;
        gpsPlayer.context = this;
        gpsPlayer.handler = new Handler();
        File playFile = new File(getFilesDir(), "gps_player.trk");
        gpsPlayer.playFile = playFile;
        // A play file left over from an earlier run would make the next "play" command report
        // busy, so it is removed here.
        if (playFile.exists()) {
            gpsPlayer.log("GPS-Player: delete play file.");
            playFile.delete();
        }
        gpsPlayer.speed = 1.0f;
        gpsPlayer.interval = 2000L;
        gpsPlayer.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        player = gpsPlayer;

        if (wasRunning) {
            log("onCreate (RESTART)");
        } else {
            log("onCreate");
        }
        log("");

        // Show notification
        log("start notification");
        notificationManager = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O on, so older versions use a builder
        // without a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this);
        } else {
            NotificationChannel channel = NotificationCompatFactory.createChannel();
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = NotificationCompatFactory.createBuilder(this);
        }
        // Secret visibility keeps the notification off the lock screen.
        notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        notificationBuilder.setOngoing(true);
        showNotification("GPS Player", "");
        startForeground(9662, notificationBuilder.build());
        if (wasRunning) {
            log("Service Restart");
        }
        log("onCreate finished");
        log("");
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // player is null after a "stop" command.
        if (player != null)
            player.stop();
        notificationManager.cancel(9662);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        log("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = "";
        String fname = null;
        boolean skip = true;
        float speed = 1.0f;
        float accuracy = 5.0f;
        int start = 0;

        // After a sticky restart the intent is null, so the defaults stay, command is empty and
        // neither branch below runs.
        if (intent != null) {
            if (intent.hasExtra("cmd"))
                command = intent.getStringExtra("cmd");
            if (intent.hasExtra("skip"))
                skip = intent.getBooleanExtra("skip", true);
            if (intent.hasExtra("file"))
                fname = intent.getStringExtra("file");
            if (intent.hasExtra("speed"))
                speed = intent.getFloatExtra("speed", 1.0f);
            if (intent.hasExtra("start"))
                start = intent.getIntExtra("start", 0);
            if (intent.hasExtra("accuracy"))
                accuracy = intent.getFloatExtra("accuracy", 5.0f);
        }

        log("");

        Date currentTime = new GregorianCalendar().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        log("onStartCommand " + sdf.format(currentTime));
        log("command = " + command);
        log("fname  = " + fname);
        log("speed  = " + speed);
        log("start  = " + start);

        if (command.equals("play")) {
            boolean isError = true;
            try {
                AppOpsManager opsManager = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
                // Only MODE_ALLOWED for the mock location op lets playback start; any other mode
                // or an exception leaves isError true, posts a UI runnable and stops the service.
                int mockValue = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getPackageName());
                if (mockValue == AppOpsManager.MODE_ALLOWED) {
                    isError = false;
                }
            } catch (Exception e) {}
            if (isError) {
                handler.post(new UiPostRunnable(this, null, 2));
                stopSelf();
            } else {
                File trackFile = new File(fname);
                File playFile = player.playFile;
                if (playFile.exists()) {
                    player.log("GPS-Player is busy.");
                } else {
                    // For speed 2.0 the title reads "GPS Player  2.0 x", with the track file name
                    // as text.
                    showNotification(String.format(Locale.US, "GPS Player  %.1f x", speed), trackFile.getName());
                    // skip true gives an interval of 2000 ms, false gives 0.
                    player.interval = skip ? 2000L : 0L;
                    player.speed = speed;
                    player.startIndex = start;
                    player.accuracy = accuracy;
                    // copy the track to the play file
                    // Copies in 1 KB chunks until read returns -1. A copy error is logged, drops the
                    // play file and stops the service without playing.
                    try (FileInputStream in = new FileInputStream(trackFile);
                         FileOutputStream out = new FileOutputStream(playFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        Log.v("GpsPlayer", "copy_file: " + e.toString());
                        playFile.delete();
                        stopSelf();
                        return Service.START_STICKY;
                    }
                    player.log("GpsPlayer: " + trackFile.getName() + "  speed: " + player.speed);
                    try {
                        // Registers "gps" as a test provider with altitude and speed support, low
                        // power and fine accuracy, then marks it available. Any exception here is
                        // only logged.
                        player.locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                        player.locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                        player.locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
                    } catch (Exception e) {
                        player.log(e.toString());
                    }
                    // Clears the stop flag before a new WorkerTask for the player is created and
                    // started.
                    player.stopped = false;
                    player.task = new WorkerTask(19, player);
                    player.task.startWorker();
                }
            }
        }

        // Runs after the play branch, so a "stop" clears player and ends the service whatever was
        // playing.
        if (command.equals("stop")) {
            if (player != null)
                player.stop();
            player = null;
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}

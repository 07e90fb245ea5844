/*
 * Static wrappers for notification, vibration, service and receiver calls. Only registerReceiver
 * checks the platform version itself; the other methods use API 26 classes or methods, so callers
 * must already be running on API 26 or later.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.VibrationEffect;

// API 26+ calls, kept apart so older versions never load them.
public final class NotificationCompatFactory {

	public static final String CHANNEL_ID = "stracks_service";

	public static NotificationChannel createChannel() {
		// IMPORTANCE_LOW posts without sound, and badges are turned off for this channel.
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "sTracks", NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		return channel;
	}

	public static Notification.Builder createBuilder(Context context) {
		// Notifications built here use CHANNEL_ID, so createChannel's channel must be registered
		// with the NotificationManager before they can appear on API 26 or later.
		return new Notification.Builder(context, CHANNEL_ID);
	}

	public static VibrationEffect createOneShot(long ms) {
		return VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
	}

	public static void startForegroundService(Context context, Intent intent) {
		// A service started this way must call startForeground soon after starting, or the system
		// stops it.
		context.startForegroundService(intent);
	}

	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// The service's broadcasts are addressed to this package, so the receiver stays private.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(receiver, filter);
	}
}

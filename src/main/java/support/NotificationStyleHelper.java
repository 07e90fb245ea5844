package support;

import android.app.Notification;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

// API 24+ calls, kept apart so older versions never load them.
public final class NotificationStyleHelper {

	public static void setCustomContentView(Notification.Builder builder, RemoteViews views) {
		builder.setCustomContentView(views);
	}

	public static Notification.Style decoratedCustomViewStyle() {
		return new Notification.DecoratedCustomViewStyle();
	}

	public static boolean registerGnssStatusCallback(LocationManager manager, GnssStatus.Callback callback) {
		try {
			return manager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
		}
		catch (SecurityException e) {
			// Without the location permission there is no satellite status.
			return false;
		}
	}
}

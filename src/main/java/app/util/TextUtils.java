/*
 * Small string helpers: date formatting, builder creation and concatenation, logging a built line
 * through an owner, locale-fixed formatting and indexed preference keys.
 */
package app.util;

import android.content.Context;

import com.cyratia.stracks.sTracksBasic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TextUtils {

	public static String formatDate(String pattern, Date date) {
		// SimpleDateFormat(pattern) uses the default locale, unlike appendFormat below, so month
		// names and digits follow the device.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static StringBuilder newBuilder(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder newBuilderWith(String text, String more) {
		return new StringBuilder(text).append(more);
	}

	public static String concat(String text, String more) {
		return text + more;
	}

	public static String appendAndBuild(StringBuilder builder, String text, String more) {
		return builder.append(text).append(more).toString();
	}

	/**
	 * Appends to the caller's builder, so the builder keeps the text afterwards; the whole built
	 * string goes to owner.logMessage.
	 */
	public static void appendAndLog(StringBuilder builder, String text, sTracksBasic owner) {
		owner.logMessage(builder.append(text).toString());
	}

	// Locale.US keeps a decimal point in the service settings string (5.000000, not 5,000000).
	public static String appendFormat(Context context, String format, Object[] args, StringBuilder builder) {
		return builder.append(String.format(Locale.US, format, args)).toString();
	}

	// Preference keys: "prefix" + index, e.g. data_fields_3.
	public static String indexedKey(String prefix, int index) {
		return prefix + index;
	}
}

package support;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringUtil {

	public static String concat(StringBuilder builder, String text, String more) {
		return builder.append(text).append(more).toString();
	}

	public static String join(String text, String more) {
		return text + more;
	}

	public static StringBuilder builderOf(String text) {
		return new StringBuilder(text);
	}

	public static String formatDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}

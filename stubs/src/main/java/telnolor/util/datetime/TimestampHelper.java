// Stand-in for the host server's XEP-0082 date-time parser and formatter.
package telnolor.util.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimestampHelper {

	private static final Pattern DATE_TIME = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?");

	/**
	 * Null for null; a date-time with an optional fraction and offset (UTC when none).
	 */
	public Date parseTimestamp(String value) throws ParseException {
		if (value == null) {
			return null;
		}
		Matcher m = DATE_TIME.matcher(value.trim());
		if (!m.matches()) {
			throw new ParseException("Not a date-time: " + value, 0);
		}
		try {
			LocalDateTime time = LocalDateTime.parse(m.group(1));
			if (m.group(2) != null) {
				time = time.withNano((int) (Double.parseDouble("0" + m.group(2)) * 1_000_000_000L));
			}
			ZoneOffset offset = m.group(3) == null ? ZoneOffset.UTC : ZoneOffset.of(m.group(3));
			return Date.from(time.toInstant(offset));
		} catch (RuntimeException e) {
			throw new ParseException("Not a date-time: " + value, 0);
		}
	}

	public String format(Date date) {
		return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
	}

	public String formatWithMs(Date date) {
		return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}

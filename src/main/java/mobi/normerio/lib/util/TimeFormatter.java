package mobi.normerio.lib.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeFormatter
{
	/**
	 * Output a date like "May 3, 2012"
	 */
	public static String formatDate(long timeMillis)
	{
		Date date = new Date(timeMillis);
		// Uses the default locale and time zone, so output differs between devices.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatDateNoYear(long timeMillis)
	{
		Date date = new Date(timeMillis);
		return new SimpleDateFormat("MMM d").format(date);
	}

	/**
	 * Output a datetime like: Mon, May 5 - 22:50
	 */
	public static String formatDateTime(long timeMillis)
	{
		Date date = new Date(timeMillis);
		return new SimpleDateFormat("EEE, MMM d - HH:mm").format(date);
	}

	/**
	 * Output a datetime like:
	 * <p>
	 * Mon, May 5
	 * </p>
	 * <p>
	 * 22:50
	 * </p>
	 */
	public static String formatDateTimeMultiLine(long timeMillis)
	{
		Date date = new Date(timeMillis);
		return new SimpleDateFormat("EEE, MMM d\nHH:mm").format(date);
	}

	public static String formatHourMin(long timeMillis)
	{
		Date date = new Date(timeMillis);
		return new SimpleDateFormat("HH:mm").format(date);
	}

	public static String formatMinSecFromSeconds(long timeSeconds)
	{
		// Formatted as a time of day in UTC, so only minutes and seconds appear and hours drop
		// out, whatever the local zone's offset.
		Date date = new Date(timeSeconds * 1000);
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
	
	public static String formatRelativeDateTime(long curTime, long msgTime, 
			String hourFormat, String dayFormat) {
		// Up to 12 hours ago shows the clock time, up to 24 hours passes whole hours to
		// hourFormat, beyond that whole days to dayFormat; 30 hours gives dayFormat with 1. A
		// msgTime in the future falls into the first branch.
		long diff = curTime - msgTime;
		long hr = 1000L * 60 * 60; // ms in an hour
		if (diff <= 12 * hr)
		{
			return formatHourMin(msgTime);
		} else if (diff <= 24 * hr)
		{
			return String.format(hourFormat, diff / hr);
		} else
		{
			return String.format(dayFormat, diff / hr / 24);
		}
	}
	
	public static long getTimeMillisFromFacebookDate(String fbTime)
	{
		long result = 0;
		// Z expects an offset like +0000; 0 is returned when parsing fails, so 0 also means
		// unparsable.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date date = new Date(0);
		try
		{
			date = formatter.parse(fbTime);
			result = date.getTime();
		} catch (ParseException e)
		{

		}
		return result;
	}
}

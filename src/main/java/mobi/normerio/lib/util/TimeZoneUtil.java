package mobi.normerio.lib.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeZoneUtil {

	/*
	 * Turn a string like "+02:00" to "120" minutes
	 */
	public static int gmtOffsetString2Minutes(String str) {
		try {
			String[] splits = str.split(":");
			if (splits.length == 2)
			{
				String hour = splits[0];
				String min = splits[1];
				
				// The sign is taken from the hour text, so "-00:30" yields -30 even though "-00"
				// parses to 0; "-02:30" gives -150.
				int result = Math.abs(Integer.parseInt(hour)) * 60 + Integer.parseInt(min);
				if (hour.startsWith("-"))
					result = 0 - result;
				
				return result;
			}
			
		} catch (NumberFormatException nfe) {
			// Ignored
		}
		// Input without exactly one colon, or with non-numeric parts, yields 0, the same as UTC.
		return 0;
	}

	/**
	 * Convert an offset like 120 to a string like "02:00"
	 */
	public static String minutesOffset2String(int minsOff) {
		int valAbs = Math.abs(minsOff);
		int mins = valAbs % 60;
		int hours = valAbs / 60;
		// No plus sign for positive offsets; -90 gives "-01:30".
		String strVal = String.format("%02d:%02d", hours, mins);
		if (minsOff < 0)
			strVal = "-" + strVal;

		return strVal;
	}

	
	public static int minutesDiff() {
		long now = System.currentTimeMillis(); //  In Milliseconds from Jan 1 1970
		
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// getOffset at this instant includes daylight saving time.
		int minsDiff = tz.getOffset(now) / 60000; // no msecs and secs.
				
		return minsDiff;
	}
}

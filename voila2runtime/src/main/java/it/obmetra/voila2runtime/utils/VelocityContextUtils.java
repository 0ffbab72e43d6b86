package it.obmetra.voila2runtime.utils;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class is the utility class to help access to date/time  objects
 * used into velocity Context.
 *
 */
public class VelocityContextUtils {
	/*
	 * Logger
	 */
	private static Log logger = LogFactory.getLog(VelocityContextUtils.class);

	/*
	 * To feed the velocity context map with useful tools class object
	 */
	private static Map<String, Object> velocityContextToolsMap = new HashMap<>();
	static {
		// One static map shared by every caller. getVelocityContextToolsMap returns this map
		// itself, so an entry added by one caller is seen by all.
		velocityContextToolsMap.put("math", new MathTool());
		velocityContextToolsMap.put("number", new NumberTool());
		velocityContextToolsMap.put("date", new DateTool());
	}

	/* 
	 * Utility object instance 
	 */
	private static VelocityContextUtils instance = null;
    
	// To format using standard service objects
	private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy/MM/dd");
	/**
	 * HH is 24-hour, so "13:05:00" is valid and "1:05 PM" fails to parse.
	 */
	private DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
	/**
	 * The formatters have no zone set, so they print and parse in the JVM default time zone.
	 */
	private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");

	/** 
	 * Method to get the unique instance of this object
	 * 
	 * @return Unique instance of this object
	 */
	public static VelocityContextUtils getInstance() {
		// The instance is created on the first call and then reused; the formatters it holds are
		// immutable Joda objects.
		if (instance == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Creating new instance velocity context utility object");
			}
			instance = new VelocityContextUtils();
		}
		return instance;
	}

	/**
	 * This method is to return current date (formatted yyyy/MM/dd) of the application server
	 * 
	 * @return Current date string representation
	 */
	public String getCurrentDate() {
		// The current instant is printed in the JVM default zone, so the date depends on where the
		// server runs.
		return dateFormatter.print(System.currentTimeMillis());
	}

	/**
	 * This method is to return current time (HH:mm:ss) of the application server
	 * 
	 * @return Current time string representation
	 */
	public String getCurrentTime() {
		return timeFormatter.print(System.currentTimeMillis());
	}

	/**
	 * This method is to return current date/time (yyyy/MM/dd HH:mm:ss) of the application server
	 * 
	 * @return Current date/Time string representation
	 */
	public String getCurrentDateTime() {
		return dateTimeFormatter.print(System.currentTimeMillis());
	}

	/**
	 * This method is to return the current day of the week.
	 * Monday, Tuesday, Wednesday etc... are 1, 2, 3... etc.
	 * 
	 * @return Current day of the week
	 */
	public int getCurrentDayOfWeek() {
		// Joda ISO coding: Monday is 1 and Sunday is 7.
		return new DateTime().getDayOfWeek();
	}

	/**
	 * This method is to return the current day of the month.
	 * First day of the month is coded 1 etc... etc.
	 * 
	 * @return Current day of the month
	 */
	public int getCurrentDayOfMonth() {
		return new DateTime().getDayOfMonth();
	}

	/**
	 * This method is to return the current day of the year.
	 * First day of the year is coded 1 etc... etc.
	 * 
	 * @return Current day of the year
	 */
	public int getCurrentDayOfYear() {
		return new DateTime().getDayOfYear();
	}

	/**
	 * This method is to return the current month of the year.
	 * January, February, March etc... are 1, 2, 3... etc
	 * 
	 * @return Current month of the year
	 */
	public int getCurrentMonthOfYear() {
		return new DateTime().getMonthOfYear();
	}

	/**
	 * This method returns true if the current date/time is between the from date/time and the to date/time (included!)
	 * 
	 * @param dateTimeFrom Start time reference
	 * @param dateTimeTo End time reference
	 * @return True if the current date/time is between the from date/time and the to date/time
	 */
	public boolean isCurrentDateTimeBetween(String dateTimeFrom,
			String dateTimeTo) {
		// The current time is printed at second precision and then parsed back. Bounds therefore
		// compare to the second: to "12:30:00" includes 12:30:00 but not 12:30:01.
		return isDateTimeBetween(getCurrentDateTime(), dateTimeFrom, dateTimeTo);
	}

	/**
	 * This method returns true if the current date is between the from date and the to date (included!)
	 * 
	 * @param dateFrom Start time reference
	 * @param dateTo End time reference
	 * @return True if the current date is between the from date and the to date
	 */
	public boolean isCurrentDateBetween(String dateFrom, String dateTo) {
		return isDateBetween(getCurrentDate(), dateFrom, dateTo);
	}

	/**
	 * This method returns true if the current date is between the from date and the to date (included!)
	 * 
	 * @param dateFrom Start time reference
	 * @param dateTo End time reference
	 * @return True if the current date is between the from date and the to date
	 */
	public boolean isCurrentDateBetween(Timestamp dateFrom, Timestamp dateTo) {
		// Only the calendar day of each Timestamp counts, because the time part is dropped by the
		// yyyy/MM/dd print. A null Timestamp throws a NullPointerException.
		return isDateBetween(getCurrentDate(), dateFormatter.print(dateFrom.getTime()),
				dateFormatter.print(dateTo.getTime()));
	}

	/**
	 * This method returns true if the current time is between the from time and the to time (included!)
	 * 
	 * @param timeFrom Start time reference
	 * @param timeTo End time reference
	 * @return True if the current time is between the from time and the to time
	 */
	public boolean isCurrentTimeBetween(String timeFrom, String timeTo) {
		// Times parse as times of one and the same day. A range that crosses midnight, such as
		// "22:00:00" to "06:00:00", has from after to and is never true.
		return isTimeBetween(getCurrentTime(), timeFrom, timeTo);
	}

	/**
	 * This method returns true if the current date/time is before the reference date/time
	 * 
	 * @param dateTimeReference Date/time reference
	 * @return True if the current date/time is before the reference date/time
	 */
	public boolean isCurrentDateTimeBefore(String dateTimeReference) {
		// The comparison is strict: a reference equal to the current second gives false.
		return isDateTimeBefore(getCurrentDateTime(), dateTimeReference);
	}

	/**
	 * This method returns true if the current date is before the reference date
	 * 
	 * @param dateReference Date reference
	 * @return True if the current date is before the reference date
	 */
	public boolean isCurrentDateBefore(String dateReference) {
		return isDateBefore(getCurrentDate(), dateReference);
	}

	/**
	 * This method returns true if the current date is before the reference date
	 * 
	 * @param dateReference Date reference
	 * @return True if the current date is before the reference date
	 */
	public boolean isCurrentDateBefore(Timestamp dateReference) {
		return isDateBefore(getCurrentDate(), dateFormatter.print(dateReference.getTime())); 
	}

	/**
	 * This method returns true if the current time is before the reference time
	 * 
	 * @param timeReference Time reference
	 * @return True if the current time is before the reference time
	 */
	public boolean isCurrentTimeBefore(String timeReference) {
		return isTimeBefore(getCurrentTime(), timeReference);
	}

	/**
	 * This method returns true if the current date/time is after the reference date/time
	 * 
	 * @param dateTimeReference Date/time reference
	 * @return True if the current date/time is after the reference date/time
	 */
	public boolean isCurrentDateTimeAfter(String dateTimeReference) {
		return isDateTimeAfter(getCurrentDateTime(), dateTimeReference);
	}

	/**
	 * This method returns true if the current date is after the reference date
	 * 
	 * @param dateReference Date reference
	 * @return True if the current date is after the reference date
	 */
	public boolean isCurrentDateAfter(String dateReference) {
		return isDateAfter(getCurrentDate(), dateReference);
	}

	/**
	 * This method returns true if the current date is after the reference date
	 * 
	 * @param dateReference Date reference
	 * @return True if the current date is after the reference date
	 */
	public boolean isCurrentDateAfter(Timestamp dateReference) {
		return isDateAfter(getCurrentDate(), dateFormatter.print(dateReference.getTime())); 
	}

	/**
	 * This method returns true if the current time is after the reference time
	 * 
	 * @param timeReference Time reference
	 * @return True if the current time is after the reference time
	 */
	public boolean isCurrentTimeAfter(String timeReference) {
		return isTimeAfter(getCurrentTime(), timeReference);
	}

	/**
	 * This method is to return true if the given  week day is the current day of the week
	 * Hypotheses is to use coding Monday, Tuesday, Wednesday... etc = 1, 2, 3... etc
	 * 
	 * @param dayOfWeek Day of week to compare to (Monday, Tuesday, Wednesday... etc = 1, 2, 3... etc)
	 * 
	 * @return True if the given  day of the week is the current day of the week
	 */
	public boolean isCurrentDayOfWeek(int dayOfWeek) {
		// The current date is formatted and then parsed back. This gives the same day as
		// getCurrentDayOfWeek.
		return isDayOfWeek(getCurrentDate(), dayOfWeek);
	}

	/**
	 * This method is to return true if the given  month day is the current day of the month
	 * Hypotheses is to use coding first day of the month... etc = 1, 2, 3... etc
	 * 
	 * @param dayOfMonth Day of month to compare to (first day of the month... etc = 1, 2, 3... etc)
	 * 
	 * @return True if the given  day of the month is the current day of the month
	 */
	public boolean isCurrentDayOfMonth(int dayOfMonth) {
		return isDayOfMonth(getCurrentDate(), dayOfMonth);
	}

	/**
	 * This method is to return true if the given  day of the year is the current day of the year
	 * Hypotheses is to use coding first day of the year... etc = 1, 2, 3... etc
	 * 
	 * @param dayOfYear Day of year to compare to (first day of the year... etc = 1, 2, 3... etc)
	 * 
	 * @return True if the given  day of the year is the current day of the year
	 */
	public boolean isCurrentDayOfYear(int dayOfYear) {
		return isDayOfYear(getCurrentDate(), dayOfYear);
	}

	/**
	 * This method is to return true if the given  month of the year is the current month of the year
	 * Hypotheses is to use January, February, March etc... coding  1, 2, 3... etc
	 * 
	 * @param monthOfYear Month of year to compare to (January, February, March etc... == 1, 2, 3... etc)
	 * 
	 * @return True if the given  month of the year is the current month of the year
	 */
	public boolean isCurrentMonthOfYear(int monthOfYear) {
		return isMonthOfYear(getCurrentDate(), monthOfYear);
	}

	/**
	 * This method returns true if the given date/time is between the from date/time and the to date/time
	 * Interval bound are included
	 * 
	 * @param dateTime Date/time to check
	 * @param dateTimeFrom Start time reference
	 * @param dateTimeTo End time reference
	 * @return True if the given date/time is between the from date/time and the to date/time
	 */
	public boolean isDateTimeBetween(String dateTime, String dateTimeFrom,
			String dateTimeTo) {
		// Each string must match yyyy/MM/dd HH:mm:ss exactly. A string such as "12:00" makes
		// parseDateTime throw an IllegalArgumentException.
		DateTime aDateTime = dateTimeFormatter.parseDateTime(dateTime);
		DateTime aDateTimeFrom = dateTimeFormatter.parseDateTime(dateTimeFrom);
		DateTime aDateTimeTo = dateTimeFormatter.parseDateTime(dateTimeTo);
		return isDateTimeBetween(aDateTime, aDateTimeFrom, aDateTimeTo);
	}

	/**
	 * This method returns true if the given date is between the from date and the to date
	 * Interval bound are included
	 * 
	 * @param date Date to check
	 * @param dateFrom Start date reference
	 * @param dateTo End date reference
	 * @return True if the given date is between the from date and the to date
	 */
	public boolean isDateBetween(String date, String dateFrom, String dateTo) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		DateTime aDateTimeFrom = dateFormatter.parseDateTime(dateFrom);
		DateTime aDateTimeTo = dateFormatter.parseDateTime(dateTo);
		return isDateTimeBetween(aDateTime, aDateTimeFrom, aDateTimeTo);
	}

	/**
	 * This method returns true if the given time is between the from time and the to time
	 * Interval bound are included
	 * 
	 * @param time Time to check
	 * @param timeFrom Start time reference
	 * @param timeTo End time reference
	 * @return True if the given time is between the from time and the to time
	 */
	public boolean isTimeBetween(String time, String timeFrom, String timeTo) {
		// A time-only pattern, so the date part is the same for all three values and only the time
		// of day is compared.
		DateTime aTime = timeFormatter.parseDateTime(time);
		DateTime aTimeFrom = timeFormatter.parseDateTime(timeFrom);
		DateTime aTimeTo = timeFormatter.parseDateTime(timeTo);
		return isDateTimeBetween(aTime, aTimeFrom, aTimeTo);
	}

	/**
	 * This method returns true if the given date/time is before the reference date/time
	 * 
	 * @param dateTime Date/time to check
	 * @param dateTimeReference Date/time reference
	 * @return True if the given date/time is before the reference date/time
	 */
	public boolean isDateTimeBefore(String dateTime, String dateTimeReference) {
		DateTime aDateTime = dateTimeFormatter.parseDateTime(dateTime);
		DateTime aDateTimeReference = dateTimeFormatter.parseDateTime(dateTimeReference);
		return isDateTimeBefore(aDateTime, aDateTimeReference);
	}

	/**
	 * This method returns true if the given date is before the reference date
	 * 
	 * @param date Date to check
	 * @param dateReference Date reference
	 * @return True if the given date is before the reference date
	 */
	public boolean isDateBefore(String date, String dateReference) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		DateTime aDateTimeReference = dateFormatter.parseDateTime(dateReference);
		return isDateTimeBefore(aDateTime, aDateTimeReference);
	}

	/**
	 * This method returns true if the given time is before the reference time
	 * 
	 * @param time Time to check
	 * @param timeReference time reference
	 * @return True if the given time is before the reference time
	 */
	public boolean isTimeBefore(String time, String timeReference) {
		DateTime aTime = timeFormatter.parseDateTime(time);
		DateTime aTimeReference = timeFormatter.parseDateTime(timeReference);
		return isDateTimeBefore(aTime, aTimeReference);
	}

	/**
	 * This method returns true if the given date/time is after the reference date/time
	 * 
	 * @param dateTime Date/time to check
	 * @param dateTimeReference Date/time reference
	 * @return True if the given date/time is after the reference date/time
	 */
	public boolean isDateTimeAfter(String dateTime, String dateTimeReference) {
		DateTime aDateTime = dateTimeFormatter.parseDateTime(dateTime);
		DateTime aDateTimeReference = dateTimeFormatter.parseDateTime(dateTimeReference);
		return isDateTimeAfter(aDateTime, aDateTimeReference);
	}

	/**
	 * This method returns true if the given date is after the reference date
	 * 
	 * @param date Date to check
	 * @param dateReference Date reference
	 * @return True if the given date is after the reference date
	 */
	public boolean isDateAfter(String date, String dateReference) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		DateTime aDateTimeReference = dateFormatter.parseDateTime(dateReference);
		return isDateTimeAfter(aDateTime, aDateTimeReference);
	}

	/**
	 * This method returns true if the given time is after the reference time
	 * 
	 * @param time Time to check
	 * @param timeReference Time reference
	 * @return True if the given time is after the reference Time
	 */
	public boolean isTimeAfter(String time, String timeReference) {
		DateTime aTime = timeFormatter.parseDateTime(time);
		DateTime aTimeReference = timeFormatter.parseDateTime(timeReference);
		return isDateTimeAfter(aTime, aTimeReference);
	}

	/**
	 * This method returns true if the day of the week of the given date is the given day of week (same coding than service => Monday == 1, ... Sunday == 7)
	 * 
	 * @param date Date to be checked
	 * @param dayOfWeek Day of week to test (same coding than service => Monday == 1, ... Sunday == 7)
	 * @return True if the day of the week of the given date is the given day of week
	 */
	public boolean isDayOfWeek(String date, int dayOfWeek) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		return isDayOfWeek(aDateTime, dayOfWeek);
	}

	/**
	 * This method returns true if the day of the month of the given date is the given day of month (same coding than service => first of month == 1)
	 * 
	 * @param date Date to be checked
	 * @param dayOfMonth Day of month to test (same coding than service => first of month == 1)
	 * @return True if the day of the month of the given date is the given day of month
	 */
	public boolean isDayOfMonth(String date, int dayOfMonth) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		return isDayOfMonth(aDateTime, dayOfMonth);
	}

	/**
	 * This method returns true if the day of the year of the given date is the given day of year (same coding than service => first of year == 1)
	 * 
	 * @param date Date to be checked
	 * @param dayOfYear Day of year to test (same coding than service => first of year == 1)
	 * @return True if the day of the year of the given date is the given day of year
	 */
	public boolean isDayOfYear(String date, int dayOfYear) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		return isDayOfYear(aDateTime, dayOfYear);
	}

	/**
	 * This method returns true if the month of the year of the given date is the given month of year (same coding than service => January == 1)
	 * 
	 * @param date Date to be checked
	 * @param monthOfYear Month of year to test (same coding than service => January == 1)
	 * @return True if the month of the year of the given date is the given month of year
	 */
	public boolean isMonthOfYear(String date, int monthOfYear) {
		DateTime aDateTime = dateFormatter.parseDateTime(date);
		return isMonthOfYear(aDateTime, monthOfYear);
	}

	/**
	 * This method always returns true, whatever the given arguments.
	 * 
	 * @param refValue Reference value
	 * @param listValue Range list value to check with the reference value into
	 * @param defaultForEmptyList Default response to return in case range list is empty
	 * @param defaultForRefValueNull Default response to return in case reference object is null
	 * @return Always true
	 */
	public boolean isIncludedInList(Object refValue, Object[] listValue, boolean defaultForEmptyList, boolean defaultForRefValueNull) {
		return true;
	}

	/**
	 * This method returns true if the given reference object value argument is included into given range list.
	 * The comparison is done using the same method than the compareTo interface implemented by the reference object
	 * 
	 * @param refValue Reference value
	 * @param listValue Range list value to check with the reference value into
	 * @param defaultForEmptyList Default response to return in case range list is empty
	 * @param defaultForRefValueNull Default response to return in case reference object is null
	 * @return True if the reference object is in the given list
	 */
	public boolean isIncludedInList(Comparable<Object> refValue, Collection<Comparable<Object>> listValue, boolean defaultForEmptyList, boolean defaultForRefValueNull) {
		// Result of the requested function (default to false)
		boolean result = false;

		// If the range of values is empty => result = default mandatory response
		if ((listValue == null) || (listValue.size() == 0)) {
			// The list is checked before refValue. A null or empty list returns
			// defaultForEmptyList even when refValue is null.
			result = defaultForEmptyList;			
		}
		else {
			// Check the current reference object is not null 
			// if empty, make the default mandatory response and 
			// ignore any further checks
			if (refValue == null) {
				result = defaultForRefValueNull;
			}
			else {
				// Loop over all the elements of the list to check if reference object is included
				Iterator<Comparable<Object>> iter = listValue.iterator();
				while (iter.hasNext()) {
					Comparable<Object> element = iter.next();
					// compareTo is called on the list element, not on refValue, and a null element
					// throws a NullPointerException. The loop runs to the end: refValue 3 in [1,
					// 3, 3] gives true.
					if (element.compareTo(refValue) == 0) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * This method returns true if the date/time is between the from date/time and the to date/time (bounds included)
	 * 
	 * @param date Date/time to check
	 * @param dateFrom Date/time from
	 * @param dateTo Date/time to
	 * @return True if the date/time is between the from date/time and the to date/time
	 */
	private boolean isDateTimeBetween(DateTime date, DateTime dateFrom, DateTime dateTo) {
		// Both bounds are inclusive. If dateFrom is after dateTo, no date can match.
		return !date.isBefore(dateFrom) && !date.isAfter(dateTo);
	}

	/**
	 * This method returns true if date/time < reference date/time
	 * 
	 * @param date Date/time to check
	 * @param dateReference Date/time reference
	 * @return True if date/time < reference date/time
	 */
	private boolean isDateTimeBefore(DateTime date, DateTime dateReference) {
		// A strict check: equal instants give false.
		return date.isBefore(dateReference);
	}

	/**
	 * This method returns true if date/time > reference date/time
	 * 
	 * @param date Date/time to check
	 * @param dateReference Date/time reference
	 * @return True if date/time > reference date/time
	 */
	private boolean isDateTimeAfter(DateTime date, DateTime dateReference) {
		// A strict check: equal instants give false.
		return date.isAfter(dateReference);
	}

	/**
	 * This method returns true if day of the week of the given date = given coded day (Monday=1,...,Sunday =7)
	 * 
	 * @param dateTimeRef Date to be checked
	 * @param dayOfWeek coded day to be checked (Monday=1,...,Sunday =7)
	 * @return True if day of the week of the given date = given coded day (Monday=1,...,Sunday =7)
	 */
	private boolean isDayOfWeek(DateTime dateTimeRef, int dayOfWeek) {
		// The value is not range checked: 0 or 8 simply never matches.
		return dateTimeRef.getDayOfWeek() == dayOfWeek;
	}

	/**
	 * This method returns true if day of the month of the given date = given coded day (first of the month=1,...)
	 * 
	 * @param dateTimeRef Date to be checked
	 * @param dayOfMonth coded day to be checked (first of the month=1,...)
	 * @return True if day of the month of the given date = given coded day (first of the month=1,...)
	 */
	private boolean isDayOfMonth(DateTime dateTimeRef, int dayOfMonth) {
		return dateTimeRef.getDayOfMonth() == dayOfMonth;
	}

	/**
	 * This method returns true if day of the year of the given date = given coded day (first of the year=1,...)
	 * 
	 * @param dateTimeRef Date to be checked
	 * @param dayOfYear coded day to be checked (first of the year=1,...)
	 * @return True if day of the year of the given date = given coded day (first of the year=1,...)
	 */
	private boolean isDayOfYear(DateTime dateTimeRef, int dayOfYear) {
		return dateTimeRef.getDayOfYear() == dayOfYear;
	}

	/**
	 * This method returns true if month of the year of the given date = given coded month (January=1,...)
	 * 
	 * @param dateTimeRef Date to be checked
	 * @param monthOfYear coded month to be checked (January=1,...)
	 * @return True if month of the year of the given date = given coded month (January=1,...)
	 */
	private boolean isMonthOfYear(DateTime dateTimeRef, int monthOfYear) {
		return dateTimeRef.getMonthOfYear() == monthOfYear;
	}

	/**
	 * Static method to get velocity context
	 * 
	 * @return Velocity Context tool map
	 */
	public static Map<String, Object> getVelocityContextToolsMap() {
		// The live shared map is returned.
		return velocityContextToolsMap;
	}
}

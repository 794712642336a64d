/*
 * Fixes the expected behaviour of the library's date helpers, which work on java.sql Date and
 * Timestamp values. The current-time checks can only bracket the clock. Every other check uses
 * fixed calendar dates and is chosen to hit an edge: leap days, month-end clamping, crossing
 * midnight and the new year, partial periods and weekends. Results whose runtime type may vary are
 * compared as epoch milliseconds.
 */
package ru.welvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * Expected values are built in the default time zone, as the library reads them.
 */
class PbDateUtilsTest {

	/**
	 * Parses an ISO year-month-day string into a Date at local midnight.
	 */
	private static Date d(String date) {
		return Date.valueOf(date);
	}

	/**
	 * Parses "yyyy-mm-dd hh:mm:ss[.fraction]" in local time, keeping up to nanosecond precision.
	 */
	private static Timestamp ts(String dateTime) {
		return Timestamp.valueOf(dateTime);
	}

	@Test
	void currentDateTimeAndFormatting() {
		long before = System.currentTimeMillis();
		Timestamp now = PbDateUtils.obtainCurrentTime();
		// Two clock readings bracket the call, because the exact instant it returns cannot be
		// predicted.
		assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
		assertEquals(Date.valueOf(LocalDate.now()), PbDateUtils.obtainCurrentDate());
		// The half second is dropped: the expected text is day.month.year hours:minutes:seconds
		// with no fraction.
		assertEquals("05.03.2024 07:08:09", PbDateUtils.formatDateTime(ts("2024-03-05 07:08:09.5")));
	}

	@Test
	void dateArithmetic() {
		// 2024 is a leap year, so two days after 28 February pass 29 February and land on 1 March.
		assertEquals(d("2024-03-01"), PbDateUtils.addDay(d("2024-02-28"), 2));
		// Adding one month to 31 January clamps to the last day of February, which is the 29th in
		// 2024.
		assertEquals(d("2024-02-29"), PbDateUtils.addMonth(d("2024-01-31"), 1));
		// 999 ms + 1501 ms = 2500 ms past 23:59:59, which crosses midnight and the year into
		// 00:00:01.5.
		assertEquals(ts("2024-01-01 00:00:01.5"), PbDateUtils.addMilliseconds(ts("2023-12-31 23:59:59.999"), 1501L));
	}

	@Test
	void differences() {
		// The result is the first date minus the second in days: February 2024 has 29 days, and
		// swapping the arguments flips the sign.
		assertEquals(29L, PbDateUtils.diffDates(d("2024-03-01"), d("2024-02-01")));
		assertEquals(-29L, PbDateUtils.diffDates(d("2024-02-01"), d("2024-03-01")));
		// Only completed years count: 1 March 2020 to 28 February 2023 falls one day short of
		// three years, so the answer is 2.
		assertEquals(2, PbDateUtils.diffDatesFullYears(d("2020-03-01"), d("2023-02-28")));
		// 15 January to 14 March completes one month at 15 February but not a second one, since 15
		// March is not reached.
		assertEquals(1, PbDateUtils.obtainFullMonthBetween(d("2024-01-15"), d("2024-03-14")));
		// 1 January to 20 January is 19 days, which makes two whole weeks.
		assertEquals(2, PbDateUtils.obtainFullWeekBetween(d("2024-01-01"), d("2024-01-20")));
	}

	@Test
	void weekendsAndWorkingDays() {
		// 8 June 2024 is a Saturday and 10 June 2024 is a Monday.
		assertTrue(PbDateUtils.isWeekend(d("2024-06-08")));
		assertFalse(PbDateUtils.isWeekend(d("2024-06-10")));
		// From Sunday 9 June, a positive sign moves forward to Monday, a negative sign moves back
		// to Friday, and zero returns the date unchanged.
		assertEquals(d("2024-06-10"), PbDateUtils.shiftDate(d("2024-06-09"), 1));
		assertEquals(d("2024-06-07"), PbDateUtils.shiftDate(d("2024-06-09"), -1));
		assertEquals(d("2024-06-09"), PbDateUtils.shiftDate(d("2024-06-09"), 0));
		// The number is not a count of working days: Tuesday with 1 stays Tuesday, and Sunday with
		// 2 or Saturday with -2 reach only the nearest working day.
		assertEquals(d("2024-06-11"), PbDateUtils.shiftDate(d("2024-06-11"), 1));
		assertEquals(d("2024-06-10"), PbDateUtils.shiftDate(d("2024-06-09"), 2));
		assertEquals(d("2024-06-07"), PbDateUtils.shiftDate(d("2024-06-08"), -2));
	}

	@Test
	void partsOfDate() {
		Date date = d("2024-05-17");
		assertEquals(Arrays.asList(17, 5, 2024, 2), Arrays.asList(PbDateUtils.obtainDayOfMonth(date),
				PbDateUtils.obtainMonth(date), PbDateUtils.obtainYear(date), PbDateUtils.obtainQuarter(date)));
	}

	@Test
	void boundsOfPeriods() {
		assertEquals(d("2024-01-01"), PbDateUtils.boy(2024));
		assertEquals(d("2024-12-31"), PbDateUtils.foy(2024));
		assertEquals(d("2024-04-01"), PbDateUtils.boq(d("2024-05-17")));
		assertEquals(d("2024-05-01"), PbDateUtils.bom(d("2024-05-17")));
		// In a leap year the last day of February is the 29th.
		assertEquals(d("2024-02-29"), PbDateUtils.fom(d("2024-02-10")));
		// The expected value is 23:59:59.999, one millisecond before the next midnight.
		assertEquals(ts("2017-06-20 23:59:59.999"), PbDateUtils.obtainLastMillisecondOfDay(d("2017-06-20")));
		// Compared as epoch milliseconds so the check holds whatever Date subtype comes back,
		// because Timestamp.equals returns false for a plain Date.
		assertEquals(ts("2024-05-17 00:00:00").getTime(), PbDateUtils.setMinTime(d("2024-05-17")).getTime());
		assertEquals(ts("2024-05-17 23:59:59.999").getTime(), PbDateUtils.setMaxTime(d("2024-05-17")).getTime());
		assertEquals(ts("2024-05-17 00:00:00").getTime(), PbDateUtils.setMinTime(ts("2024-05-17 13:14:15")).getTime());
		assertEquals(ts("2024-05-17 23:59:59.999").getTime(), PbDateUtils.setMaxTime(ts("2024-05-17 13:14:15")).getTime());
	}

	@Test
	void leapYearsAndLengths() {
		// 2000 is divisible by 400 and so is a leap year; 1900 is divisible by 100 but not by 400
		// and so is not.
		assertTrue(PbDateUtils.isLeapYear(2000));
		assertFalse(PbDateUtils.isLeapYear(1900));
		// Between June 2023 and June 2025 the expected borders are 1 January 2024 and 1 January
		// 2025. A range lying inside 2024 has none.
		assertEquals(new TreeSet<>(Arrays.asList(d("2024-01-01"), d("2025-01-01"))),
				PbDateUtils.obtainLeapYearBordersBetween(d("2023-06-01"), d("2025-06-01")));
		assertTrue(PbDateUtils.obtainLeapYearBordersBetween(d("2024-01-01"), d("2024-12-31")).isEmpty());
		assertEquals(366, PbDateUtils.obtainYearDays(d("2024-05-17")));
		assertEquals(28, PbDateUtils.obtainMonthDays(d("2023-02-10")));
	}

	@Test
	void dateAndTimestampConversions() {
		Timestamp time = ts("2024-05-17 13:14:15.123456789");
		// Converting a Timestamp to a Date must keep the same millisecond instant.
		assertEquals(time.getTime(), PbDateUtils.timestampToDate(time).getTime());
		assertEquals(d("2024-05-17").getTime(), PbDateUtils.dateToTimestamp(d("2024-05-17")).getTime());
		assertNull(PbDateUtils.dateToTimestamp(null));
		assertNull(PbDateUtils.timestampToDate(null));
		// Truncation keeps six fractional digits, so .123456789 becomes .123456.
		assertEquals(ts("2024-05-17 13:14:15.123456"), PbDateUtils.truncateToMicros(time));
	}

	@Test
	void xmlRoundTripWithoutZone() {
		Date date = d("2024-05-17");
		Timestamp time = ts("2024-05-17 13:14:15.123");
		XMLGregorianCalendar xml = PbDateUtils.obtainXmlGregorianCalendar(time);

		// With no time zone set, the hour stays the local 13 and the value converts back to an
		// equal Timestamp.
		assertEquals(DatatypeConstants.FIELD_UNDEFINED, xml.getTimezone());
		assertEquals(13, xml.getHour());
		assertEquals(time, PbDateUtils.obtainTimestampFromXml(xml));
		assertEquals(date, PbDateUtils.obtainDateFromXml(PbDateUtils.obtainXmlGregorianCalendar(date)));
		// The cast selects the Date overload, because a bare null would match more than one
		// overload.
		assertNull(PbDateUtils.obtainXmlGregorianCalendar((Date) null));
		assertNull(PbDateUtils.obtainDateFromXml(null));
	}
}

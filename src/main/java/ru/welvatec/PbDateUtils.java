package ru.welvatec;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.Period;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.welvatec.exception.PbDateException;

public class PbDateUtils {

	private PbDateUtils() { }

	private static final DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER =
			DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	public static Date obtainCurrentDate() {
		return Date.valueOf(LocalDate.now());
	}

	public static String formatDateTime(Timestamp dateTime) {
		return dateTime.toLocalDateTime().format(DEFAULT_DATE_TIME_FORMATTER);
	}

	public static Timestamp obtainCurrentTime() {
		return Timestamp.valueOf(LocalDateTime.now());
	}

	/**
	 * A null amount fails on unboxing. The sum is read back in the default time zone.
	 */
	public static Timestamp addMilliseconds(Timestamp time, Long amount) {
		return Timestamp.valueOf(time.toLocalDateTime().plus(amount, ChronoUnit.MILLIS));
	}

	/**
	 * Возвращает время самой последней миллисекунды текущего дня. Например дата 2017-06-20 00:00:00, вернет 2017-06-20
	 * 23:59:59.999000
	 *
	 * @param dat Дата
	 * @return Время самой последней миллисекунды текущего дня
	 */
	public static Timestamp obtainLastMillisecondOfDay(Date dat) {
		// Midnight of the next day minus one millisecond. For 2017-06-20 this gives 2017-06-20
		// 23:59:59.999, in the default time zone.
		return Timestamp.valueOf(dat.toLocalDate().plusDays(1).atStartOfDay().minus(1, ChronoUnit.MILLIS));
	}

	/**
	 * Увеличивает на amount месяцев дату `dat`
	 *
	 * @param dat    - дата для увеличения
	 * @param amount - на сколько месяцев увеличить дату
	 * @return - полученная дата
	 */
	public static Date addMonth(Date dat, int amount) {
		return Date.valueOf(dat.toLocalDate().plusMonths(amount));
	}

	/**
	 * Функция увеличивает на amount день `dat`
	 *
	 * @param dat    - дата для увеличения
	 * @param amount - сколько добавить дней
	 * @return увеличенная дата
	 */
	public static Date addDay(Date dat, int amount) {
		return Date.valueOf(dat.toLocalDate().plusDays(amount));
	}

	/**
	 * Рассчитывает разницу двух дат (end - start) в днях
	 *
	 * @param end   конечное время
	 * @param start начальное время
	 * @return Количество дней
	 */
	public static Long diffDates(Date end, Date start) {
		// Counts whole days. The result is negative when end is before start.
		return ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate());
	}

	/**
	 * Вычисляет разницу двух дат (end - start) в полных годах
	 *
	 * @param start Начальная дата
	 * @param end   Конечная дата
	 * @return Кол-во полных лет
	 */
	public static int diffDatesFullYears(Date start, Date end) {
		// Counts only full years. For example, 2020-03-01 to 2023-02-28 gives 2.
		return Period.between(start.toLocalDate(), end.toLocalDate()).getYears();
	}

	/**
	 * Only Saturday and Sunday count as days off here. Holidays are not taken into account.
	 */
	public static Boolean isWeekend(Date dat) {
		DayOfWeek dayOfWeek = dat.toLocalDate().getDayOfWeek();
		return dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY;
	}

	/**
	 * Функция возвращает входную дату, если она рабочая. Если дата попадает на выходные, то она сдвигается вперед
	 * (если direction положительный) или назад (если direction отрицательный) до ближайшей рабочей даты
	 *
	 * @param dat Дата, от которой рассчитываем
	 * @param direction Направление сдвига. Если 0 - сразу вернется входной date, если <0 - самый ближайший рабочий
	 *                  день до date, если положительный - самый ближайший рабочий день после date
	 * @return Рассчитанная дата
	 */
	public static Date shiftDate(Date dat, int direction) {
		// Zero would never move off a weekend, so it returns the input unchanged.
		if (direction == 0) {
			return dat;
		}
		Date wrkDat = dat;
		while (isWeekend(wrkDat)) {
			// Each step moves one day in the direction's sign. With -1, Sunday goes to Friday.
			wrkDat = PbDateUtils.addDay(wrkDat, Integer.signum(direction));
		}
		return wrkDat;
	}

	/**
	 * Возвращает день месяца года в диапазоне 1-31
	 *
	 * @param dat Дата
	 * @return день месяца года
	 */
	public static int obtainDayOfMonth(Date dat) {
		return dat.toLocalDate().getDayOfMonth();
	}

	/**
	 * Возвращает месяц года в диапазоне 1-12
	 *
	 * @param dat Дата
	 * @return месяц года
	 */
	public static int obtainMonth(Date dat) {
		return dat.toLocalDate().getMonthValue();
	}

	public static int obtainYear(Date dat) {
		return dat.toLocalDate().getYear();
	}

	/**
	 * Возвращает квартал конкретной даты (начиная с 1)
	 *
	 * @param dat Дата
	 * @return Квартал
	 */
	public static int obtainQuarter(Date dat) {
		// Example: May is month 5, so (5 - 1) / 3 + 1 = 2.
		return (obtainMonth(dat) - 1) / 3 + 1;
	}

	/**
	 * Возвращает начало года
	 *
	 * @param year Интересующий год
	 * @return Первый день года
	 */
	public static Date boy(int year) {
		return Date.valueOf(LocalDate.of(year, 1, 1));
	}

	/**
	 * Возвращает конец года
	 *
	 * @param year Интересующий год
	 * @return Последний день года
	 */
	public static Date foy(int year) {
		// This is the day before 1 January of the next year. For 2024 it gives 2024-12-31.
		return Date.valueOf(LocalDate.of(year + 1, 1, 1).minusDays(1));
	}

	/**
	 * Возвращает первую дату квартала от входной даты
	 *
	 * @param date Интересующая дата
	 * @return Дата начала квартала
	 */
	public static Date boq(Date date) {
		LocalDate localDate = date.toLocalDate();
		Month firstMonthOfQuarter = localDate.getMonth().firstMonthOfQuarter();
		return Date.valueOf(LocalDate.of(localDate.getYear(), firstMonthOfQuarter, 1));
	}

	/**
	 * Возвращает первую дату месяца, к которому относится date
	 *
	 * @param date Интересующая дата
	 * @return Дата начала месяца
	 */
	public static Date bom(Date date) {
		return Date.valueOf(date.toLocalDate().withDayOfMonth(1));
	}

	/**
	 * Возвращает последнюю дату месяца, к которому относится `date`
	 *
	 * @param date - интересующая дата
	 * @return - последняя (полная) дата месяца
	 */
	public static Date fom(Date date) {
		// The first day of the next month minus one day. Month clamping does not matter here:
		// 2024-01-31 plus one month is 2024-02-29, then 2024-02-01, then 2024-01-31.
		return addDay(bom(addMonth(date, 1)), -1);
	}

	/**
	 * Проверяет, является ли интересующий год високосным
	 *
	 * @param year Интересующий год
	 * @return true - год високосный, иначе false
	 */
	public static boolean isLeapYear(int year) {
		return Year.isLeap(year);
	}

	/**
	 * Возвращает упорядоченный набор первых дней годов между годами `datFrom` и `datTo`, в которые меняется
	 * високосность года по сравнению с предыдущим
	 *
	 * @param datFrom - начало отрезка
	 * @param datTo   - конец отрезка
	 * @return - упорядоченный список граничных дат
	 */
	public static NavigableSet<Date> obtainLeapYearBordersBetween(Date datFrom, Date datTo) {
		NavigableSet<Date> ret = new TreeSet<>();
		int yearFrom = datFrom.toLocalDate().getYear();
		int yearTo = datTo.toLocalDate().getYear();
		// Year yearTo is only compared, never used as the starting year. The set is empty when
		// both dates are in the same year or datFrom is later. For 2023 to 2025 it holds
		// 2024-01-01 and 2025-01-01.
		for (int year = yearFrom; year < yearTo; year++) {
			if (isLeapYear(year) != isLeapYear(year + 1)) {
				ret.add(boy(year + 1));
			}
		}
		return ret;
	}

	/**
	 * Возвращает кол-во дней в году
	 *
	 * @param dat Дата, чей год нас интересует
	 * @return Кол-во дней в данном году
	 */
	public static int obtainYearDays(Date dat) {
		return isLeapYear(obtainYear(dat)) ? 366 : 365;
	}

	/**
	 * Устанавливает время в текущих сутках на минимум
	 *
	 * @param dat Интересующая дата
	 * @return Дата с нулевым временем
	 */
	public static Date setMinTime(Date dat) {
		// The result holds the milliseconds of local midnight in the default time zone, not a UTC
		// day boundary.
		return new Date(Timestamp.valueOf(LocalDateTime.of(dat.toLocalDate(), LocalTime.MIN)).getTime());
	}

	/**
	 * Устанавливает время в текущих сутках на максимум
	 *
	 * @param dat Интересующая дата
	 * @return Дата с максимальным временем
	 */
	public static Date setMaxTime(Date dat) {
		// LocalTime.MAX has nanoseconds 999999999. getTime keeps only millisecond precision, so
		// the time becomes 23:59:59.999.
		return new Date(Timestamp.valueOf(LocalDateTime.of(dat.toLocalDate(), LocalTime.MAX)).getTime());
	}

	public static Date setMinTime(Timestamp dateTime) {
		return new Date(Timestamp.valueOf(dateTime.toLocalDateTime().with(LocalTime.MIN)).getTime());
	}

	public static Date setMaxTime(Timestamp dateTime) {
		return new Date(Timestamp.valueOf(dateTime.toLocalDateTime().with(LocalTime.MAX)).getTime());
	}

	/**
	 * Возвращает количество дней в месяце, к которому относится дата
	 *
	 * @param dat Дата, чей месяц нас интересует
	 * @return Кол-во дней в данном месяце
	 */
	public static int obtainMonthDays(Date dat) {
		LocalDate localDate = dat.toLocalDate();
		return localDate.getMonth().length(Year.isLeap(localDate.getYear()));
	}

	/**
	 * Расчитывает кол-во полных месяцев между двумя датами
	 *
	 * @param startDate Начальная дата
	 * @param endDate   Конечная дата
	 * @return Кол-во полных месяцев
	 */
	public static int obtainFullMonthBetween(Date startDate, Date endDate) {
		// Counts only complete months, cast from long. 2024-01-31 to 2024-02-29 gives 0.
		return (int) ChronoUnit.MONTHS.between(startDate.toLocalDate(), endDate.toLocalDate());
	}

	public static int obtainFullWeekBetween(Date startDate, Date endDate) {
		return (int) ChronoUnit.WEEKS.between(startDate.toLocalDate(), endDate.toLocalDate());
	}

	public static Date timestampToDate(Timestamp timestamp) {
		return timestamp != null ? new Date(timestamp.getTime()) : null;
	}

	public static Timestamp dateToTimestamp(Date dat) {
		return dat != null ? new Timestamp(dat.getTime()) : null;
	}

	/**
	 * Обрезает параметр до микросекунд
	 */
	public static Timestamp truncateToMicros(Timestamp dateTime) {
		// Digits below the microsecond are dropped. A null input gives null.
		return dateTime != null ? Timestamp.valueOf(dateTime.toLocalDateTime().truncatedTo(ChronoUnit.MICROS)) : null;
	}

	/* XML OBJ */
	public static XMLGregorianCalendar obtainXmlGregorianCalendar(Date date) {
		if (date == null) {
			return null;
		}
		try {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(date);
			XMLGregorianCalendar ret = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			// The zone is left undefined, so the value goes into XML as local fields without an
			// offset. Any time-of-day carried in the date is kept.
			ret.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
			return ret;
		}
		catch (DatatypeConfigurationException e) {
			throw new PbDateException("Ошибка преобразования даты '" + date + "' в  объект для xml-обмена.", e);
		}
	}

	public static XMLGregorianCalendar obtainXmlGregorianCalendar(Timestamp time) {
		if (time == null) {
			return null;
		}
		try {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(time);
			XMLGregorianCalendar ret = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			ret.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
			return ret;
		}
		catch (DatatypeConfigurationException e) {
			throw new PbDateException("Ошибка преобразования даты '" + time + "' в  объект для xml-обмена.", e);
		}
	}

	public static Date obtainDateFromXml(XMLGregorianCalendar date) {
		if (date == null) {
			return null;
		}
		// A calendar with no zone is read in the default time zone.
		return new Date(date.toGregorianCalendar().getTime().getTime());
	}

	public static Timestamp obtainTimestampFromXml(XMLGregorianCalendar date) {
		if (date == null) {
			return null;
		}
		return new Timestamp(date.toGregorianCalendar().getTime().getTime());
	}
}

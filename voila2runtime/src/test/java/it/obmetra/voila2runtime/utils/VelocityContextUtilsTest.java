/*
 * Tests VelocityContextUtils on string inputs, with dates as yyyy/MM/dd, times as HH:mm:ss and
 * date-times as both joined by a space. Between checks include both bounds, before and after
 * checks are strict, the calendar checks compare one field, and the tools map gives templates
 * math, number and date objects.
 */
package it.obmetra.voila2runtime.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.StringWriter;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.junit.jupiter.api.Test;

class VelocityContextUtilsTest {

	private final VelocityContextUtils utils = VelocityContextUtils.getInstance();

	@Test
	void betweenIncludesTheBounds() {
		assertThat(utils.isDateBetween("2026/01/01", "2026/01/01", "2026/01/31")).isTrue();
		assertThat(utils.isDateBetween("2026/01/31", "2026/01/01", "2026/01/31")).isTrue();
		assertThat(utils.isDateBetween("2026/02/01", "2026/01/01", "2026/01/31")).isFalse();
		assertThat(utils.isTimeBetween("08:00:00", "08:00:00", "18:00:00")).isTrue();
		assertThat(utils.isTimeBetween("18:00:01", "08:00:00", "18:00:00")).isFalse();
		assertThat(utils.isDateTimeBetween("2026/01/01 12:00:00", "2026/01/01 08:00:00", "2026/01/01 12:00:00")).isTrue();
	}

	@Test
	void beforeAndAfterAreStrict() {
		assertThat(utils.isDateBefore("2026/01/01", "2026/01/02")).isTrue();
		assertThat(utils.isDateBefore("2026/01/02", "2026/01/02")).isFalse();
		assertThat(utils.isDateAfter("2026/01/03", "2026/01/02")).isTrue();
		assertThat(utils.isDateAfter("2026/01/02", "2026/01/02")).isFalse();
		assertThat(utils.isTimeBefore("07:59:59", "08:00:00")).isTrue();
		assertThat(utils.isDateTimeAfter("2026/01/02 00:00:00", "2026/01/01 23:59:59")).isTrue();
	}

	@Test
	void dayAndMonthRules() {
		// 2026/12/10 is a Thursday
		assertThat(utils.isDayOfWeek("2026/12/10", 4)).isTrue();
		// Thursday being 4 and not 1 shows weekdays count from Monday as 1.
		assertThat(utils.isDayOfWeek("2026/12/10", 1)).isFalse();
		assertThat(utils.isDayOfMonth("2026/12/10", 10)).isTrue();
		// January has 31 days, so February 1 is day 32 when counting from 1.
		assertThat(utils.isDayOfYear("2026/02/01", 32)).isTrue();
		assertThat(utils.isMonthOfYear("2026/12/10", 12)).isTrue();
		assertThat(utils.isMonthOfYear("2026/12/10", 11)).isFalse();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	void includedInListUsesCompareToAndTheDefaults() {
		List list = List.of(1, 2, 3);
		assertThat(utils.isIncludedInList((Comparable) 2, list, false, false)).isTrue();
		assertThat(utils.isIncludedInList((Comparable) 5, list, false, false)).isFalse();
		// An empty list gives true when the third argument is true, and a null value gives true
		// when the fourth is.
		assertThat(utils.isIncludedInList((Comparable) 5, List.of(), true, false)).isTrue();
		assertThat(utils.isIncludedInList(null, list, false, true)).isTrue();
	}

	@Test
	void templatesGetTheMathNumberAndDateTools() {
		StringWriter out = new StringWriter();
		new VelocityEngine().evaluate(new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap()), out, "",
				"$math.add(2, 3) $number.format('integer', 34.7) $date.format('yyyy', $date.toDate('yyyy/MM/dd', '2026/12/10'))");
		// 34.7 in integer format rounds to 35, and the parsed date prints back only its year.
		assertThat(out.toString()).isEqualTo("5 35 2026");
	}
}

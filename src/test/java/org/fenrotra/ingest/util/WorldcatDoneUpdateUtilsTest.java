/*
 * Checks the helpers that read and rewrite the Admin block of a CDFRec record. They decide whether
 * a record counts as dark-done once a day threshold has passed for an institution symbol. They
 * stamp the done marker and the replaced date and time, report malformed input as badRecord text,
 * and give the same result when called from four threads. Record text comes from the admin helper,
 * so each case varies only the ingestOptional value and the symbol.
 */
package org.fenrotra.ingest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.fenrotra.ingest.Services;
import org.junit.Test;

public class WorldcatDoneUpdateUtilsTest {

	/**
	 * Builds a minimal record whose Admin block holds only ingestOptional and ingestInstSymbol,
	 * followed by a placeholder Bib element.
	 */
	static String admin(String optional, String symbol) {
		return "<CDFRec><Admin><ingestOptional>" + optional + "</ingestOptional><ingestInstSymbol>" + symbol
				+ "</ingestInstSymbol></Admin><Bib>b</Bib></CDFRec>";
	}

	@Test
	public void darkOnlyWhenBibDoneLongEnoughAgoForTheSymbol() {
		// Today's date in yyyyMMdd gives one case a done marker too recent for the threshold of
		// 24.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Passes with the symbol abc against ABC and with the marker after another token, so the
		// symbol compare ignores case and the marker is found inside the value.
		assertTrue(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(admin("x zzzoptionaldone20000101", "ABC"), 24, "abc"));
		// A null symbol still gives true, so no symbol match is needed then.
		assertTrue(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(admin("zzzoptionaldone20000101", "ABC"), 24, null));
		assertFalse(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(admin("zzzoptionaldone" + today, "ABC"), 24, "ABC"));
		assertFalse(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(admin("zzzoptionaldone20000101", "ABC"), 24, "XYZ"));
		// The lbd form of the marker does not count here, and neither does a marker of none.
		assertFalse(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(admin("zzzlbdoptionaldone20000101", "ABC"), 24, "ABC"));
		assertFalse(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(admin("zzzoptionalnone", "ABC"), 24, "ABC"));
		// Blank text and a record with no Admin block both give false rather than an exception.
		assertFalse(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(" ", 24, "ABC"));
		assertFalse(WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed("<CDFRec><Bib>b</Bib></CDFRec>", 24, "ABC"));
	}

	@Test
	public void adminIsMarkedDoneWithTheReplacedDateAndTime() throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat time = new SimpleDateFormat("HHmmss.S");
		// The expected date and time are formatted in EST5EDT, while the input string is parsed in
		// the JVM default zone.
		date.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
		time.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
		Date when = new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse("20261217 10:00:07");
		// The input has a stale ReplacedDate and ReplacedTime and an ingestOptional of none
		// followed by another word. The expected output keeps the element order and that word, and
		// turns none into done plus the date part of the timestamp, 20261217.
		String replaced = WorldcatDoneUpdateUtils.updateAdminToDone("<CDFRec><Admin><ReplacedDate>20200101</ReplacedDate>"
				+ "<ingestOptional>zzzoptionalnone keep</ingestOptional><ReplacedTime>101010.1</ReplacedTime></Admin></CDFRec>", false,
				"20261217 10:00:07");
		assertEquals("<CDFRec><Admin><ReplacedDate>" + date.format(when) + "</ReplacedDate><ingestOptional>zzzoptionaldone20261217 keep"
				+ "</ingestOptional><ReplacedTime>" + time.format(when) + "</ReplacedTime></Admin></CDFRec>", replaced);

		String lbd = WorldcatDoneUpdateUtils.updateAdminToDone(admin("zzzlbdoptionalnone", "ABC"), true, "20261217 10:00:07");
		assertTrue(lbd, lbd.contains("<ingestOptional>zzzlbdoptionaldone20261217</ingestOptional>"));
		// A record that already carries the lbd done marker gives null when the lbd flag is true.
		assertNull(WorldcatDoneUpdateUtils.updateAdminToDone(admin("zzzlbdoptionaldone20250101", "ABC"), true, "20261217 10:00:07"));
		// Text after the closing CDFRec tag is reported as a badRecord message quoting the
		// leftover text.
		assertEquals("badRecord Invalid Xml Doc with out <CDFRec> tag :junk", WorldcatDoneUpdateUtils.updateAdminToDone(
				admin("zzzoptionaldone20250101", "ABC") + "junk", false, "x"));

		String input = WorldcatDoneUpdateUtils.removeCDFInvalidCharacter("<Bib>\r\nb</Bib></CDFRec>\r\njunk");
		// The CR LF pairs are gone from the quoted text, and the two faults come back as one
		// tab-separated string: the missing Admin block first, then the trailing junk.
		assertEquals("badRecord Invalid Xml Doc without <Admin> tag :<CDFRec><Bib>b</Bib></CDFRec>"
				+ "\tbadRecord Invalid Xml Doc with out <CDFRec> tag :junk", WorldcatDoneUpdateUtils.updateAdminToDone(input, false, "x"));
	}

	@Test
	public void executorThreadsMarkDoneAtTheirOwnTimes() throws Exception {
		List<Callable<String>> done = new ArrayList<Callable<String>>();
		List<String> expected = new ArrayList<String>();
		// Makes 3600 distinct timestamps: the day cycles from 1 to 28, the hour is second/150 and
		// the minute is second/60; for example, second 3599 gives day 16, 23:59:59.
		for (int second = 0; second < 3600; second++) {
			String date = String.format("202612%02d %02d:%02d:%02d", second % 28 + 1, second / 150, second / 60, second % 60);
			done.add(() -> WorldcatDoneUpdateUtils.updateAdminToDone(admin("zzzoptionalnone", "ABC"), false, date));
			// The expected list is computed one call at a time on the test thread, so the check
			// holds only if each concurrent call depends on nothing but its own timestamp.
			expected.add(WorldcatDoneUpdateUtils.updateAdminToDone(admin("zzzoptionalnone", "ABC"), false, date));
		}
		// List equality needs the results in the order the callables were given.
		assertEquals(expected, Services.onFourThreads(done));
	}
}

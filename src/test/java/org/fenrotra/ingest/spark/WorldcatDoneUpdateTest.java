/*
 * Feeds WorldcatDoneUpdate four CDFRec lines with an input path, an output path and a transaction
 * time. Records marked zzzoptionalnone become update requests whose marker reads done plus the
 * date part of that time; the rest of each ingestOptional value is kept. A line with no Admin tag,
 * and text left over after </CDFRec>, go to _failedRecords. The record already marked done appears
 * in neither list. The job report counts 2 successes and 2 failures.
 */
package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.fenrotra.ingest.Services;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldcatDoneUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void noneRecordsBecomeDoneUpdatesAndBadOnesFail() throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), Arrays.asList(
				"<CDFRec><Admin><ingestOptional>zzzoptionalnone keep</ingestOptional></Admin><Bib>one</Bib></CDFRec>",
				"<CDFRec><Bib>noadmin</Bib></CDFRec>",
				"<CDFRec><Admin><ingestOptional>zzzoptionalnone</ingestOptional></Admin><Bib>two</Bib></CDFRec>junk",
				"<CDFRec><Admin><ingestOptional>zzzoptionaldone20250101</ingestOptional></Admin><Bib>done</Bib></CDFRec>"));
		File out = new File(tmp.getRoot(), "out");

		// The third argument appears verbatim as TransactionId. Its first eight characters become
		// the new done date.
		WorldcatDoneUpdate.main(new String[] { in.getPath(), out.getPath(), "20261217 10:00:00" });

		List<String> updates = Services.partLines(out);
		assertEquals(2, updates.size());
		for (String update : updates) {
			assertTrue(update, update.startsWith("<ns2:updateRequest") && update.contains("</ReplacedDate><ReplacedTime>")
					&& update.contains("<TransactionId>20261217 10:00:00</TransactionId>"));
		}
		String all = String.join("\n", updates);
		assertTrue(all, all.contains("<ingestOptional>zzzoptionaldone20261217 keep</ingestOptional></Admin><Bib>one</Bib>"));
		assertTrue(all, all.contains("<ingestOptional>zzzoptionaldone20261217</ingestOptional></Admin><Bib>two</Bib>"));
		List<String> failed = Services.partLines(new File(out, "_failedRecords"));
		failed.sort(null);
		// Each failure message begins with a space before its reason.
		assertEquals(Arrays.asList(" Invalid Xml Doc with out <CDFRec> tag :junk",
				" Invalid Xml Doc without <Admin> tag :<CDFRec><Bib>noadmin</Bib></CDFRec>"), failed);
		assertEquals(Arrays.asList("Job Count Totals", "================", "SuccessRecordCount:  2", "FailedRecordCount:  2"),
				Files.readAllLines(new File(out, "countOutput/job-report.txt").toPath()));
	}
}

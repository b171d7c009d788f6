/*
 * Seeds feedback rows for a light, a dark and an informatica record of one file, lists that file
 * as done, and runs BatchReportProcessor with an output root and a time in seconds. It then checks
 * every report it writes: the three xref reports, the dark OCN and LBD lists, batch stats, counts,
 * the own-record MARC file and billing. It also checks the unresolved row added to the dark
 * record. The output names are built from parts of the file name. Finally it runs the job with a
 * list holding only a blank line, which must succeed and write nothing, and with a list file that
 * does not exist, which must fail.
 */
package org.fenrotra.ingest.spark.batchreport;

import static org.fenrotra.ingest.BibInput.activity;
import static org.fenrotra.ingest.BibInput.MARC_RECORD;
import static org.fenrotra.ingest.BibInput.message;
import static org.fenrotra.ingest.BibInput.putFeedbackRows;
import static org.fenrotra.ingest.BibInput.stats;
import static org.fenrotra.ingest.Services.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.marc4j.MarcStreamReader;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;

public class BatchReportProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> read(String path) throws Exception {
		// Reads a whole report file, one entry per line.
		return Files.readAllLines(new File(path).toPath());
	}

	@Test
	public void doneFilesGetTheirBibReports() throws Exception {
		long now = System.currentTimeMillis(), start = now - 3600 * 1000;
		String inst = "HBB" + now, file = "hbb" + now + "-" + inst + ".p1.f2.f3.f4.f5.f6";
		// Only the light record gets MARC_RECORD. The dark one gets an LBD and the exception text
		// "bad 245". The last activity flag is set only for the informatica record.
		String light = inst + "_1::bib::0", dark = inst + "_2::bib::0", informatica = inst + "_3::bib::0";
		String ocn = now + "1", darkOcn = now + "2", infOcn = now + "3";
		putFeedbackRows(message(light, file, "SUCCESS", "light", ocn, null), activity(stats(inst, 1, ocn, "", "lsn1", 1, null), MARC_RECORD, false), start);
		putFeedbackRows(message(dark, file, "SUCCESS", "dark", darkOcn, "lbd" + now), activity(stats(inst, 0, "", darkOcn, "lsn2", 0, "bad 245"), null, false), start);
		putFeedbackRows(message(informatica, file, "SUCCESS", "light", infOcn, null), activity(stats(inst, 1, infOcn, "", "lsn3", 0, null), null, true), start);
		File done = tmp.newFile();
		// The leading blank line in the done list must be skipped.
		Files.write(done.toPath(), Arrays.asList("", file));
		String out = tmp.getRoot() + "/out", secs = Long.toString(now / 1000);

		BatchReportProcessor.main(new String[] { done.getPath(), out, secs });

		// For file hbb<now>-<inst>.p1.f2.f3.f4.f5.f6, the reports use
		// hbb<now>-<inst>.1234-p1.f2.f3.f4.f5.f6. The xref suffix keeps only 1234-p1, f4 and f5.
		String name = "hbb" + now + "-" + inst + ".1234-p1.f2.f3.f4.f5.f6", xref = ".datasync.1234-p1.f4.f5.";
		// Each category has its own xref report: xrefrpt for light, unresxrefrpt for dark and
		// combxrefrpt for informatica. Each line is the LSN, a tab, and the OCN.
		assertEquals(Arrays.asList("lsn1\t" + ocn), read(out + "/lightXref/metacoll." + inst + xref + "xrefrpt.txt"));
		assertEquals(Arrays.asList("lsn2\t" + darkOcn), read(out + "/darkXref/metacoll." + inst + xref + "unresxrefrpt.txt"));
		assertEquals(Arrays.asList("lsn3\t" + infOcn), read(out + "/informaticaXref/metacoll." + inst + xref + "combxrefrpt.txt"));
		assertEquals(Arrays.asList(darkOcn), read(out + "/darkOcns/darkOcnlist-" + name + ".txt"));
		assertEquals(Arrays.asList("lbd" + now), read(out + "/darkLbds/darkLbdlist-" + name + ".txt"));
		// the dark record with exceptions is written without its counts, then the total
		List<String> batchStats = read(out + "/batchStats/part-" + name + ".txt");
		assertTrue(batchStats.get(0), batchStats.get(0).contains("<totalRecords>0</totalRecords>"));
		assertTrue(batchStats.get(1), batchStats.get(1).contains("<totalRecords>3</totalRecords>"));
		assertTrue(read(out + "/countOutput/count-" + name + ".txt").containsAll(Arrays.asList("Dark Ocns    : 1", "Own Record   : 1")));
		assertTrue(read(out + "/countOutput/job-report.txt").containsAll(Arrays.asList("ScanRecordsFound:  3", "FilesFound:  1", "DarkRecords:  1")));

		try (FileInputStream in = new FileInputStream(out + "/ownRecord/metacoll." + inst + xref + "MyLibraryRecords.1.mrc")) {
			Record record = new MarcStreamReader(in).next();
			// The second data field of the light record's MARC output must be an 035 with the
			// (OCoLC)-prefixed OCN.
			DataField field035 = (DataField) record.getDataFields().get(1);
			assertEquals("035", field035.getTag());
			assertEquals("(OCoLC)" + ocn, field035.getSubfield('a').getData());
		}
		String billing = read(out + "/billing/BibBillingStats-" + name + ".xml").get(0);
		// Billing counts the one own record under product BIB5568. The ProductionDateTime year is
		// checked against the current UTC year.
		assertTrue(billing, billing.contains("<ProductionDateTime>" + Year.now(ZoneOffset.UTC) + "-")
				&& billing.contains("BIB5568</ProductCode><Quantity>1</Quantity></OrderInfo><Customer><InstitutionCode>" + inst + "<"));

		// the dark record is marked unresolved
		List<Result> rows = Services.rows("Activities", dark);
		assertEquals(2, rows.size());
		assertEquals("true", value(rows.get(1), ActivitiesColumns.IS_UNRESOLVED));
		// The job's seconds with "000" appended become the dark record's new row time.
		assertEquals(secs + "000", value(rows.get(1), ActivitiesColumns.TIMESTAMP));
		assertEquals(1, Services.rows("Activities", light).size());

		File empty = tmp.newFile();
		Files.write(empty.toPath(), Collections.singletonList(" "));
		assertEquals(0, Services.runJob("BatchReportProcessor", empty.getPath(), out + "2", secs));
		// A list holding only a blank line exits 0 and creates no output directory.
		assertFalse(new File(out + "2").exists());
		// a list that can't be read fails the job
		assertNotEquals(0, Services.runJob("BatchReportProcessor", tmp.getRoot() + "/missing.txt", out + "3", secs));
	}
}

/*
 * Writes a tab-separated input file of keyed batch-stats lines, runs LoadLHRBatchStatsProcessor on
 * it and reads the resulting Activities rows back through Services. Each key has the form
 * seconds_type_id. The type becomes the LHR_TYPE column, and the id becomes a TITLESET:: row key.
 * Two lines that share the same seconds and id must still end up as two rows with distinct
 * timestamps.
 */
package org.fenrotra.ingest.spark;

import static org.fenrotra.ingest.Services.value;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadLHRBatchStatsProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the batch-stats XML body. The spaces around the file name are deliberate: the test
	 * expects the FILENAME column to hold the name without them. BatchLHRReportProcessorTest
	 * reuses this method.
	 */
	public static String stats(int total, String fileName) {
		return "<batchLoadStats><totalRecords>" + total + "</totalRecords><incomingFileName> " + fileName
				+ " </incomingFileName></batchLoadStats>";
	}

	@Test
	public void statsLinesBecomeBatchStatsRowsWithUniqueTimes() throws Exception {
		// Keys carry whole seconds, so each expected millisecond timestamp is these seconds
		// followed by "000".
		long secs = System.currentTimeMillis() / 1000;
		String id = "lhrw" + System.currentTimeMillis();
		String fileName = id + ".mrc";
		File input = tmp.newFile();
		// the same record twice at the same time (LHRS and LHRD), and a second record with an underscore in its id
		Files.write(input.toPath(), Arrays.asList(secs + "_lhrs_" + id + "a\t" + stats(1, fileName),
				secs + "_lhrd_" + id + "a\t" + stats(2, fileName), secs + "_lhrs_" + id + "_b\t" + stats(3, fileName)));

		LoadLHRBatchStatsProcessor.main(new String[] { input.getPath() });

		List<Result> a = Services.rows("Activities", "TITLESET::" + id + "a");
		assertEquals(2, a.size());
		// The two rows that share a second are told apart by milliseconds: for secs 1700000000
		// they get 1700000000000 and 1700000001001 is not used; they get 1700000000001. Which type
		// lands on which time is not fixed, so the types are compared as a set.
		assertEquals(secs + "000", value(a.get(0), ActivitiesColumns.TIMESTAMP));
		assertEquals(secs + "001", value(a.get(1), ActivitiesColumns.TIMESTAMP));
		assertEquals(new HashSet<String>(Arrays.asList("LHRS" + stats(1, fileName), "LHRD" + stats(2, fileName))),
				new HashSet<String>(Arrays.asList(value(a.get(0), ActivitiesColumns.LHR_TYPE) + value(a.get(0), ActivitiesColumns.DOCUMENT),
						value(a.get(1), ActivitiesColumns.LHR_TYPE) + value(a.get(1), ActivitiesColumns.DOCUMENT))));
		// FILE_TIMESTAMP keeps the key's second on both rows, even where TIMESTAMP was moved on by
		// a millisecond.
		for (Result row : a) {
			assertEquals(secs + "000", value(row, ActivitiesColumns.FILE_TIMESTAMP));
			assertEquals(fileName, value(row, ActivitiesColumns.FILENAME));
			assertEquals("lhrbatchstats", value(row, ActivitiesColumns.SOURCE));
			assertEquals("worldcat", value(row, ActivitiesColumns.TYPE));
			assertEquals("lhr", value(row, ActivitiesColumns.DATA_TYPE));
		}
		// The second record's id keeps its own underscore, so only the first two underscores of a
		// key act as separators.
		List<Result> b = Services.rows("Activities", "TITLESET::" + id + "_b");
		assertEquals(1, b.size());
		assertEquals(secs + "000", value(b.get(0), ActivitiesColumns.TIMESTAMP));
		assertEquals(stats(3, fileName), value(b.get(0), ActivitiesColumns.DOCUMENT));
	}
}

/*
 * Seeds Activities with LHR batch-stats rows and lhrfeedback rows for two files, lists only one of
 * them as done, and runs BatchReportProcessor with a time in seconds. Only light or gray feedback
 * of the done file may appear in lhr/esOutput, once per record, as unresolved. Each record of the
 * done file must keep only its latest batch-stats document. Each reported record also gets a new
 * Activities row marked unresolved at the given time.
 */
package org.fenrotra.ingest.spark.batchreport;

import static org.fenrotra.ingest.Services.value;
import static org.fenrotra.ingest.spark.LoadLHRBatchStatsProcessorTest.stats;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;
import org.fenrotra.ingest.util.LHRDoneData;
import org.fenrotra.ingest.util.LHRDoneDataUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The LHR part of BatchReportProcessor. */
public class BatchLHRReportProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Put batchStats(String id, String fileName, String timestamp, int total) {
		// The row has type LHRS and carries a stats document whose total and file name are given.
		// The same timestamp is used for the data and for the row.
		LHRDoneData data = new LHRDoneData(stats(total, fileName), "LHRS");
		data.setRecordId(id);
		data.setFileName(fileName);
		data.setTimestamp(timestamp);
		return LHRDoneDataUtils.getBatchStatsPut(data, timestamp);
	}

	static Put feedback(String key, String fileName, String timestamp, String status) {
		Map<ActivitiesColumns, String> columns = new HashMap<ActivitiesColumns, String>();
		columns.put(ActivitiesColumns.DATA_TYPE, "lhr");
		columns.put(ActivitiesColumns.RECORD_STATUS, status);
		columns.put(ActivitiesColumns.FILENAME, fileName);
		// Builds an ingest-type lhrfeedback row with the given status and file name.
		return ActivitiesPutBuilder.getPutFromMap(key, timestamp, "ingest", "lhrfeedback", columns);
	}

	@Test
	public void doneFilesGiveUnresolvedFeedbackAndLatestBatchStats() throws Exception {
		long now = System.currentTimeMillis();
		String id = "lhrw" + now;
		String done = id + "-done.mrc";
		String other = id + "-other.mrc";
		String t1 = Long.toString(now - 20000), t2 = Long.toString(now - 10000);
		// id_a has two stats rows in the done file (totals 1 and 2, at t1 and then t2); idb has
		// one; idc belongs to the other file. k1 is light then gray; k2 is gray; k3 is dark; k4 is
		// light but in the other file.
		List<Put> puts = new ArrayList<Put>(Arrays.asList(
				batchStats(id + "_a", done, t1, 1), batchStats(id + "_a", done, t2, 2), batchStats(id + "b", done, t1, 3),
				batchStats(id + "c", other, t2, 4),
				feedback(id + "-k1", done, t1, "light"), feedback(id + "-k1", done, t2, "gray"),
				feedback(id + "-k2", done, t1, "gray"), feedback(id + "-k3", done, t1, "dark"),
				feedback(id + "-k4", other, t1, "light")));
		try (Table activities = Services.table("Activities")) {
			activities.put(puts);
		}
		File doneList = tmp.newFile();
		// The trailing empty line in the done list must not count as a file name.
		Files.write(doneList.toPath(), Arrays.asList(done, ""));
		File out = new File(tmp.getRoot(), "out");
		// One second past now, so the new unresolved rows sort after every seeded row.
		long currentSecs = now / 1000 + 1;

		BatchReportProcessor.main(new String[] { doneList.getPath(), out.getPath(), Long.toString(currentSecs) });

		// k1 appears once despite its two rows. k3 is left out for being dark, and k4 for
		// belonging to a file not on the list.
		assertEquals(new HashSet<String>(Arrays.asList("{\"record_id\":\"" + id + "-k1\",\"feedback\":{\"unresolved\":1}}",
				"{\"record_id\":\"" + id + "-k2\",\"feedback\":{\"unresolved\":1}}")),
				new HashSet<String>(Services.partLines(new File(out, "lhr/esOutput"))));
		List<String> batchStats = Services.partLines(new File(out, "lhr/batchStats"));
		assertEquals(2, batchStats.size());
		// id_a's later document (total 2) replaces the earlier one (total 1). idc's document
		// (total 4) is not done.
		assertEquals(new HashSet<String>(Arrays.asList(stats(2, done), stats(3, done))), new HashSet<String>(batchStats));

		List<Result> k1 = Services.rows("Activities", id + "-k1");
		assertEquals(3, k1.size());
		assertEquals("true", value(k1.get(2), ActivitiesColumns.IS_UNRESOLVED));
		// The given seconds with "000" appended become the new row's timestamp.
		assertEquals(currentSecs + "000", value(k1.get(2), ActivitiesColumns.TIMESTAMP));
		assertEquals(2, Services.rows("Activities", id + "-k2").size());
		assertEquals(1, Services.rows("Activities", id + "-k3").size());
		assertEquals(1, Services.rows("Activities", id + "-k4").size());
	}
}

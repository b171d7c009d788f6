/*
 * Integration test for the job that turns TransactionJournal updates into Activities rows and JSON
 * feedback lines. It writes four journal rows and runs the job over the cell-time range from
 * `from` to from + 100. Only a BIB update from source xwc, with a dark pre-image and a light
 * post-image inside that range, becomes an ingest activity, an OCN:: worldcat row and a feedback
 * line.
 */
package org.fenrotra.ingest.spark;

import static org.fenrotra.ingest.Services.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalActivitiesUpdateProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * %s receives the ingestRowKey. LIGHT has no format specifier, so String.format returns it
	 * unchanged.
	 */
	private static final String DARK = "<bibIngest><ingestIndexing>dark</ingestIndexing><ingestRowKey>%s</ingestRowKey></bibIngest>";
	private static final String LIGHT = "<bibIngest><ingestIndexing>light</ingestIndexing></bibIngest>";

	/**
	 * Writes one row whose cells all carry the given HBase timestamp, and that timestamp decides
	 * whether the row falls in the job's range. The post-image is always LIGHT.
	 */
	private static void journal(Table table, String row, long time, String type, String source, String key, String pre) throws Exception {
		Put put = new Put(Bytes.toBytes(row));
		String[][] cells = { { "transaction", "transactionType", type }, { "transaction", "action", "UPDATE" },
				{ "data", "dataSource", source }, { "transaction", "oclcNumber", "OCN" + key },
				{ "transaction", "createDate", "20261217 10:00:00.000" }, { "transaction", "transactionId", "t1" }, { "data", "preImage", String.format(pre, key) }, { "data", "postImage", LIGHT } };
		for (String[] cell : cells) {
			put.addColumn(Bytes.toBytes(cell[0]), Bytes.toBytes(cell[1]), time, Bytes.toBytes(cell[2]));
		}
		table.put(put);
	}

	@Test
	public void darkToLightJournalRowsInTheRangeBecomeActivities() throws Exception {
		long now = System.currentTimeMillis(), from = now - 40L * 24 * 3600 * 1000;
		String key = "HBJ" + now + "_", out = tmp.getRoot() + "/out";
		try (Table table = Services.table("TransactionJournal")) {
			// Only key 1 should become activities: 2 starts light, 4 comes from another source,
			// and 5 is stamped at from + 500, past the end of the range.
			journal(table, key + "1", from + 1, "BIB", "xwc", key + "1", DARK);
			journal(table, key + "2", from + 2, "BIB", "xwc", key + "2", LIGHT);
			journal(table, key + "4", from + 4, "BIB", "other", key + "4", DARK);
			journal(table, key + "5", from + 500, "BIB", "xwc", key + "5", DARK);
		}

		JournalActivitiesUpdateProcessor.main(new String[] { Long.toString(from), Long.toString(from + 100), out });

		// The activity timestamp is createDate parsed in the default time zone, as epoch
		// milliseconds.
		String created = Long.toString(new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").parse("20261217 10:00:00.000").getTime());
		List<Result> rows = Services.rows("Activities", key + "1");
		assertEquals(1, rows.size());
		assertEquals("journalfeedback", value(rows.get(0), ActivitiesColumns.SOURCE));
		assertEquals("light", value(rows.get(0), ActivitiesColumns.RECORD_STATUS));
		assertEquals("OCN" + key + "1", value(rows.get(0), ActivitiesColumns.OCLC_NUMBER));
		assertEquals("t1", value(rows.get(0), ActivitiesColumns.TRANSACTION_ID));
		assertEquals(created, value(rows.get(0), ActivitiesColumns.TIMESTAMP));
		Result ocnRow = Services.rows("Activities", "OCN::OCN" + key + "1").get(0);
		assertEquals(key + "1", value(ocnRow, ActivitiesColumns.INGEST_KEY));
		assertEquals("worldcat", value(ocnRow, ActivitiesColumns.TYPE));
		for (String skipped : new String[] { "2", "4", "5" }) {
			assertTrue(Services.rows("Activities", key + skipped).isEmpty());
		}

		List<String> lines = Services.partLines(new File(out));
		// The feedback line counts light 1 and dark 0 for the record.
		assertTrue(lines.contains("{\"record_id\":\"" + key + "1\",\"feedback\":{\"light\":1,\"dark\":0}}"));
		for (String line : lines) {
			// Any line naming this run's keys must be key 1's, so no output is written for 2, 4 or
			// 5.
			assertTrue(line, !line.contains(key) || line.contains(key + "1"));
		}
	}
}

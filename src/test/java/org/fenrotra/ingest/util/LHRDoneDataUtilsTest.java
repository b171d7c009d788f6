/*
 * Unit-tests LHRDoneDataUtils against Results built in memory from the Puts that the production
 * builders make, with no table involved. It covers three things. Batch-stats keys and stats XML
 * are parsed. A batch-stats row reads back with its own time, its type and a TITLESET:: id. Rows
 * of files missing from the done list are rejected. Only ingest-type feedback with light or gray
 * status is read as done.
 */
package org.fenrotra.ingest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.junit.Test;

import scala.Tuple3;

public class LHRDoneDataUtilsTest {

	static final List<String> DONE = Arrays.asList("done.mrc");

	static Result result(Put put) {
		// Result looks columns up by binary search, so the cells copied from the Put must be
		// sorted first.
		List<Cell> cells = new ArrayList<Cell>(put.getFamilyCellMap().get(ActivitiesValues.DATA_BYTES));
		cells.sort(KeyValue.COMPARATOR);
		return Result.create(cells);
	}

	static Result feedback(String type, String status) {
		Map<ActivitiesColumns, String> columns = new HashMap<ActivitiesColumns, String>();
		columns.put(ActivitiesColumns.DATA_TYPE, "lhr");
		columns.put(ActivitiesColumns.RECORD_STATUS, status);
		columns.put(ActivitiesColumns.FILENAME, "done.mrc");
		// Every feedback row uses key k1, time 1000 and file done.mrc. Only the activity type and
		// the status change.
		return result(ActivitiesPutBuilder.getPutFromMap("k1", "1000", type, "lhrfeedback", columns));
	}

	@Test
	public void keysAndStatsLinesAreRead() {
		// The key's seconds become milliseconds, the type is upper-cased, and the id is kept as it
		// is.
		assertEquals(new Tuple3<String, String, String>("1480539661000", "LHRD", "12345"),
				LHRDoneDataUtils.getTupleFromKey("1480539661_lhrd_12345"));
		// The file name is trimmed of surrounding spaces. A stats document without
		// incomingFileName gives null.
		assertEquals("done.mrc", LHRDoneDataUtils.getFileNameFromStats("<a><incomingFileName> done.mrc </incomingFileName></a>"));
		assertNull(LHRDoneDataUtils.getFileNameFromStats("<a/>"));
	}

	@Test
	public void batchStatsRowsReadBackWithTheirFileTime() {
		LHRDoneData data = new LHRDoneData("<stats/>", "LHRD");
		data.setRecordId("123");
		data.setFileName("done.mrc");
		data.setTimestamp("1000");
		// The row is written at 1002. The read-back below must still report the data's own 1000
		// and prefix the record id with TITLESET::.
		Result row = result(LHRDoneDataUtils.getBatchStatsPut(data, "1002"));

		LHRDoneData read = LHRDoneDataUtils.getLHRDoneDataFromResult(row, DONE);
		assertEquals("<stats/>", read.getBatchStatDocument());
		assertEquals("1000", read.getTimestamp());
		assertEquals(LHRDoneData.LHRRowType.LHRD, read.getLhrType());
		assertEquals("TITLESET::123", read.getRecordId());
		// The same row gives null when its file is not on the done list.
		assertNull(LHRDoneDataUtils.getLHRDoneDataFromResult(row, Arrays.asList("other.mrc")));
	}

	@Test
	public void onlyLightOrGrayIngestFeedbackIsDone() {
		LHRDoneData light = LHRDoneDataUtils.getLHRDoneDataFromResult(feedback("ingest", "light"), DONE);
		assertEquals(LHRDoneData.LHRRowType.INGEST, light.getLhrType());
		assertEquals("k1", light.getRecordId());
		assertEquals(ActivitiesRecordStatus.LIGHT, light.getRecordStatus());
		assertEquals(ActivitiesRecordStatus.GRAY,
				LHRDoneDataUtils.getLHRDoneDataFromResult(feedback("ingest", "gray"), DONE).getRecordStatus());
		// Dark and notLoaded ingest feedback both give null.
		assertNull(LHRDoneDataUtils.getLHRDoneDataFromResult(feedback("ingest", "dark"), DONE));
		assertNull(LHRDoneDataUtils.getLHRDoneDataFromResult(feedback("ingest", "notLoaded"), DONE));
		// the worldcat rows of loaded records are not ingest feedback
		assertNull(LHRDoneDataUtils.getLHRDoneDataFromResult(feedback("worldcat", "light"), DONE));
	}
}

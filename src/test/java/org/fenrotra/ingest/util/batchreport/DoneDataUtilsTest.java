package org.fenrotra.ingest.util.batchreport;

import static org.fenrotra.ingest.util.batchreport.BatchLoadStatsUtilsTest.holding;
import static org.fenrotra.ingest.util.batchreport.BatchLoadStatsUtilsTest.stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.junit.Test;

public class DoneDataUtilsTest {

	private static DoneData done(ActivitiesSource source, String status, long timestamp, String ocn, String stats) {
		DoneData doneData = new DoneData(status, "ABC_1::bib::0", Long.toString(timestamp));
		doneData.setActivitySource(source);
		doneData.setOclcNumber(ocn);
		doneData.setBatchStatsXml(stats);
		return doneData;
	}

	@Test
	public void ingestFeedbackOfOneRecordKeepsTheLaterRow() {
		// same OCN: the later row is kept with both batch stats merged into it
		DoneData earlier = done(ActivitiesSource.INGEST_FEEDBACK, "dark", 1, "555", stats(1, holding("ABC", "<hs>1</hs>")));
		DoneData later = done(ActivitiesSource.INGEST_FEEDBACK, "light", 2, "555", stats(1, holding("XYZ", "<hc>1</hc>")));
		DoneData merged = DoneDataUtils.merge(earlier, later);
		assertSame(later, merged);
		assertEquals(2, BatchLoadStatsUtils.buildBatchLoadStats(merged.getBatchStatsXml()).getHoldingStats().size());

		// another OCN: the later row wins as it is
		earlier = done(ActivitiesSource.INGEST_FEEDBACK, "dark", 3, "555", stats(1, ""));
		later = done(ActivitiesSource.INGEST_FEEDBACK, "light", 4, "666", stats(1, ""));
		assertSame(later, DoneDataUtils.merge(later, earlier));
		assertEquals(stats(1, ""), later.getBatchStatsXml());
	}

	@Test
	public void otherFeedbackIsCombinedFieldByField() {
		DoneData ingest = done(ActivitiesSource.INGEST_FEEDBACK, "dark", 1, "555", stats(1, ""));
		ingest.setFileName("f.mrc");
		ingest.setOwnRecordReturn(true);
		ingest.setLoadedRecord("<CDFRec/>");
		ingest.setListOfC001(Arrays.asList("lbd1"));
		DoneData journal = done(ActivitiesSource.JOURNAL_FEEDBACK, "light", 2, null, null);

		// light outranks dark, ingest feedback outranks the others, blank fields come from the other row
		DoneData merged = DoneDataUtils.merge(journal, ingest);
		assertEquals(ActivitiesRecordStatus.LIGHT, merged.getRecordStatus());
		assertEquals(ActivitiesSource.INGEST_FEEDBACK, merged.getActivitySource());
		assertEquals("ABC_1::bib::0", merged.getRecordId());
		assertEquals("f.mrc", merged.getFileName());
		assertEquals("555", merged.getOclcNumber());
		assertEquals(stats(1, ""), merged.getBatchStatsXml());
		assertTrue(merged.isOwnRecordReturn());
		// the later time, and the loaded record and LBDs of the ingest row
		assertEquals(2, merged.getTimestamp());
		assertEquals("<CDFRec/>", merged.getLoadedRecord());
		assertEquals(Arrays.asList("lbd1"), merged.getListOfC001());

		// a remove-dark-bib row has no status, so the record stays dark
		merged = DoneDataUtils.merge(done(ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK, null, 3, null, null), ingest);
		assertEquals(ActivitiesRecordStatus.DARK, merged.getRecordStatus());
		assertEquals(ActivitiesSource.INGEST_FEEDBACK, merged.getActivitySource());
	}
}

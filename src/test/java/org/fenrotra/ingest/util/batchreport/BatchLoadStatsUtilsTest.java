/*
 * Checks that fixStatsForMultiple merges two batch load statistics documents into an XML document
 * that buildBatchLoadStats reads back. In that document the holding totals are recounted from the
 * per-symbol entries and the batch exception is kept. Unreadable text gives null.
 * DoneDataUtilsTest reuses the stats and holding builders.
 */
package org.fenrotra.ingest.util.batchreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.fenrotra.ingest.batchloadstats.BatchLoadStats;
import org.fenrotra.ingest.batchloadstats.HoldingStatValueEntry;
import org.junit.Test;

public class BatchLoadStatsUtilsTest {

	/**
	 * Builds a full statistics document in which only the total and the holdingStats entries vary;
	 * the other counts, the identifiers and one batch exception are fixed.
	 */
	static String stats(int total, String holdings) {
		return "<batchLoadStats><totalRecords>" + total + "</totalRecords><addedToWorldcatNotIndexed>1</addedToWorldcatNotIndexed>"
				+ "<holdingSet>2</holdingSet><instSymbol>ABC</instSymbol><collectionId>1234</collectionId>"
				+ "<assignedOclcNumber>555</assignedOclcNumber>"
				+ "<holdingStats>" + holdings + "</holdingStats>"
				+ "<batchExceptions><batchException><errorMessage>bad 245</errorMessage><errorLevel>2</errorLevel>"
				+ "<errorDetail>245</errorDetail></batchException></batchExceptions></batchLoadStats>";
	}

	/**
	 * One holdingStats map entry, keyed by an institution symbol, whose value holds count elements
	 * such as hs or has.
	 */
	static String holding(String key, String counts) {
		return "<entry><key>" + key + "</key><value>" + counts + "</value></entry>";
	}

	@Test
	public void mergedStatsAreFixedAndSurviveTheRoundTrip() {
		String keep = stats(1, holding("ABC", "<hs>2</hs><has>3</has>"));
		String merge = stats(3, holding("XYZ", "<hc>1</hc><hcnm>1</hcnm>") + holding("QRS", "<has>4</has>"));

		String xml = BatchLoadStatsUtils.fixStatsForMultiple(keep, merge);
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<batchLoadStats>"));

		BatchLoadStats bls = BatchLoadStatsUtils.buildBatchLoadStats(xml);
		// The first document's totals are kept (1, not 3), and replaced, absent from both
		// documents, reads as 0.
		assertEquals(1, bls.getTotalRecords());
		assertEquals(1, bls.getAddedToWorldcatNotIndexed());
		assertEquals(0, bls.getReplaced());
		assertEquals("ABC", bls.getInstSymbol());
		assertEquals("1234", bls.getCollectionId());
		assertEquals("555", bls.getAssignedOclcNumber());
		// holding totals are recounted from the entries
		assertEquals(1, bls.getHoldingSet());
		assertEquals(1, bls.getHoldingCanceled());
		assertEquals(1, bls.getHoldingAlreadySet());
		assertEquals(3, bls.getHoldingStats().size());
		HoldingStatValueEntry abc = bls.getHoldingStats().get("ABC");
		assertEquals(1, abc.getHs());
		assertEquals(0, abc.getHas());
		HoldingStatValueEntry xyz = bls.getHoldingStats().get("XYZ");
		assertEquals(1, xyz.getHc());
		assertEquals(0, xyz.getHcnm());
		// The batch exception survives the round trip, both in the parsed object and as text in
		// the merged XML.
		assertTrue(BatchLoadStatsUtils.hasExceptions(bls));
		assertTrue(xml.contains("<errorMessage>bad 245</errorMessage>"));
		assertTrue(xml.contains("<errorDetail>245</errorDetail>"));
	}

	@Test
	public void unreadableStatsGiveNull() {
		// A truncated document and blank text give null instead of an exception.
		assertNull(BatchLoadStatsUtils.buildBatchLoadStats("<batchLoadStats><totalRecords>"));
		assertNull(BatchLoadStatsUtils.buildBatchLoadStats(" "));
	}
}

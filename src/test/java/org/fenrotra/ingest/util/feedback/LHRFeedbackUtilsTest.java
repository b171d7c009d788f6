/*
 * Checks the feedback helpers: getFileInfo takes a type and a millisecond timestamp from the
 * directory under input in a path, and the record helpers read Admin fields of a CDFRec record,
 * returning null or UNKNOWN where a field is missing.
 */
package org.fenrotra.ingest.util.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import scala.Tuple2;

public class LHRFeedbackUtilsTest {

	/**
	 * A record holding every Admin field the helpers read: indexing, level, project number, row
	 * key and file name.
	 */
	static final String RECORD = "<CDFRec><c001>1</c001><Admin><ingestIndexing>gray</ingestIndexing><ingestVel>zzzlevel1</ingestVel>"
			+ "<ingestProjectNum>55</ingestProjectNum><ingestRowKey>k1</ingestRowKey><ingestFileName>in.mrc</ingestFileName></Admin></CDFRec>";

	@Test
	public void fileInfoComesFromTheInputDirectory() {
		// The seconds in the directory name become milliseconds, 1765900000 to 1765900000000, and
		// the dash suffix is ignored.
		assertEquals(new Tuple2<String, String>("LHR", "1765900000000"),
				LHRFeedbackUtils.getFileInfo("file:/data/lhr/input/LHR_1765900000-1/part-00000"));
		// The DEL prefix is dropped from the type, and the directory needs no dash suffix.
		assertEquals(new Tuple2<String, String>("LHR", "1765900000000"),
				LHRFeedbackUtils.getFileInfo("hdfs://nn/input/DELLHR_1765900000/f"));
		assertEquals("BIB", LHRFeedbackUtils.getFileInfo("/x/input/BIB_1765900000-1/f")._1);
		// A path with no input directory, or with no timestamp after the type, raises
		// IllegalArgumentException.
		for (String path : new String[] { "/x/LHR_1765900000-1/f", "/x/input/LHR-1/f" }) {
			try {
				LHRFeedbackUtils.getFileInfo(path);
				fail(path);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void recordAdminBlockIsRead() {
		assertTrue(LHRFeedbackUtils.isGrayRecord(RECORD));
		assertFalse(LHRFeedbackUtils.isGrayRecord(RECORD.replace(">gray<", ">light<")));
		// Validity follows ingestVel: zzzlevel1 is invalid, zzzlevel0 is valid, and a record
		// without ingestVel is valid.
		assertFalse(LHRFeedbackUtils.isValid(RECORD));
		assertTrue(LHRFeedbackUtils.isValid(RECORD.replace("zzzlevel1", "zzzlevel0")));
		assertTrue(LHRFeedbackUtils.isValid("<CDFRec><Admin><ingestIndexing>gray</ingestIndexing></Admin></CDFRec>"));
		// A given collection id wins; without one, ingestProjectNum is used, and UNKNOWN when that
		// is absent too.
		assertEquals("9", LHRFeedbackUtils.getProperCollectionId("9", RECORD));
		assertEquals("55", LHRFeedbackUtils.getProperCollectionId(null, RECORD));
		assertEquals("UNKNOWN", LHRFeedbackUtils.getProperCollectionId(null, "<CDFRec/>"));
		assertEquals("k1", LHRFeedbackUtils.getIngestKeyFromRecord(RECORD));
		assertEquals("in.mrc", LHRFeedbackUtils.getFileNameFromRecord(RECORD));
		assertNull(LHRFeedbackUtils.getIngestKeyFromRecord("<CDFRec><c001>1</c001></CDFRec>"));
		assertNull(LHRFeedbackUtils.getFileNameFromRecord(null));
	}
}

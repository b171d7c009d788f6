/*
 * Checks how IngestMessageAdapter reads a message's XML. It covers load state and record from the
 * job steps, validity from error levels, error maps split by step, job status text, and fallbacks
 * for unloaded or unreadable messages.
 */
package org.fenrotra.ingest.elasticsearch.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter.RecordType;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.junit.Test;

public class IngestMessageAdapterTest {

	/**
	 * The loaded record; the test expects its c001 as the 001 id and its ingestIndexing dark as
	 * the DARK status.
	 */
	static final String DARK_RECORD = "<CDFRec><c001>ocm123</c001><Admin><ingestIndexing>dark</ingestIndexing></Admin></CDFRec>";

	/** A BIB message loaded to Worldcat as a dark record, with a validation error and an LBD error. */
	static final String BIB_MESSAGE = "<ingestMessage>"
			+ "<ingestRecord><ingestKey>ABC_1_100::bib::0</ingestKey><currentRecord>&lt;CDFRec/&gt;</currentRecord></ingestRecord>"
			+ "<metaData><fileName>in.mrc</fileName><projectId>1234</projectId>"
			+ "<extraData><projectType>bib</projectType></extraData></metaData>"
			+ "<processingInfo><jobStatus>SUCCESS</jobStatus><worldcatAction>CREATE</worldcatAction>"
			+ "<diagnostics>"
			+ "<error><errorStepName>VALIDATE</errorStepName><errorLevel>ERROR</errorLevel>"
			+ "<errorItem><errorLevel>WARNING</errorLevel><errorMessage>245 missing</errorMessage></errorItem>"
			+ "<errorItem><errorMessage>bad leader</errorMessage></errorItem></error>"
			+ "<error><errorStepName>LOAD_LBD_TO_WORLDCAT</errorStepName><errorLevel>WARNING</errorLevel>"
			+ "<errorItem><errorMessage>no LBD</errorMessage></errorItem></error>"
			+ "</diagnostics>"
			+ "<jobSteps><jobStep><stepName>LOAD_TO_WORLDCAT</stepName><stepRecord><![CDATA[" + DARK_RECORD + "]]></stepRecord></jobStep></jobSteps>"
			+ "</processingInfo></ingestMessage>";

	@Test
	public void bibMessageSplitsErrorsAndReadsTheLoadedRecord() {
		IngestMessageAdapter ima = new IngestMessageAdapter(BIB_MESSAGE, RecordType.BIB);

		assertTrue(ima.isLoaded());
		// The step record wins over currentRecord, whose escaped text is <CDFRec/>.
		assertEquals(DARK_RECORD, ima.getRecord());
		assertEquals("ocm123", ima.get001RecordId());
		assertEquals(ActivitiesRecordStatus.DARK, ima.getRecordStatus());
		assertEquals("ABC_1_100::bib::0", ima.getRecordID());
		assertEquals("1234", ima.getCollectionId());
		assertEquals("Bib", ima.getType());
		// Job status SUCCESS reads as Accepted.
		assertEquals("Accepted", ima.getJobStatus());

		Map<String, Object> bib = ima.asMap(RecordType.BIB);
		// The VALIDATE error's level ERROR has value 2, which is above 1, so the record counts as
		// invalid and not valid.
		assertEquals(1, bib.get("invalid"));
		assertEquals(0, bib.get("valid"));
		assertEquals(1, bib.get("added"));
		assertEquals("CREATE", bib.get("worldcat_action"));
		List<Map<String, Object>> errors = ima.getErrorMap(RecordType.BIB);
		// The two VALIDATE items are the BIB errors; the LOAD_LBD_TO_WORLDCAT error goes only to
		// the LBD map.
		assertEquals(2, errors.size());
		// The first item keeps its own WARNING level.
		assertEquals("WARNING", errors.get(0).get("error_level"));
		// an item without a level takes its error's level
		assertEquals("VALIDATE:ERROR:bad leader", errors.get(1).get("error_details"));
		assertEquals("no LBD", ima.getErrorMap(RecordType.LBD).get(0).get("error_message"));

		// the message is stored re-serialized, and reads back the same
		IngestMessageAdapter again = new IngestMessageAdapter(ima.getIngestMessageString(), RecordType.BIB);
		assertEquals(DARK_RECORD, again.getRecord());
		assertEquals("Bib", again.getType());
	}

	@Test
	public void errorLevelsDecideValidity() {
		IngestMessageAdapter warningsOnly = new IngestMessageAdapter(
				BIB_MESSAGE.replace("<errorLevel>ERROR</errorLevel>", "<errorLevel>WARNING</errorLevel>"), RecordType.BIB);
		// With the error's level lowered to WARNING, value 1, the record counts as valid.
		assertEquals(1, warningsOnly.getValid());
		assertEquals(0, warningsOnly.getInvalid());

		// Renaming the load step leaves no LOAD_TO_WORLDCAT step, so the record is neither valid
		// nor invalid. getRecord then falls back to the unescaped currentRecord.
		IngestMessageAdapter notLoaded = new IngestMessageAdapter(
				BIB_MESSAGE.replace("LOAD_TO_WORLDCAT</stepName>", "LOAD_LBD_TO_WORLDCAT</stepName>"), RecordType.BIB);
		assertEquals(0, notLoaded.getValid());
		assertEquals(0, notLoaded.getInvalid());
		assertEquals("<CDFRec/>", notLoaded.getRecord());
		assertEquals(ActivitiesRecordStatus.NOT_LOADED, notLoaded.getRecordStatus());

		// An unfinished document gives nulls rather than an exception from the constructor.
		IngestMessageAdapter unreadable = new IngestMessageAdapter("<ingestMessage>", RecordType.BIB);
		assertNull(unreadable.getRecordID());
		assertNull(unreadable.getErrorMap(RecordType.BIB));
	}

	@Test
	public void waitingMessageReadsItsProfileStatus() {
		String waiting = "<ingestMessage><processingInfo><jobStatus>WAITING_FOR_PROFILE</jobStatus>"
				+ "<diagnostics><error><errorStepName>PROFILE</errorStepName><errorItem><errorMessage>waiting</errorMessage>"
				+ "<content>PROFILE_STATUS:submitted</content></errorItem></error></diagnostics>"
				+ "</processingInfo></ingestMessage>";

		// A WAITING_FOR_PROFILE status takes its text from the PROFILE_STATUS content: submitted
		// gives Submitted, and an unknown value gives Unknown.
		assertEquals("Submitted", new IngestMessageAdapter(waiting, RecordType.BIB).getJobStatus());
		assertEquals("Unknown", new IngestMessageAdapter(waiting.replace("submitted", "lost"), RecordType.BIB).getJobStatus());
		// The byte constructor with the LHR type reads the status the same way, turning
		// being_reviewed into Being Reviewed.
		assertEquals("Being Reviewed", new IngestMessageAdapter(waiting.replace("submitted", "being_reviewed").getBytes(), RecordType.LHR).getJobStatus());
	}
}

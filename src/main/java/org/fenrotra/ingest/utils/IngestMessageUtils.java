package org.fenrotra.ingest.utils;

import java.util.ArrayList;
import java.util.List;

import org.fenrotra.ingest.message.IngestMessage;
import org.fenrotra.ingest.message.JobStep;
import org.fenrotra.ingest.message.Record;
import org.fenrotra.ingest.message.StepName;

/**
 * Reads the records an ingest message carries as text.
 */
public final class IngestMessageUtils {

	private IngestMessageUtils() {}

	/**
	 * The ingest record's current record, or null when the message has none.
	 */
	public static String retrieveCurrentRecordAsString(IngestMessage ingestMessage) {
		if (ingestMessage == null || ingestMessage.getIngestRecord() == null)
			return null;
		return recordAsString(ingestMessage.getIngestRecord().getCurrentRecord());
	}

	/**
	 * The record of every job step with that name that carries one, in step order; empty when
	 * there is none.
	 */
	public static List<String> retrieveStepRecordContentsAsStringList(IngestMessage ingestMessage, StepName stepName) {
		List<String> records = new ArrayList<String>();
		if (ingestMessage != null && ingestMessage.getProcessingInfo() != null
				&& ingestMessage.getProcessingInfo().getJobSteps() != null) {
			for (JobStep jobStep : ingestMessage.getProcessingInfo().getJobSteps().getJobStep()) {
				String record = jobStep.getStepName() == stepName ? recordAsString(jobStep.getStepRecord()) : null;
				if (record != null)
					records.add(record);
			}
		}
		return records;
	}

	private static String recordAsString(Record record) {
		if (record == null || record.getContent().isEmpty())
			return null;
		return record.getContent().get(0).toString().trim();
	}
}

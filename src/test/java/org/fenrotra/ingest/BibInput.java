/*
 * Builds ingest message and batch-stats text by string concatenation, and writes the feedback rows
 * that a message and its activity produce into the Activities table. Arguments go in unescaped, so
 * they must not contain XML markup characters.
 */
package org.fenrotra.ingest;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.util.IngestActivity;
import org.fenrotra.ingest.util.feedback.FeedbackGenerator;

import scala.Tuple2;

/** BIB ingest messages and batch-stats lines as the feedback jobs read them. */
public final class BibInput {
	private BibInput() {}

	/** A message of this job status; indexing null means nothing was loaded, lbd null means no LBD step. */
	public static String message(String key, String fileName, String jobStatus, String indexing, String ocn, String lbd) {
		// Each non-null argument adds one step, with LOAD_TO_WORLDCAT first. The step's record
		// goes in as CDATA so it reaches Record's content as one text item. For example, indexing
		// "dark", ocn "ocm1" and lbd null give one step whose record has c001 ocm1 and
		// ingestIndexing dark.
		String steps = (indexing == null ? "" : "<jobStep><stepName>LOAD_TO_WORLDCAT</stepName><stepRecord><![CDATA[<CDFRec><c001>" + ocn
				+ "</c001><Admin><ingestIndexing>" + indexing + "</ingestIndexing></Admin></CDFRec>]]></stepRecord></jobStep>")
				+ (lbd == null ? "" : "<jobStep><stepName>LOAD_LBD_TO_WORLDCAT</stepName><stepRecord><![CDATA[<CDFRec><c001>" + lbd
						+ "</c001></CDFRec>]]></stepRecord></jobStep>");
		// The ingest record has a key but no currentRecord. The project id 1234, project type bib
		// and action CREATE are fixed.
		return "<ingestMessage><ingestRecord><ingestKey>" + key + "</ingestKey></ingestRecord>"
				+ "<metaData><fileName>" + fileName + "</fileName><projectId>1234</projectId><extraData><projectType>bib</projectType></extraData></metaData>"
				+ "<processingInfo><jobStatus>" + jobStatus + "</jobStatus><worldcatAction>CREATE</worldcatAction>"
				+ "<jobSteps>" + steps + "</jobSteps></processingInfo></ingestMessage>";
	}

	/** A batchLoadStats document; indexed 1 is light, 0 dark, -1 neither; ocn is assigned, matchedOcn matched. */
	public static String stats(String inst, int indexed, String ocn, String matchedOcn, String lsn, int holdingSet, String exception) {
		// totalRecords is always 1. A holdingSet above 0 adds one holding entry keyed by inst with
		// hs 1. A non-null exception adds one batchException at level 2.
		return "<batchLoadStats><totalRecords>1</totalRecords><doNotMigrate>0</doNotMigrate>"
				+ "<addedToWorldcatIndexed>" + (indexed == 1 ? 1 : 0) + "</addedToWorldcatIndexed>"
				+ "<addedToWorldcatNotIndexed>" + (indexed == 0 ? 1 : 0) + "</addedToWorldcatNotIndexed>"
				+ "<holdingSet>" + holdingSet + "</holdingSet><instSymbol>" + inst + "</instSymbol><collectionId>1234</collectionId>"
				+ "<localSystemId>" + lsn + "</localSystemId><assignedOclcNumber>" + ocn + "</assignedOclcNumber>"
				+ "<matchedOclcNumber>" + matchedOcn + "</matchedOclcNumber>"
				+ (holdingSet > 0 ? "<holdingStats><entry><key>" + inst + "</key><value><hs>1</hs></value></entry></holdingStats>" : "")
				+ (exception == null ? "" : "<batchExceptions><batchException><errorMessage>" + exception
						+ "</errorMessage><errorLevel>2</errorLevel></batchException></batchExceptions>")
				+ "</batchLoadStats>";
	}

	/** The batch-stats line's text after the key. */
	public static String activity(String stats, String ownRecordDocument, boolean informatica) {
		// The boolean concatenates as true or false, so ownRecordReturn is true exactly when a
		// document is given; otherwise the document element stays empty.
		return "<data_ingestProfile><batchCollectionProfile><keyValues><projectStatus>active</projectStatus></keyValues>"
				+ "</batchCollectionProfile></data_ingestProfile><data_batchStats>" + stats + "</data_batchStats>"
				+ "<data_ownRecordReturn>" + (ownRecordDocument != null) + "</data_ownRecordReturn>"
				+ "<data_ownRecordReturnDoc>" + (ownRecordDocument == null ? "" : ownRecordDocument) + "</data_ownRecordReturnDoc>"
				+ "<data_isInformatica>" + informatica + "</data_isInformatica>";
	}

	/** A MARC record (001, 020 and 245) in base64, as own-record-return documents come. */
	public static final String MARC_RECORD = "MDAwODhuYW0gYTIyMDAwNjEgYSA0NTAwMDAxMDAwNjAwMDAwMDIwMDAwODAwMDA2MjQ1MDAxMjAwMDE0HmxvYy0xHiAgH2ExMjMeMTAfYUEgdGl0bGUeHQ==";

	/** Writes the Activities rows FeedbackProcessor writes for this message and activity text. */
	public static void putFeedbackRows(String message, String activity, long startMillis) throws Exception {
		// Only the table is closed here; the shared connection in Services stays open for later
		// calls.
		try (Table table = Services.table("Activities")) {
			// The message is read as a BIB message, and the start time goes in as decimal text.
			for (Tuple2<ImmutableBytesWritable, Put> put : FeedbackGenerator.getIngestFeedbackPutList(
					new IngestMessageAdapter(message, IngestMessageAdapter.RecordType.BIB), new IngestActivity(activity), Long.toString(startMillis))) {
				// Only the Put is written, because it carries its own row key.
				table.put(put._2);
			}
		}
	}
}

/*
 * Turns HBase activity rows into DoneData records and combines two records for the same item into
 * one. getDoneDataFromResult only accepts rows whose type column is "ingest" and whose source is
 * one of four feedback sources with a "bib" data type, and it fills many more fields for ingest
 * feedback than for the other sources. merge folds two such records together, choosing between
 * them by OCLC number, batch stats and timestamps, and it always settles the TrecX errors through
 * getTrecXData. getNewFormattedFileName builds a file name that carries the collection id from the
 * batch stats XML.
 */
package org.fenrotra.ingest.util.batchreport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.message.IngestMessage;
import org.fenrotra.ingest.message.StepName;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ResultUtils;
import org.fenrotra.ingest.utils.IngestMessageUtils;
import org.fenrotra.ingest.utils.MessageBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class DoneDataUtils {
	private static final Logger LOG = LoggerFactory.getLogger(DoneDataUtils.class);

	/**
	 * Returns null when the type is not "ingest" or when no source branch matches. Ingest feedback
	 * needs an exact "bib" data type and non-blank batch stats. The other sources compare the data
	 * type ignoring case, and remove-dark-bib also compares the source ignoring case.
	 */
	public static DoneData getDoneDataFromResult(Result result) {

		DoneData doneData = null;

		if ("ingest".equals(ResultUtils.getStringOrNull(result, ActivitiesColumns.TYPE.getColumnBytes()))) {
			// These three columns are read before the branches because every branch passes them to
			// the DoneData constructor.
			String recordStatus = ResultUtils.getStringOrNull(result, ActivitiesColumns.RECORD_STATUS.getColumnBytes());
			String recordId = ResultUtils.getStringOrNull(result, ActivitiesColumns.RECORD_ID.getColumnBytes());
			String timestamp = ResultUtils.getStringOrNull(result, ActivitiesColumns.TIMESTAMP.getColumnBytes());
			if (ActivitiesSource.INGEST_FEEDBACK.getValue().equals(ResultUtils.getStringOrNull(result, ActivitiesColumns.SOURCE.getColumnBytes()))
					&& "bib".equals(ResultUtils.getStringOrNull(result, ActivitiesColumns.DATA_TYPE.getColumnBytes()))
					&& StringUtils.isNotBlank(ResultUtils.getStringOrNull(result, ActivitiesColumns.BATCH_STATS.getColumnBytes()))) {

				doneData = new DoneData(recordStatus, recordId, timestamp);
				doneData.setActivitySource(ActivitiesSource.INGEST_FEEDBACK);

				// Optional columns are only copied when non-blank, so blank cells leave DoneData's
				// own defaults in place.
				String oclcNumber = ResultUtils.getStringOrNull(result, ActivitiesColumns.OCLC_NUMBER.getColumnBytes());
				if (StringUtils.isNotBlank(oclcNumber)) {
					doneData.setOclcNumber(oclcNumber);
				}

				String ingestMessageDocument = ResultUtils.getStringOrNull(result, ActivitiesColumns.DOCUMENT.getColumnBytes());
				if (StringUtils.isNotEmpty(ingestMessageDocument)) {
					IngestMessage ingestMessage = MessageBuilder.buildMessage(ingestMessageDocument);
					String loadedRecord = IngestMessageAdapter.getLoadedRecord(ingestMessage);
					doneData.setLoadedRecord(loadedRecord);

					// get list of c001
					List<String> lbdRecords = IngestMessageUtils.retrieveStepRecordContentsAsStringList(
							ingestMessage, StepName.LOAD_LBD_TO_WORLDCAT);
					// Once a document is present, the list is set even when the load step has no
					// records, so an empty, non-null list reaches merge.
					List<String> listOfC001 = new ArrayList<String>();
					if (lbdRecords != null && lbdRecords.size() > 0) {
						for (String lbdRecord : lbdRecords) {
							// The list gets one entry per LBD record, in the order the step
							// returned them.
							String cdf001Contents = ReportGenerator.getCdf001FieldContents(lbdRecord);
							listOfC001.add(cdf001Contents);
						}
					}
					doneData.setListOfC001(listOfC001);
				}

				String localSystemId = ResultUtils.getStringOrNull(result, ActivitiesColumns.LOCAL_SYSTEM_ID.getColumnBytes());
				if (StringUtils.isNotBlank(localSystemId)) {
					doneData.setLocalSystemId(localSystemId);
				}

				// The branch condition already requires non-blank batch stats, so this setter
				// always runs on this path.
				String batchStats = ResultUtils.getStringOrNull(result, ActivitiesColumns.BATCH_STATS.getColumnBytes());
				if (StringUtils.isNotBlank(batchStats)) {
					doneData.setBatchStatsXml(batchStats);
				}

				// Boolean.parseBoolean gives false for null or any text other than "true" in any
				// case, so a missing column means false.
				boolean ownRecordReturn = Boolean.parseBoolean(ResultUtils.getStringOrNull(result,
						ActivitiesColumns.OWN_RECORD_RETURN.getColumnBytes()));
				doneData.setOwnRecordReturn(ownRecordReturn);

				String ownRecordDocument = ResultUtils.getStringOrNull(result, ActivitiesColumns.OWN_RECORD_DOCUMENT.getColumnBytes());
				if (StringUtils.isNotBlank(ownRecordDocument)) {
					doneData.setOwnRecordDocument(ownRecordDocument);
				}

				boolean isInformatica = Boolean.parseBoolean(ResultUtils.getStringOrNull(result,
						ActivitiesColumns.IS_INFORMATICA.getColumnBytes()));
				doneData.setInformatica(isInformatica);

				String fileName = ResultUtils.getStringOrNull(result, ActivitiesColumns.FILENAME.getColumnBytes());
				if (StringUtils.isNotBlank(fileName)) {
					doneData.setFileName(fileName);
				}
			} else if (ActivitiesSource.TRECX_FEEDBACK.getValue().equals(ResultUtils.getStringOrNull(result, ActivitiesColumns.SOURCE.getColumnBytes()))
					&& "bib".equalsIgnoreCase(ResultUtils.getStringOrNull(result, ActivitiesColumns.DATA_TYPE.getColumnBytes()))) {

				doneData = new DoneData(recordStatus, recordId, timestamp);
				doneData.setActivitySource(ActivitiesSource.TRECX_FEEDBACK);
				// The TrecX timestamp is only stored together with non-blank errors, which keeps
				// the pair consistent for getTrecXData.
				String trecxValErrors = ResultUtils.getStringOrNull(result, ActivitiesColumns.TRECX_VAL_ERRORS.getColumnBytes());
				if (StringUtils.isNotBlank(trecxValErrors)) {
					doneData.setTrecxTimestamp(timestamp);
					doneData.setTrecxValErrors(trecxValErrors);
				}
			} else if (ActivitiesSource.JOURNAL_FEEDBACK.getValue().equals(ResultUtils.getStringOrNull(result, ActivitiesColumns.SOURCE.getColumnBytes()))
					&& "bib".equalsIgnoreCase(ResultUtils.getStringOrNull(result, ActivitiesColumns.DATA_TYPE.getColumnBytes()))) {
				// Journal and remove-dark-bib records carry only the three constructor fields and
				// their source.
				doneData = new DoneData(recordStatus, recordId, timestamp);
				doneData.setActivitySource(ActivitiesSource.JOURNAL_FEEDBACK);
			} else if (ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK.getValue()
					.equalsIgnoreCase(ResultUtils.getStringOrNull(result, ActivitiesColumns.SOURCE.getColumnBytes()))
					&& "bib".equalsIgnoreCase(ResultUtils.getStringOrNull(result, ActivitiesColumns.DATA_TYPE.getColumnBytes()))) {
				doneData = new DoneData(recordStatus, recordId, timestamp);
				doneData.setActivitySource(ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK);
			}
		}
		return doneData;
	}

	/**
	 * Both arguments are dereferenced, so neither may be null. When the result is one of the
	 * arguments, that object is changed in place. Example: both are ingest feedback with OCLC
	 * number "123" and batch stats, with dd1 at timestamp 200 and dd2 at 100. dd1 is returned with
	 * fixStatsForMultiple(dd1 stats, dd2 stats) as its batch stats.
	 */
	public static DoneData merge(DoneData dd1, DoneData dd2) {
		// This fresh object is the result on the non-ingest path. It is also returned as-is when
		// both records share an OCLC number but neither has batch stats.
		DoneData doneData = new DoneData();
		if (dd1.getActivitySource() == ActivitiesSource.INGEST_FEEDBACK && dd2.getActivitySource() == ActivitiesSource.INGEST_FEEDBACK) {
			if (StringUtils.isNotBlank(dd1.getOclcNumber()) && dd1.getOclcNumber().equals(dd2.getOclcNumber())) {
				if (StringUtils.isNotBlank(dd1.getBatchStatsXml()) && StringUtils.isNotBlank(dd2.getBatchStatsXml())) {
					// keep the later one and combine both batch stats into it
					if (dd1.getTimestamp() > dd2.getTimestamp()) {
						String bls = BatchLoadStatsUtils.fixStatsForMultiple(dd1.getBatchStatsXml(), dd2.getBatchStatsXml());
						dd1.setBatchStatsXml(bls);
						doneData = dd1;
					} else {
						String bls = BatchLoadStatsUtils.fixStatsForMultiple(dd2.getBatchStatsXml(), dd1.getBatchStatsXml());
						dd2.setBatchStatsXml(bls);
						doneData = dd2;
					}
				} // end if batch stats are not blank
				else if (StringUtils.isNotBlank(dd1.getBatchStatsXml())) {
					doneData = dd1;
				} else if (StringUtils.isNotBlank(dd2.getBatchStatsXml())) {
					doneData = dd2;
				}
			} else if (dd1.getTimestamp() > dd2.getTimestamp()) {
				doneData = dd1;
			} else {
				doneData = dd2;
			}
		} // end if both dd1 and dd2 are INGEST_FEEDBACK
		else {
			// LIGHT outranks DARK. If neither record has one of these, the status stays at the
			// DoneData default.
			if (dd1.getRecordStatus() == ActivitiesRecordStatus.LIGHT || dd2.getRecordStatus() == ActivitiesRecordStatus.LIGHT) {
				doneData.setRecordStatus(ActivitiesRecordStatus.LIGHT);
			} else if (dd1.getRecordStatus() == ActivitiesRecordStatus.DARK || dd2.getRecordStatus() == ActivitiesRecordStatus.DARK) {
				doneData.setRecordStatus(ActivitiesRecordStatus.DARK);
			}

			// Each string field takes dd1's value when it is non-blank, otherwise dd2's value.
			doneData.setRecordId(getFirstNotEmptyString(dd1.getRecordId(), dd2.getRecordId()));

			doneData.setFileName(getFirstNotEmptyString(dd1.getFileName(), dd2.getFileName()));

			doneData.setLocalSystemId(getFirstNotEmptyString(dd1.getLocalSystemId(), dd2.getLocalSystemId()));

			doneData.setOclcNumber(getFirstNotEmptyString(dd1.getOclcNumber(), dd2.getOclcNumber()));

			doneData.setBatchStatsXml(getFirstNotEmptyString(dd1.getBatchStatsXml(), dd2.getBatchStatsXml()));

			doneData.setOwnRecordReturn(dd1.isOwnRecordReturn() || dd2.isOwnRecordReturn());

			doneData.setOwnRecordDocument(getFirstNotEmptyString(dd1.getOwnRecordDocument(), dd2.getOwnRecordDocument()));

			doneData.setInformatica(dd1.isInformatica() || dd2.isInformatica());

			// The later timestamp is kept, and the ingest fields come from the side that has them.
			doneData.setTimestamp(Math.max(dd1.getTimestamp(), dd2.getTimestamp()));

			doneData.setLoadedRecord(getFirstNotEmptyString(dd1.getLoadedRecord(), dd2.getLoadedRecord()));

			// This is a null check, not an emptiness check, so an empty list from dd1 wins over a
			// filled list from dd2.
			doneData.setListOfC001(dd1.getListOfC001() != null ? dd1.getListOfC001() : dd2.getListOfC001());

			// Source precedence is ingest, then TrecX, then journal. A pair of remove-dark-bib
			// records therefore ends up as JOURNAL_FEEDBACK.
			if ((dd1.getActivitySource() == ActivitiesSource.INGEST_FEEDBACK || dd2.getActivitySource() == ActivitiesSource.INGEST_FEEDBACK)) {
				doneData.setActivitySource(ActivitiesSource.INGEST_FEEDBACK);
			} else if (dd1.getActivitySource() == ActivitiesSource.TRECX_FEEDBACK || dd2.getActivitySource() == ActivitiesSource.TRECX_FEEDBACK) {
				doneData.setActivitySource(ActivitiesSource.TRECX_FEEDBACK);
			} else {
				doneData.setActivitySource(ActivitiesSource.JOURNAL_FEEDBACK);
			}
		}

		// This runs on every path, so it also overwrites the TrecX fields of dd1 or dd2 when one
		// of them is returned.
		Tuple2<Long, String> trecxData = getTrecXData(dd1, dd2);
		doneData.setTrecxTimestamp(trecxData._1);
		doneData.setTrecxValErrors(trecxData._2);
		return doneData;
	}

	/**
	 * When both records have errors, the one with the larger TrecX timestamp wins and ties go to
	 * dd2. For example, (50, "e1") against (50, "e2") gives (50, "e2"). When only one record has
	 * errors, that record's pair is used. When neither has errors, the result is (0, null).
	 */
	protected static Tuple2<Long, String> getTrecXData(DoneData dd1, DoneData dd2) {
		long timestamp = 0;
		String trecxErrors = null;
		if (StringUtils.isNotBlank(dd1.getTrecxValErrors()) && StringUtils.isNotBlank(dd2.getTrecxValErrors())) {
			if (dd1.getTrecxTimestamp() > dd2.getTrecxTimestamp()) {
				timestamp = dd1.getTrecxTimestamp();
				trecxErrors = dd1.getTrecxValErrors();
			}
			else {
				timestamp = dd2.getTrecxTimestamp();
				trecxErrors = dd2.getTrecxValErrors();
			}
		}
		else {
			// The outer condition failed, so at most one of these two checks can match.
			if (StringUtils.isNotBlank(dd1.getTrecxValErrors())) {
				timestamp = dd1.getTrecxTimestamp();
				trecxErrors = dd1.getTrecxValErrors();
			}
			if (StringUtils.isNotBlank(dd2.getTrecxValErrors())) {
				timestamp = dd2.getTrecxTimestamp();
				trecxErrors = dd2.getTrecxValErrors();
			}
		}

		return new Tuple2<Long, String>(timestamp, trecxErrors);
	}

	/**
	 * Returns null when both strings are blank. For example, (" ", "a") gives "a".
	 */
	private static String getFirstNotEmptyString(String string1, String string2) {
		String output = null;
		if (StringUtils.isNotBlank(string1)) {
			output = string1;
		} else if (StringUtils.isNotBlank(string2)) {
			output = string2;
		}
		return output;
	}

	/**
	 * The collection id goes in after the first dot of the file name. For example, "batch.mrc"
	 * with collection id X gives "batch.X-mrc", and a name without a dot such as "name" gives
	 * "name.X-". If the batch stats are null or have no collectionId tags, substringBetween
	 * returns null and the file name is returned unchanged.
	 */
	public static String getNewFormattedFileName(DoneData doneData) {
		String output = "";
		String profileId = StringUtils.substringBetween(doneData.getBatchStatsXml(), "<collectionId>", "</collectionId>");
		if (StringUtils.isNotBlank(profileId)) {
			output = StringUtils.substringBefore(doneData.getFileName(), ".") + "." + profileId + "-" + StringUtils.substringAfter(doneData.getFileName(), ".");
		}
		else {
			output = doneData.getFileName();
		}
		return output;
	}
}

/*
 * Picks out journal rows that record a bib update whose ingest indexing goes from dark to light,
 * and turns them into activity-log puts and an index message. getActivityRowsFromJournal reads an
 * HBase Result. It returns a JournalData only when the transaction is a BIB UPDATE from data
 * source "xwc", the pre-image's ingestIndexing is dark and the post-image's is light; otherwise it
 * returns null. getPutsForDarkToLight takes that result and builds up to two activity puts, one
 * keyed by the ingest row key and one by the OCLC number. getJsonIndexing builds the matching
 * feedback JSON. The methods are static and share only the constant column names.
 */
package org.fenrotra.ingest.util.journalupdate;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;
import org.fenrotra.ingest.util.ResultUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Journal DarkToLight activity utility class
 */
public class JournalActivitiesUpdateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(JournalActivitiesUpdateUtils.class);

    /**
     * DATA and TRANSACTION are passed as the family argument of ResultUtils.getStringOrNull, the
     * rest as qualifiers; getBytes uses the platform default charset.
     */
    private static final byte[] DATA = "data".getBytes();
    private static final byte[] DATA_SOURCE = "dataSource".getBytes();
    private static final byte[] POST_IMAGE = "postImage".getBytes();
    private static final byte[] PRE_IMAGE = "preImage".getBytes();
    private static final byte[] OCLC_NUMBER = "oclcNumber".getBytes();
    private static final byte[] TRANSACTION = "transaction".getBytes();
    private static final byte[] CREATE_DATE = "createDate".getBytes();
    private static final byte[] TRANSACTION_TYPE = "transactionType".getBytes();
    private static final byte[] PROCESS_ID = "processId".getBytes();
    private static final byte[] TRANSACTION_ID = "transactionId".getBytes();
    private static final byte[] ACTION = "action".getBytes();

    /**
     * This method will filter XML Journal file
     * and extract and return Journal Data for DarkToLight activities.
     *
     * @param record journal row
     * @return the journal data for a dark to light change, or null
     */
    public static JournalData getActivityRowsFromJournal(Result record) {

        JournalData returnData = null;

        String ingestKey = null;
        String ocn = null;
        String createDate = null;

        // All three checks are exact, case-sensitive matches, so a missing cell (null) or a
        // lower-case "update" rejects the row and the method returns null.
        if ("BIB".equals(ResultUtils.getStringOrNull(record, TRANSACTION, TRANSACTION_TYPE))
                && "UPDATE".equals(ResultUtils.getStringOrNull(record, TRANSACTION, ACTION))
                && "xwc".equals(ResultUtils.getStringOrNull(record, DATA, DATA_SOURCE))) {

            ocn = ResultUtils.getStringOrNull(record, TRANSACTION, OCLC_NUMBER);
            String stringCreateDate = ResultUtils.getStringOrNull(record, TRANSACTION, CREATE_DATE);

            if (stringCreateDate != null) {
                try {
                    // The date is read as an eight-digit day, a space and a time with
                    // milliseconds, in the JVM default time zone, and is kept as epoch
                    // milliseconds in decimal; if parsing fails, createDate stays null and the row
                    // is still used.
                    createDate = Long.toString(new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS")
                            .parse(stringCreateDate).getTime());
                } catch (ParseException e) {
                    // eat it
                }
            }

            boolean preIsDark = false;

            String preImageStr = ResultUtils.getStringOrNull(record, DATA, PRE_IMAGE);
            // substringBetween gives null when the image or either tag is missing, and isNotBlank
            // treats null as blank, so such a row is simply not dark; only the first bibIngest
            // block is read.
            String preIngestString = StringUtils.substringBetween(preImageStr, "<bibIngest>", "</bibIngest>");
            if (StringUtils.isNotBlank(preIngestString)) {
                String preIngestValue = StringUtils.substringBetween(preIngestString, "<ingestIndexing>", "</ingestIndexing>");
                if (StringUtils.isNotBlank(preIngestValue)) {
                    // The value is trimmed and compared ignoring case, so " Dark " counts as dark.
                    if (preIngestValue.trim().equalsIgnoreCase("dark")) {

                        preIsDark = true;

                        // ingestKey is null when there is no ingestRowKey tag, and a JournalData
                        // is still built with that null key.
                        ingestKey = StringUtils.substringBetween(preIngestString, "<ingestRowKey>", "</ingestRowKey>");
                    }
                }
            }

            // The post-image is read only when the pre-image was dark; a dark-to-dark or
            // light-to-light update returns null.
            if (preIsDark) {
                // check post image value
                String postImageStr = ResultUtils.getStringOrNull(record, DATA, POST_IMAGE);
                String postIngestString = StringUtils.substringBetween(postImageStr, "<bibIngest>", "</bibIngest>");
                if (StringUtils.isNotBlank(postIngestString)) {
                    String postIngestValue = StringUtils.substringBetween(postIngestString, "<ingestIndexing>", "</ingestIndexing>");
                    if (StringUtils.isNotBlank(postIngestValue)) {
                        if (postIngestValue.trim().equalsIgnoreCase("light")) {
                            // Returning a JournalData here, with processId and transactionId read
                            // from the transaction family, is the only way this method returns
                            // non-null.
                            returnData = new JournalData(ingestKey, ocn, createDate,
                                    ResultUtils.getStringOrNull(record, TRANSACTION, PROCESS_ID),
                                    ResultUtils.getStringOrNull(record, TRANSACTION, TRANSACTION_ID));
                        }
                    }
                }
            }

        }

        return returnData;
    }


    /**
     * Create log activity rows for a dark to
     * light conversion.
     *
     * @param journalData journal data of the conversion
     * @return puts keyed by row, empty if journalData is null
     */
    public static List<Tuple2<ImmutableBytesWritable, Put>> getPutsForDarkToLight(JournalData journalData) {

        // With a null journalData the list stays empty, so callers can pass the result of
        // getActivityRowsFromJournal directly.
        List<Tuple2<ImmutableBytesWritable, Put>> puts = new ArrayList<Tuple2<ImmutableBytesWritable, Put>>();

        if (journalData != null) {
            // log for Ingest table rowKey
            Map<ActivitiesColumns, String> mapToLoad = new HashMap<ActivitiesColumns, String>();

            mapToLoad.put(ActivitiesColumns.OCLC_NUMBER, journalData.getOclcNumber());
            mapToLoad.put(ActivitiesColumns.PROCESS_ID, journalData.getProcessId());
            mapToLoad.put(ActivitiesColumns.TRANSACTION_ID, journalData.getTransactionId());
            mapToLoad.put(ActivitiesColumns.DATA_TYPE, "bib");
            mapToLoad.put(ActivitiesColumns.RECORD_STATUS, ActivitiesRecordStatus.LIGHT.getValue());

            // The row key is the ingest key, the timestamp argument is the epoch-millis string
            // from the journal, and the "ingest" label and the feedback source are passed through
            // to ActivitiesPutBuilder.
            Put logPut = ActivitiesPutBuilder.getPutFromMap(
                    journalData.getIngestKey(),
                    journalData.getCreateDate(),
                    "ingest", ActivitiesSource.JOURNAL_FEEDBACK.getValue(),
                    mapToLoad
            );

            // A null put from the builder is skipped, so the list holds zero, one or two tuples;
            // each tuple's key wraps the put's own row bytes.
            if (logPut != null) {
                puts.add(new Tuple2<ImmutableBytesWritable, Put>(new ImmutableBytesWritable(logPut.getRow()), logPut));
            }

            // A fresh map keeps OCLC_NUMBER out of the second log, which carries INGEST_KEY in its
            // place.
            mapToLoad = new HashMap<ActivitiesColumns, String>();

            // log for OCLC Worldcat Input
            mapToLoad.put(ActivitiesColumns.INGEST_KEY, journalData.getIngestKey());
            mapToLoad.put(ActivitiesColumns.PROCESS_ID, journalData.getProcessId());
            mapToLoad.put(ActivitiesColumns.TRANSACTION_ID, journalData.getTransactionId());
            mapToLoad.put(ActivitiesColumns.DATA_TYPE, "bib");
            // The second put is keyed "OCN::" plus the OCLC number, so number 12345 gives row
            // "OCN::12345", and it is labelled "worldcat".
            mapToLoad.put(ActivitiesColumns.RECORD_STATUS, ActivitiesRecordStatus.LIGHT.getValue());


            // Create log for OCN
            logPut = ActivitiesPutBuilder.getPutFromMap("OCN::" + journalData.getOclcNumber(),
                    journalData.getCreateDate(),
                    "worldcat", ActivitiesSource.JOURNAL_FEEDBACK.getValue(),
                    mapToLoad
            );

            if (logPut != null) {
                puts.add(new Tuple2<ImmutableBytesWritable, Put>(new ImmutableBytesWritable(logPut.getRow()), logPut));
            }
        }

        return puts;

    }

    /**
     * Get Elastic Search json from of the input JournalData
     *
     * @param journalData JournalData
     * @return Elastic index message
     */
    public static String getJsonIndexing(JournalData journalData) {

        // journalData must not be null here; for ingest key "k1" the result is
        // {"record_id":"k1","feedback":{"light":1,"dark":0}}.
        JsonObject ret = new JsonObject();
        ret.addProperty("record_id", journalData.getIngestKey());
        JsonObject feedback = new JsonObject();
        feedback.addProperty("light", 1);
        feedback.addProperty("dark", 0);

        ret.add("feedback", feedback);


        return ret.toString();

    }

}

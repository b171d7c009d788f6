/*
 * Turns ingest feedback into lists of HBase Puts, each paired with its row key wrapped in an
 * ImmutableBytesWritable inside a scala Tuple2. Bib feedback comes from an ingest message and its
 * activity, and holding feedback comes from a tab-separated text line. Both paths fill a column
 * map and pass it to ActivitiesPutBuilder.getPutFromMap with a row key, a timestamp, the label
 * "ingest" or "worldcat", and the INGEST_FEEDBACK source. A Put is kept only when the builder
 * returns one. A second row keyed "OCN::" plus the OCLC number is added only when the status and
 * number qualify.
 */
package org.fenrotra.ingest.util.feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.fenrotra.ingest.elasticsearch.adapters.IngestActivityAdapter;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;
import org.fenrotra.ingest.util.IngestActivity;

import scala.Tuple2;

/**
 * A class to get the FeedbackGenerator put list. 
 *
 */
public class FeedbackGenerator {

    /**
     * Returns zero to two Puts: first the row keyed by the message record ID, then the OCN row.
     * The OCN row is added only when the OCN is non-blank and the final status is SUCCESS, DARK or
     * LIGHT. Both rows use startEpochDate unchanged as the timestamp.
     */
    public static List<Tuple2<ImmutableBytesWritable, Put>> getIngestFeedbackPutList(
            IngestMessageAdapter ima,
            IngestActivity ingestActivity,
            String startEpochDate) {

        IngestActivityAdapter iaa = new IngestActivityAdapter(ingestActivity);

        List<Tuple2<ImmutableBytesWritable, Put>> tuple2List = new ArrayList<>();

	    // get record status from the message's own job status (getJobStatus gives a display text)
	    String jobStatus = ima.getJobStatusName();
            // A job status found in neither the waiting list nor the error list counts as SUCCESS,
            // so every branch leaves recordStatus non-null.
            ActivitiesRecordStatus recordStatus = null;
            if (IngestMessageAdapter.JOB_STATUS_WAITING_LIST.contains(jobStatus))
        	recordStatus = ActivitiesRecordStatus.WAITING;
            else if (IngestMessageAdapter.JOB_STATUS_ERROR_LIST.contains(jobStatus))
                recordStatus = ActivitiesRecordStatus.ERROR;
            else
        	// successful end of job
                recordStatus = ActivitiesRecordStatus.SUCCESS;

        
            // The light and dark flags override the job-derived status, and dark is checked last,
            // so it wins when both are set. For example, an ERROR job whose activity is light ends
            // up LIGHT, which then also qualifies for the OCN row.
            if (ingestActivity.isLight())
        	recordStatus = ActivitiesRecordStatus.LIGHT;
            if (ingestActivity.isDark())
        	recordStatus = ActivitiesRecordStatus.DARK;


            // build the activities table entry
            Map<ActivitiesColumns, String> ingestPutMap = new HashMap<>();


            ingestPutMap.put(ActivitiesColumns.RECORD_STATUS, recordStatus.getValue());

            // The data type and doc type are fixed for this path, whereas the holding path writes
            // "hold" as its data type.
            ingestPutMap.put(ActivitiesColumns.DATA_TYPE, "bib");
            ingestPutMap.put(ActivitiesColumns.DOC_TYPE, "xml");

            ingestPutMap.put(ActivitiesColumns.INGEST_PROFILE, ingestActivity.getIngestProfile());

            ingestPutMap.put(ActivitiesColumns.BATCH_STATS, ingestActivity.getBatchStats());

            ingestPutMap.put(ActivitiesColumns.OWN_RECORD_RETURN,
        	    Boolean.toString(ingestActivity.isOwnRecordReturn()));
            
            ingestPutMap.put(ActivitiesColumns.OWN_RECORD_DOCUMENT,
        	    ingestActivity.getOwnRecordDocument());
            ingestPutMap.put(ActivitiesColumns.IS_INFORMATICA, 
        	    ingestActivity.getIsInformatica());

            
            // DOCUMENT stores the full message text, and the OCN row repeats it.
            ingestPutMap.put(ActivitiesColumns.DOCUMENT,
        	    ima.getIngestMessageString());

            ingestPutMap.put(ActivitiesColumns.FILENAME, ima.getFileName() );

            ingestPutMap.put(ActivitiesColumns.LOCAL_SYSTEM_ID,
        	    iaa.getLocalSystemId());

            ingestPutMap.put(ActivitiesColumns.OCLC_NUMBER, iaa.getOcn());


            // The row key is the message record ID, which the OCN row later stores as INGEST_KEY
            // so it can point back here.
            Put ingestPut = ActivitiesPutBuilder.getPutFromMap(ima.getRecordID(),
        	    startEpochDate, "ingest",
        	    ActivitiesSource.INGEST_FEEDBACK.getValue(), ingestPutMap);

            // A null result from the builder is dropped silently, so the list can be shorter than
            // the number of maps built.
            if (ingestPut != null) {
        	tuple2List.add( new Tuple2<>(
        	    new ImmutableBytesWritable(ingestPut.getRow()), ingestPut));
            }


            // build the ocn activities table entry
            if (StringUtils.isNotBlank(iaa.getOcn())
                    && (ActivitiesRecordStatus.SUCCESS == recordStatus
                        || ActivitiesRecordStatus.DARK == recordStatus
                        || ActivitiesRecordStatus.LIGHT == recordStatus)) {

        	// Unlike the ingest map, this one has no OWN_RECORD_*, IS_INFORMATICA or OCLC_NUMBER
        	// columns, because the OCN is carried in the row key instead.
        	Map<ActivitiesColumns, String> ocnPutMap = 
        		new HashMap<>();

        	ocnPutMap.put(ActivitiesColumns.RECORD_STATUS, recordStatus.getValue());

        	ocnPutMap.put(ActivitiesColumns.DATA_TYPE, "bib");
        	ocnPutMap.put(ActivitiesColumns.DOC_TYPE, "xml");

        	ocnPutMap.put(ActivitiesColumns.INGEST_PROFILE,
        	    ingestActivity.getIngestProfile());

        	ocnPutMap.put(ActivitiesColumns.BATCH_STATS,
        	    ingestActivity.getBatchStats());

        	ocnPutMap.put(ActivitiesColumns.DOCUMENT,
        	    ima.getIngestMessageString());

        	ocnPutMap.put(ActivitiesColumns.FILENAME, ima.getFileName() );

        	ocnPutMap.put(ActivitiesColumns.LOCAL_SYSTEM_ID,
        	    iaa.getLocalSystemId());

        	ocnPutMap.put(ActivitiesColumns.INGEST_KEY,
        	    ima.getRecordID());


        	// With an OCN of "12345" the row key becomes "OCN::12345".
        	Put ocnPut = ActivitiesPutBuilder.getPutFromMap("OCN::" + iaa.getOcn(),
        	    startEpochDate, "worldcat",
        	    ActivitiesSource.INGEST_FEEDBACK.getValue(), ocnPutMap);

        	if (ocnPut != null) {
        	    tuple2List.add(new Tuple2<>(
        		    new ImmutableBytesWritable(ocnPut.getRow()), ocnPut));
        	}

            }


	    return tuple2List;

    }


    /**
     * Expects input of the form "key\tdocument". With no tab, the key is the whole input and the
     * document is the empty string, so no OCLC number is found and only the ingest row is
     * attempted.
     */
    public static List<Tuple2<ImmutableBytesWritable, Put>> getHoldingPutList(
            String input, String startEpochDate) {

	    List<Tuple2<ImmutableBytesWritable, Put>> tuple2List = new ArrayList<>();

	    // parse input
	    String key = StringUtils.substringBefore(input,  "\t");
	    String value = StringUtils.substringAfter(input, "\t");

	    // This gives null when either tag is missing, and the OCLC_NUMBER column then gets a null
	    // value.
	    String oclcNumber = StringUtils.substringBetween(value, "<oclcNumber>", "</oclcNumber>");
	    
	    // Holding rows are stamped one unit after startEpochDate, e.g. "1500000000000" becomes
	    // "1500000000001". A non-numeric value makes parseLong throw NumberFormatException.
	    Long rowTimestamp = Long.parseLong(startEpochDate) + 1L;

	    
            // build the holding activities table entry
            Map<ActivitiesColumns, String> ingestPutMap = 
        	    new HashMap<>();

            ingestPutMap.put(ActivitiesColumns.DOCUMENT, value);

            ingestPutMap.put(ActivitiesColumns.OCLC_NUMBER, oclcNumber);
            
            ingestPutMap.put(ActivitiesColumns.DATA_TYPE, "hold");
            
            ingestPutMap.put(ActivitiesColumns.DOC_TYPE, "xml");

            // The row key is the text before the tab, and the bumped timestamp is passed as a
            // string.
            Put ingestPut = ActivitiesPutBuilder.getPutFromMap(key,
        	    Long.toString(rowTimestamp), "ingest",
        	    ActivitiesSource.INGEST_FEEDBACK.getValue(), ingestPutMap);

            if (ingestPut != null) {
        	tuple2List.add(new Tuple2<>(
        	    new ImmutableBytesWritable(ingestPut.getRow()), ingestPut));
            }
    	

            // check for non-error
            if ("0".equals(StringUtils.substringBetween(value, "<status>"
        	    ,"</status>")) && StringUtils.isNotBlank(oclcNumber)) { 

        	    // build the ocn holding activities table entry
        	    Map<ActivitiesColumns, String> ocnPutMap = 
        		    new HashMap<>();

        	    // Only a status of exactly "0" with an OCLC number gets this OCN row. A missing
        	    // status tag yields null and skips it.
        	    ocnPutMap.put(ActivitiesColumns.DOCUMENT, value);
        	    // INGEST_KEY links the OCN holding row back to the ingest row key.
        	    ocnPutMap.put(ActivitiesColumns.INGEST_KEY, key);
        	    ocnPutMap.put(ActivitiesColumns.DATA_TYPE, "hold");
        	    ocnPutMap.put(ActivitiesColumns.DOC_TYPE, "xml");

        	    // Both rows of this method share the same bumped timestamp.
        	    Put ocnPut = ActivitiesPutBuilder.getPutFromMap("OCN::" + oclcNumber,
        	    	Long.toString(rowTimestamp), "worldcat",
        	    	ActivitiesSource.INGEST_FEEDBACK.getValue(), ocnPutMap);

        	    if (ocnPut != null) {
        		tuple2List.add(new Tuple2<>(
        	    	    new ImmutableBytesWritable(ocnPut.getRow()), ocnPut));
        	    }
            }

	    // The ingest row, if built, always comes before the OCN row.
	    return tuple2List;
    }
}

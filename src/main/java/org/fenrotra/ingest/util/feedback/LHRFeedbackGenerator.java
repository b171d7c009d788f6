/*
 * Builds the HBase Puts for local holdings record (LHR) feedback from a single ingest message. The
 * first Put is keyed by the message record ID. When the message reports it was loaded, a second
 * Put is keyed "LHR::" plus the 001 record ID. Both use the given timestamp and the LHR_FEEDBACK
 * source.
 */
package org.fenrotra.ingest.util.feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;

import scala.Tuple2;

public class LHRFeedbackGenerator {

    /**
     * The record status is read twice, and getValue is called on it both times, so
     * ima.getRecordStatus() must not be null.
     */
    public static List<Tuple2<ImmutableBytesWritable, Put>> getLHRFeedbackPutList(
            IngestMessageAdapter ima,
            String timestamp) {

	    List<Tuple2<ImmutableBytesWritable, Put>> tuple2List = new ArrayList<>();

            // build the ingest activities entry
            Map<ActivitiesColumns, String> ingestPutMap = new HashMap<>();
            ingestPutMap.put(ActivitiesColumns.DATA_TYPE, "lhr");
            ingestPutMap.put(ActivitiesColumns.DOC_TYPE, "xml");          	
            ingestPutMap.put(ActivitiesColumns.RECORD_STATUS, ima.getRecordStatus().getValue());
            ingestPutMap.put(ActivitiesColumns.DOCUMENT, ima.getIngestMessageString());
            ingestPutMap.put(ActivitiesColumns.LHR_DOCUMENT, ima.getRecord());
            // LHR_ID is stored only on the ingest row, because the worldcat row carries the same
            // ID in its key.
            ingestPutMap.put(ActivitiesColumns.LHR_ID, ima.get001RecordId());
            ingestPutMap.put(ActivitiesColumns.FILENAME, ima.getFileName());

            Put ingestPut = ActivitiesPutBuilder.getPutFromMap(ima.getRecordID(),
        	    timestamp, "ingest",
        	    ActivitiesSource.LHR_FEEDBACK.getValue(), ingestPutMap);

            if (ingestPut != null) {
        	tuple2List.add( new Tuple2<>(
        	    new ImmutableBytesWritable(ingestPut.getRow()), ingestPut));
            }
            
            // If loaded add a worldcat entry
            if (ima.isLoaded()) {
                // This map swaps LHR_ID for INGEST_KEY, which points back to the ingest row.
                Map<ActivitiesColumns, String> lhrPutMap = new HashMap<>();
                lhrPutMap.put(ActivitiesColumns.DATA_TYPE, "lhr");
                lhrPutMap.put(ActivitiesColumns.DOC_TYPE, "xml");	
                lhrPutMap.put(ActivitiesColumns.RECORD_STATUS, ima.getRecordStatus().getValue());
                lhrPutMap.put(ActivitiesColumns.DOCUMENT, ima.getIngestMessageString());
                lhrPutMap.put(ActivitiesColumns.LHR_DOCUMENT, ima.getRecord());
                lhrPutMap.put(ActivitiesColumns.INGEST_KEY, ima.getRecordID());
                lhrPutMap.put(ActivitiesColumns.FILENAME, ima.getFileName());
                
                // With a 001 ID of "987" the row key becomes "LHR::987".
                Put lhrPut = ActivitiesPutBuilder.getPutFromMap("LHR::" + ima.get001RecordId(),
                	timestamp, "worldcat",
                	ActivitiesSource.LHR_FEEDBACK.getValue(), lhrPutMap);

                // As with the ingest row, a null Put from the builder is skipped.
                if (lhrPut != null) {
                    tuple2List.add(new Tuple2<>(
                        new ImmutableBytesWritable(lhrPut.getRow()), lhrPut));
                }
            }

	    return tuple2List;

    }

}

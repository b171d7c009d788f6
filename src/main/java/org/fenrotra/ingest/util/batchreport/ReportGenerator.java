/*
 * Turns one processed record's outcome (its DoneData and BatchLoadStats) into lines on the
 * BatchReportOutput writers, HBase puts and job summary files. buildBatchStats folds a record's
 * stats into a running total, and for dark records with exceptions it also writes their stats XML.
 * writeXrefFiles sends the local-id/OCN pair to the Informatica, dark or light cross-reference
 * writer. writeOwnRecordReturn rewrites a decoded MARC record's 035 and writes it out.
 * createCounterOutput reports the per-writer counts those writes build up, so it reflects only
 * what was written before it is called.
 */
package org.fenrotra.ingest.util.batchreport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.spark.Accumulator;
import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;
import org.fenrotra.ingest.batchloadstats.BatchLoadStats;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;
import org.fenrotra.ingest.util.CustomCountHashMap;
import org.fenrotra.ingest.util.writers.HDFSFileWritter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(ReportGenerator.class);
    /**
     * Created on the first own-record return that gets past the record checks, then reused for
     * every later call.
     */
    private static MarcFactory MARC_FACTORY = null;
    /**
     * Prepended to the OCN to form the 035 $a value, e.g. OCN 12345 becomes "(OCoLC)12345".
     */
    private static final String OCLC_PREFIX = "(OCoLC)";

    /**
     * A null blsNew leaves everything untouched. Otherwise the identity fields are copied over on
     * every call, so blsTotal keeps those of the latest record. The record's stats are merged with
     * doneData before their counts are added to blsTotal.
     */
    public static void buildBatchStats(BatchLoadStats blsTotal, BatchReportOutput batchReportOutput, DoneData doneData, BatchLoadStats blsNew) {
        if(blsNew != null) {
             blsTotal.setBatchDataType(blsNew.getBatchDataType());
             blsTotal.setInstSymbol(blsNew.getInstSymbol());
             blsTotal.setGroupSymbol(blsNew.getGroupSymbol());
             blsTotal.setCollectionId(blsNew.getCollectionId());
             blsTotal.setInputFileName(blsNew.getInputFileName());
             BatchLoadStatsUtils.mergeDataFromTrecx(blsNew, doneData);
             BatchLoadStatsUtils.mergeCounts(blsTotal, blsNew);

             // removeCounts acts on blsNew only after mergeCounts has already folded it into
             // blsTotal. The XML written therefore reflects blsNew after removal.
             if (doneData.getRecordStatus() == ActivitiesRecordStatus.DARK && BatchLoadStatsUtils.hasExceptions(blsNew)) {
                 BatchLoadStatsUtils.removeCounts(blsNew);
                 batchReportOutput.write(BatchReportOutput.Writer.BATCH_STATS, BatchLoadStatsUtils.getBatchLoadStatsXml(blsNew));
             }
        }
    }
    
    /**
     * The three branches are exclusive: Informatica first, then dark, then light or holding
     * activity. A null bls writes nothing, and doneData is dereferenced without a check.
     */
    public static void writeXrefFiles(BatchReportOutput batchReportOutput, DoneData doneData, BatchLoadStats bls) {
        if(bls != null){                        
            LOG.info("LocalSystemId = " + bls.getLocalSystemId() + " *** OCN = " + bls.getAssignedOclcNumber());
            // Informatica records need a non-blank OCN. They always get the unresolved ES JSON,
            // and DARK_OCN as well when dark. Their xref goes to INFORMATICA_XREF whether they are
            // dark or light.
            if (doneData.isInformatica()) {
                if (StringUtils.isNotBlank(doneData.getOclcNumber())) {
                        String esData = getUnresolvedJson(doneData.getRecordId());
                        batchReportOutput.write(BatchReportOutput.Writer.ES_OUTPUT, esData);
                        if(doneData.getRecordStatus() == ActivitiesRecordStatus.DARK) {
                            batchReportOutput.write(BatchReportOutput.Writer.DARK_OCN, doneData.getOclcNumber());
                        }
                        if (StringUtils.isNotBlank(doneData.getLocalSystemId())) {
                            // The xref line is tab-separated, e.g. local id "abc" and OCN "123"
                            // give "abc\t123".
                            String output = (doneData.getLocalSystemId()) + '\t' + (doneData.getOclcNumber());
                            batchReportOutput.write(BatchReportOutput.Writer.INFORMATICA_XREF, output);
                        }
                }
            }else if (doneData.getRecordStatus() == ActivitiesRecordStatus.DARK) {
                if (StringUtils.isNotBlank(doneData.getOclcNumber())) {
                        String esData = getUnresolvedJson(doneData.getRecordId());
                        batchReportOutput.write(BatchReportOutput.Writer.ES_OUTPUT, esData);
                        batchReportOutput.write(BatchReportOutput.Writer.DARK_OCN, doneData.getOclcNumber());
                        if (StringUtils.isNotBlank(doneData.getLocalSystemId())) {
                            String output = (doneData.getLocalSystemId()) + '\t' + (doneData.getOclcNumber());
                            batchReportOutput.write(BatchReportOutput.Writer.DARK_XREF, output);
                        }
                }
                // The c001 list is written for every non-Informatica dark record, even when its
                // OCN is blank.
                if (doneData != null) {
                    writeLbdsDone(batchReportOutput, doneData.getListOfC001());
                }
            } else if ((doneData.getRecordStatus() == ActivitiesRecordStatus.LIGHT || bls.getHoldingCanceled() > 0 || bls.getHoldingAlreadyCanceled() > 0 || bls.getHoldingSet() > 0 || bls.getHoldingAlreadySet() > 0 || StringUtils.isNotBlank(bls.getMatchedOclcNumber()) || StringUtils.isNotBlank(bls.getAssignedOclcNumber())) && StringUtils.isNotBlank(doneData.getOclcNumber()) && StringUtils.isNotBlank(doneData.getLocalSystemId())) {
                    String output = (doneData.getLocalSystemId()) + '\t' + (doneData.getOclcNumber());
                    batchReportOutput.write(BatchReportOutput.Writer.LIGHT_XREF, output);
            }
        }
    }
    
    /**
     * Returns the text between the first "<c001...>" opening tag and the next "</c001". For
     * "<r><c001 x=\"1\">ocm9</c001></r>" that is "ocm9", and "<c001></c001>" gives "". It returns
     * null when there is no opening tag, no '>' after it, or no closing tag.
     */
    public static String getCdf001FieldContents(String lbdCdfRecord) {
        int start = lbdCdfRecord.indexOf("<c001");
        String _001Field = null;
        if (start >= 0)
            start = lbdCdfRecord.indexOf(">", start);
        if (start > 0) {
            start++;
            int end = lbdCdfRecord.indexOf("</c001", start);
            if (end > 0)
                _001Field = lbdCdfRecord.substring(start, end);
        }
        return _001Field;
    } 
    

    /**
     * A null or empty list writes nothing, and blank entries are skipped. Duplicate entries are
     * each written.
     */
    public static void writeLbdsDone(BatchReportOutput batchReportOutput, List<String> listOfC001) {
        if (listOfC001 != null && listOfC001.size() > 0) {
            for (String c001 : listOfC001) {
                if (StringUtils.isNotBlank(c001))
                    batchReportOutput.write(BatchReportOutput.Writer.DARK_LBD, c001);
            }
        }
    }
    
    /**
     * Only dark records produce a Put. It marks the row keyed by recordId with data type "bib" and
     * unresolved "true", with INGEST_FEEDBACK as the source. Other statuses leave the table
     * untouched.
     */
    public static void setDarkRecordsUnResolved(DoneData doneData, String timestamp, Table table) throws IOException {
        Put put = null;
        if (doneData.getRecordStatus() == ActivitiesRecordStatus.DARK) {
            Map<ActivitiesColumns, String> putMap = new HashMap<ActivitiesColumns, String>();
            putMap.put(ActivitiesColumns.DATA_TYPE, "bib");
            putMap.put(ActivitiesColumns.IS_UNRESOLVED, "true");
            put = ActivitiesPutBuilder.getPutFromMap(doneData.getRecordId(), timestamp, "ingest", ActivitiesSource.INGEST_FEEDBACK.getValue(), putMap);
        }
        if (put != null)
            table.put(put);
    }
    
    /**
     * Expects all five listed writers to be present in the batch writer map. The summary itself
     * goes out through the FILE_COUNTS writer.
     */
    public static void createCounterOutput(BatchReportOutput batchReportOutput) {
        StringBuilder out = new StringBuilder();
        out.append("Counts outputs\n").append("===================\n")
        .append("Light xRefs  : " + Integer.toString(batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.LIGHT_XREF).getCount()) + "\n")
        .append("Dark xRefs   : " + Integer.toString(batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.DARK_XREF).getCount()) + "\n")
        .append("Dark Ocns    : " + Integer.toString(batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.DARK_OCN).getCount()) + "\n")
        .append("Dark Lbds    : " + Integer.toString(batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.DARK_LBD).getCount()) + "\n")
        .append("Batch Stats  : " + Integer.toString(batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.BATCH_STATS).getCount()) + "\n")
        .append("Own Record   : " + Integer.toString(batchReportOutput.getOwnRecordReturnWriter().getCount()) + "\n");
        batchReportOutput.write(BatchReportOutput.Writer.FILE_COUNTS, out.toString());
       
    }

    /**
     * Writes to basePath + "/countOutput/job-report.txt", one line per accumulator. A null entry
     * gives an empty line, an unnamed one "Counter:  0", and one named "records" holding 7 gives
     * "records:  7".
     */
    public static void writeJobCountReport(List<Accumulator<Integer>> accumulatorList, String basePath) {
        BufferedWriter bufferedWriter = HDFSFileWritter.getWriter(basePath + "/countOutput/job-report.txt");
        HDFSFileWritter.write(bufferedWriter, "Job Count Totals");
        HDFSFileWritter.write(bufferedWriter, "================");
        for(Accumulator<Integer> accumulator : accumulatorList) {
            String out = ""; 
            if(accumulator != null) {
                String countName = "Counter";
                int count = 0;
                if(accumulator != null && accumulator.name().isDefined()) {
                    countName = accumulator.name().get();
                    count = accumulator.value();
                }
                out = countName + ":  " + Integer.toString(count);
            }
            HDFSFileWritter.write(bufferedWriter, out);
        }
        // The writer is closed only after every accumulator has been written.
        HDFSFileWritter.close(bufferedWriter);
    }
    
    /**
     * Runs only when stats exist, an own-record return was asked for with a non-blank document,
     * the record is not dark, and exactly one holding was set or already set. The document is
     * Base64-encoded MARC, and only its first record is read.
     */
    public static void writeOwnRecordReturn(DoneData doneData, BatchReportOutput batchReportOutput, BatchLoadStats batchLoadStats, CustomCountHashMap ownRecordReturnCounts) {
        if( batchLoadStats != null && doneData.isOwnRecordReturn() && StringUtils.isNotBlank(doneData.getOwnRecordDocument()) && doneData.getRecordStatus() != ActivitiesRecordStatus.DARK && (batchLoadStats.getHoldingSet() == 1 || batchLoadStats.getHoldingAlreadySet() == 1)) {
            try {
                byte[] decodedRecord = Base64.decodeBase64(doneData.getOwnRecordDocument());
                ByteArrayInputStream recordBytes = new ByteArrayInputStream(decodedRecord);
                MarcReader reader = new MarcStreamReader(recordBytes);
                Record record = reader.hasNext() ? reader.next() : null;
                // An empty stream or a record with no data fields is logged and skipped, and
                // nothing is counted.
                if (record != null && record.getDataFields().size() > 0) {
                    if(MARC_FACTORY == null) {
                        MARC_FACTORY = MarcFactory.newInstance();
                    }
                    String ocnData = OCLC_PREFIX + doneData.getOclcNumber() ;
                    List<VariableField> fields = record.getVariableFields("035");
                    if (fields != null) {
                        VariableField existingField = null;
                        // Compares each 035's trimmed $a with the prefixed OCN. Only the first
                        // match is taken.
                        for (VariableField field : fields) {
                            DataField dField = (DataField) field;
                            if (dField.getSubfield('a') != null && dField.getSubfield('a').getData() != null && ocnData.equals(dField.getSubfield('a').getData().trim())){
                                 existingField = field;
                                 break;
                            }
                        }
                        // The matching 035 is removed before get035Position runs, so the insert
                        // index is computed on the list as it stands after the removal. The record
                        // ends up with one 035 carrying this OCN, placed ahead of the first data
                        // field tagged 035 or higher, or last when there is none.
                        if (existingField != null)
                            record.removeVariableField(existingField);
                        DataField dataField = MARC_FACTORY.newDataField("035", ' ', ' ');
                        dataField.addSubfield(MARC_FACTORY.newSubfield('a', ocnData));
                        record.getDataFields().add(get035Position(record), dataField);
                    }else {                               
                        DataField dataField = MARC_FACTORY.newDataField("035", ' ', ' ');
                        dataField.addSubfield(MARC_FACTORY.newSubfield('a', ocnData));
                        record.addVariableField(dataField);
                    }
                    batchReportOutput.getOwnRecordReturnWriter().write(record);
                    // Counts are keyed by institution symbol, falling back to the group symbol
                    // when it is blank.
                    ownRecordReturnCounts.increment((StringUtils.isNotBlank(batchLoadStats.getInstSymbol())? batchLoadStats.getInstSymbol():batchLoadStats.getGroupSymbol()));
                } else {
                    LOG.info("Error creating marc return record: " + "'" + doneData.getOwnRecordDocument() + "'");
                }
            } catch (Exception e) {
                LOG.info("Exception while creating marc return record: " + "'" + doneData.getOwnRecordDocument() + "'");
                LOG.info("Exception: {}", e);
            }       
        }
    }
    
    // Index of the first data field whose numeric tag is 035 or higher; the end if there is none.
    private static int get035Position(Record record) {
        // Starting at the size makes the new 035 go last when no tag reaches 035.
        int pos = record.getDataFields().size();
        int fieldPos = 0;
        for (DataField dField : record.getDataFields()) {
            int field = 0;
            try {
                field = Integer.parseInt(dField.getTag());
            } catch (NumberFormatException e) {
                // non-numeric tags are treated as 0
            } 
            // A tag of 035 itself stops the scan, so the new field lands ahead of any remaining
            // 035s. With tags 010, 020, 040 the result is 2. Non-numeric tags parse as 0 and never
            // stop the scan.
            if (field >= 35) {
                pos = fieldPos;
                break;
            } 
            fieldPos++;
        } 
        return pos;
    }

    /**
     * Gives compact JSON such as
     * {"record_id":"k1","feedback":{"unresolved":1,"errors":[]},"lhr_feedback":{"errors":[]},"lbd_feedback":{"errors":[]}}.
     * A fresh object is built for each section, so reusing the variable shares nothing.
     */
    public static String getUnresolvedJson(String ingestKey) {
        JsonObject jo = new JsonObject();
        jo.addProperty("record_id", ingestKey);
        JsonObject feedback = new JsonObject(); 
        feedback.addProperty("unresolved", 1);
        feedback.add("errors", new JsonArray());
        jo.add("feedback", feedback);
        feedback = new JsonObject();
        feedback.add("errors", new JsonArray());
        jo.add("lhr_feedback", feedback);
        feedback = new JsonObject();
        feedback.add("errors", new JsonArray());
        jo.add("lbd_feedback", feedback);
        return jo.toString();
    }

}

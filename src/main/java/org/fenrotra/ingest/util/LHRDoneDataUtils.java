package org.fenrotra.ingest.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;

import scala.Tuple3;

public class LHRDoneDataUtils {
	
	
	/**
	 * Builds LHRDoneData from an Activities row whose file name is in the done list, either from an
	 * LHR batch stats row or from a light/gray LHR ingest feedback row
	 * 
	 * @param result - HBase Result of the Activities row
	 * @param doneFiles - names of the files that are done
	 * @return - the LHRDoneData or null if the row does not qualify
	 */
    public static LHRDoneData getLHRDoneDataFromResult(Result result, List<String> doneFiles){    	
    	LHRDoneData lhrDoneData = null;
    	String fileName = ResultUtils.getStringOrNull( result,  ActivitiesColumns.FILENAME.getColumnBytes() );
    	// Only rows whose fileName is exactly, case-sensitively, in doneFiles are considered.
    	// doneFiles must not be null.
    	if(StringUtils.isNotBlank(fileName) && doneFiles.contains( fileName )){
    		// Batch-stats rows need source "lhrbatchstats", type "worldcat" and dataType "lhr",
    		// which is what getBatchStatsPut writes.
    		if(ActivitiesSource.LHR_BATCH_STATS.getValue().equals( ResultUtils.getStringOrNull( result, ActivitiesColumns.SOURCE.getColumnBytes() ))
    				&& "worldcat".equals( ResultUtils.getStringOrNull( result, ActivitiesColumns.TYPE.getColumnBytes() ))
    				&& ActivitiesValues.LHR_DATA_TYPE.equals( ResultUtils.getStringOrNull( result, ActivitiesColumns.DATA_TYPE.getColumnBytes() ))){
	    		String document = ResultUtils.getStringOrNull( result, ActivitiesColumns.DOCUMENT.getColumnBytes() );
	    		String timestamp = ResultUtils.getStringOrNull( result, ActivitiesColumns.FILE_TIMESTAMP.getColumnBytes() );
	    		String lhrType = ResultUtils.getStringOrNull( result, ActivitiesColumns.LHR_TYPE.getColumnBytes() );
	    		String recordId = ResultUtils.getStringOrNull( result, ActivitiesColumns.RECORD_ID.getColumnBytes() );
	    		
	    		// recordId may still be null here. An lhrType other than LHRS, LHRD or INGEST
	    		// throws from the constructor.
	    		if(StringUtils.isNotBlank( document ) && StringUtils.isNotBlank( timestamp ) && StringUtils.isNotBlank( lhrType )){
	    			lhrDoneData = new LHRDoneData(document, lhrType);
	    			lhrDoneData.setTimestamp( timestamp );
	    			lhrDoneData.setRecordId( recordId );
	    		}
    		} else if (ActivitiesSource.LHR_FEEDBACK.getValue().equals( ResultUtils.getStringOrNull( result, ActivitiesColumns.SOURCE.getColumnBytes() ))
					&& ActivitiesValues.INGEST.equals( ResultUtils.getStringOrNull( result, ActivitiesColumns.TYPE.getColumnBytes() ))
					&& ActivitiesValues.LHR_DATA_TYPE.equals( ResultUtils.getStringOrNull( result, ActivitiesColumns.DATA_TYPE.getColumnBytes() ))) {
	    		
	    		String recordId = ResultUtils.getStringOrNull( result, ActivitiesColumns.RECORD_ID.getColumnBytes() );
	    		ActivitiesRecordStatus status = ActivitiesRecordStatus.fromString( ResultUtils.getStringOrNull( result, ActivitiesColumns.RECORD_STATUS.getColumnBytes() ) );
	    		
	    		// Only light or gray feedback qualifies. Dark, error or unknown statuses return
	    		// null.
	    		if(StringUtils.isNotBlank( recordId ) && (status == ActivitiesRecordStatus.LIGHT || status == ActivitiesRecordStatus.GRAY)) {
	    			lhrDoneData = new LHRDoneData();
	    			lhrDoneData.setRecordId( recordId );
	    			lhrDoneData.setRecordStatus( status );
	    			// setLhrType parses a name string, so the enum goes through name().
	    			lhrDoneData.setLhrType( LHRDoneData.LHRRowType.INGEST.name() );
	    		}	    				
    		}
    	}
    	return lhrDoneData;
    }
    
    
	/**
	 * Uses substringBetween to extract the file name from the batch stats XML record
	 * 
	 * @param batchStats
	 * @return
	 */
    public static String getFileNameFromStats(String batchStats){
    	// Uses only the first incomingFileName element and trims surrounding whitespace. A missing
    	// tag or null input gives null.
    	String filename = StringUtils.substringBetween( batchStats, "<incomingFileName>", "</incomingFileName>" );
    	if(StringUtils.isNotBlank( filename )){
    		filename = filename.trim();
    	}
    	return filename;
    }
    
    
    /*
     * @param key - key part of Activties row
     * @return - Tuple built from the key that contains: (timestamp, type, id)
     */
	public static Tuple3<String, String, String> getTupleFromKey( String key ) {
		// Example: "1480539661_lhrs_12345" gives ("1480539661000", "LHRS", "12345"); the id is all
		// after the second "_", so "1480539661_lhrs_ab_1" gives "ab_1". The appended "000" turns
		// seconds into milliseconds. A key without "_" gives a null type and an empty id.
		String type = StringUtils.upperCase( StringUtils.substringBetween( key , "_") );
		String timestamp = StringUtils.substringBefore( key , "_") + "000";
		String id = StringUtils.substringAfter( StringUtils.substringAfter( key , "_"), "_");
		return new Tuple3<String, String, String>( timestamp, type, id );
	}
	
	
	/**
	 * Creates new Activities Put for LHR batch stats XML to the Activities table
	 * 
	 * @param lhrData - LHRDoneData object that contains the required data for the put
	 * @param timeStamp - the time stamp
	 * @return
	 */
	public static Put getBatchStatsPut(LHRDoneData lhrData, String timeStamp){
		Map<ActivitiesColumns, String> columnMap = new HashMap<ActivitiesColumns, String>();
        columnMap.put( ActivitiesColumns.DATA_TYPE, ActivitiesValues.LHR_DATA_TYPE );
        columnMap.put( ActivitiesColumns.DOC_TYPE, ActivitiesValues.XML );
        columnMap.put( ActivitiesColumns.DOCUMENT, lhrData.getBatchStatDocument() );
        columnMap.put( ActivitiesColumns.LHR_TYPE, lhrData.getLhrType().name() );
        columnMap.put( ActivitiesColumns.FILENAME, lhrData.getFileName() );
        columnMap.put( ActivitiesColumns.FILE_TIMESTAMP, lhrData.getTimestamp() );
        
        // A null record id gives "TITLESET::null", which is not blank, so a Put is still built.
        String key = "TITLESET::"+ lhrData.getRecordId();

        // timeStamp becomes the row key time in milliseconds, while the file's own time goes in
        // fileTimestamp. A blank timeStamp returns null.
        return  ActivitiesPutBuilder.getPutFromMap( key, timeStamp,  ActivitiesValues.WORLDCAT, 
	        		ActivitiesSource.LHR_BATCH_STATS.getValue(), columnMap );
	}
}

/*
 * Static helpers for LHR feedback that pull values out of strings by plain substring search, not
 * XML parsing. One helper splits an input path into a collection type and a millisecond timestamp.
 * The rest read tags from the first <Admin>...</Admin> block of a record, so differences in
 * spacing, attributes or nesting inside that block change the results.
 */
package org.fenrotra.ingest.util.feedback;

import org.apache.commons.lang3.StringUtils;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;

import scala.Tuple2;

public class LHRFeedbackUtils {

    /**
     * Gets the LHR collection type and timestamp from the hdfsPath
     * @param hdfsPath path to parse collection type and timestamp from
     * @return The collection type and timestamp from the given path
     * @throws IllegalArgumentException when the collection type and timestamp cannot be determined from the path
     */
    public static Tuple2<String,String> getFileInfo(String hdfsPath) {
	
	// Trace for "/data/input/LHR_1500000000-abc/f.xml": dir is "LHR_1500000000-abc", firstPart is
	// "LHR_1500000000", the type is "LHR" and the timestamp is "1500000000000". Any type
	// containing "LHR" collapses to "LHR". A path without "/input/" or without an underscore
	// leaves the type or timestamp blank, which leads to the exception.
	String dir = StringUtils.substringBetween(hdfsPath, "/input/", "/"); 
	String firstPart = StringUtils.substringBefore(dir, "-");
	String lhrType = StringUtils.substringBefore(firstPart, "_");
	String type =  lhrType != null && lhrType.contains("LHR") ? "LHR" : lhrType;
	String timestamp = StringUtils.substringAfter(firstPart, "_");

	if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(timestamp)) {
	    // pad with 3 zeroes to make the timestamp in msec. from sec.
	    timestamp = timestamp + "000";
	    return new Tuple2<>(type, timestamp);
	} else {
	    throw new IllegalArgumentException("Invalid Path: " + hdfsPath);
	}
    }
    
    /**
     * A blank record gives ERROR, a gray admin block gives GRAY, and anything else gives LIGHT. No
     * other status is ever returned.
     */
    public static ActivitiesRecordStatus getLHRRecordStatus(String lhrRecord) {
            ActivitiesRecordStatus recordStatus =  ActivitiesRecordStatus.ERROR;
	    if(StringUtils.isNotBlank(lhrRecord)) {
		if (isGrayRecord(lhrRecord)) {
        	    recordStatus = ActivitiesRecordStatus.GRAY;
		} else { 
        	    recordStatus = ActivitiesRecordStatus.LIGHT;
		}
	    }
	    return recordStatus;
    }
    

    
    /**
     * This needs the exact text "<ingestIndexing>gray</ingestIndexing>", so extra whitespace or
     * attributes give false.
     */
    public static boolean isGrayRecord(String document) {
	    boolean isGray = false;
	    if (StringUtils.isNotBlank(document)) {
        	String admin = StringUtils.substringBetween(document, "<Admin>", "</Admin>");
        	if (StringUtils.isNotBlank(admin)) {
        	   isGray = admin.contains("<ingestIndexing>gray</ingestIndexing>");
        	}
	    } 
	    return isGray;
    }   
    
    /**
     * The result defaults to true and becomes false only when the admin block has an ingestVel tag
     * whose exact content differs from "zzzlevel0". A blank document, a missing admin block or a
     * missing tag all count as valid.
     */
    public static boolean isValid(String document) {
	    boolean isValid = true;
	    if (StringUtils.isNotBlank(document)) {
        	String admin = StringUtils.substringBetween(document, "<Admin>", "</Admin>");
        	if (StringUtils.isNotBlank(admin)) {
        	   if(admin.contains("<ingestVel>")) {
        	       isValid = admin.contains("<ingestVel>zzzlevel0</ingestVel>");
        	   }
        	}
	    } 
	    return isValid;
    }   
 
    /**
     * A non-null collectionId is returned as is, even when blank. Otherwise the ingestProjectNum
     * from the admin block is used, and the fallback is "UNKNOWN".
     */
    public static String getProperCollectionId(String collectionId, String document) {
	if (collectionId != null) {
	    return collectionId;
	} 
	// derive if necessary
	String properCollectionId = "UNKNOWN";
	if (StringUtils.isNotBlank(document)) {
            String admin = StringUtils.substringBetween(document, "<Admin>", "</Admin>");
            if (StringUtils.isNotBlank(admin)) {
        	String ingestProjectNum = StringUtils.substringBetween(admin, "<ingestProjectNum>", "</ingestProjectNum>");
        	if (StringUtils.isNotBlank(ingestProjectNum)) {
        	   return ingestProjectNum;
        	}
            } 
	} 
	return properCollectionId;
    }  
    
    /**
     * Returns null when the record is blank, has no admin block, or lacks the ingestRowKey tag.
     */
    public static String getIngestKeyFromRecord(String record) {
	String ingestKey = null;
	if (StringUtils.isNotBlank(record)) {
	    String admin = StringUtils.substringBetween(record, "<Admin>", "</Admin>");
	    if (StringUtils.isNotBlank(admin)) { 
		ingestKey = StringUtils.substringBetween(admin, "<ingestRowKey>", "</ingestRowKey>");
	    }
	}
	return ingestKey;
    }

    /**
     * Follows the same rules as getIngestKeyFromRecord and returns null whenever the
     * ingestFileName tag cannot be found.
     */
    public static String getFileNameFromRecord(String record) {
	String fileName = null;
	if (StringUtils.isNotBlank(record)) {
	    String admin = StringUtils.substringBetween(record, "<Admin>", "</Admin>");
	    if (StringUtils.isNotBlank(admin)) { 
		fileName = StringUtils.substringBetween(admin, "<ingestFileName>", "</ingestFileName>");
	    }
	}
	return fileName;
    }
    
}

/*
 * Reads an ingest activity's batch statistics and profile XML into path/value pairs, and answers
 * lookups by matching the end of each path against a fixed table of labels. The constructor parses
 * both documents, then sets the skipped, dark and light counters from those pairs. The string
 * getters search the pairs again on every call. asMap uses reflection to gather the getters'
 * results into a sorted map keyed by index field names.
 */
package org.fenrotra.ingest.elasticsearch.adapters;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.fenrotra.ingest.util.IngestActivity;
import org.fenrotra.ingest.util.parsers.RegexXMLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestActivityAdapter implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(IngestActivityAdapter.class);
    
    /** yyyy-MM-dd'T'HH:mm:ss.SSSXXX*/
	private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	/**
	 * Each label maps to a path suffix, and findValue accepts any parsed path that ends with it,
	 * so the elements above the suffix do not affect the match.
	 */
	private static final HashMap<String,String> LIST_OF_INTERESTING_PATHS  = new HashMap<String, String>(){ {
		put("MATCHED_OCN", "batchLoadStats/matchedOclcNumber/text()");
		put("ASSIGNED_OCN", "batchLoadStats/assignedOclcNumber/text()");
		put("COLLECTION_STATUS", "batchCollectionProfile/keyValues/projectStatus/text()");
		put("COLLECTION_TYPE", "batchCollectionProfile/keyValues/projectType/text()");
		put("LOCAL_SYSTEM_ID", "batchLoadStats/localSystemId/text()");
		put("DARK", "batchLoadStats/addedToWorldcatNotIndexed/text()");
		put("LIGHT", "batchLoadStats/addedToWorldcatIndexed/text()");
		put("SKIPPED", "batchLoadStats/doNotMigrate/text()");
		put("WORLDCAT_ACTION", "/worldcatAction/text()");
		}
	};
	
	private final Pattern errorItemPattern = Pattern.compile("/ingestMessage/processingInfo/diagnostics/(error(?:\\[\\d+\\])?)/(errorItem(?:\\[\\d+\\])?)/.+");
	private final Pattern errorPattern = Pattern.compile("/ingestMessage/processingInfo/diagnostics/(error(?:\\[\\d+\\])?)/.+");
	
	public static final List<String> JOB_STATUS_WAITING_LIST = Arrays.asList("RETRY", "WAITING_FOR_PROFILE", "LOCKED");
	public static final List<String> JOB_STATUS_ERROR_LIST = Arrays.asList("LOCKED_TIMEOUT_EXPIRED", "RETRIES_EXHAUSTED", "DATA_ERROR", "PROCESS_ERROR");
	
	/**
	 * Batch-stats pairs come first and profile pairs after them, so when a suffix appears in both,
	 * the batch-stats value wins.
	 */
	private List<Map.Entry<String, String>> xpaths = new ArrayList<Map.Entry<String, String>>();
	private int skipped;
	private int dark;
	private int light;
	private List<Error> errors = new ArrayList<Error>();

	/**
	 * Collects the values of the public getters listed in the attribute map, keyed by their index field name.
	 */
	public Map<String,Object> asMap() {
		Method[] methods = getClass().getDeclaredMethods();
		// Only getters named here reach the map, so getAction is left out. The int counters are
		// boxed and never null, so dark, light and skipped are always present, while a string
		// getter that returns null leaves its key out.
		Map<String, String> attributeMap = new HashMap<String,String>(){{
			put("getLocalSystemId", "lsn");
			put("getCollectionStatus", "collection_status");
			put("getCollectionType", "collection_type");
			put("getOcn", "ocn");
			put("getDark", "dark");
			put("getLight", "light");
			put("getSkipped", "skipped");
		}};
		Map<String,Object> map = new TreeMap<String,Object>();
		outerloop:
		for (Method m : methods) {
			if (!m.getName().startsWith("get") ||  !Modifier.isPublic(m.getModifiers()) || m.getParameterTypes().length > 0) continue outerloop;
			Object value = null;
			try {
			    value = m.invoke(this);
				if (value!=null && attributeMap.get(m.getName())!=null)
					map.put(attributeMap.get(m.getName()), value);
			} catch (IllegalAccessException|InvocationTargetException ite) {
			}
		}
		return map;
	}
    
	/**
	 * Any failure is logged and construction still succeeds. If the first parse fails, xpaths
	 * stays empty, so every value is null, and the counters stay 0.
	 */
	public IngestActivityAdapter(IngestActivity activity) {
	    try {
            xpaths = new RegexXMLParser().parse(activity.getBatchStats());
            xpaths.addAll(new RegexXMLParser().parse(activity.getIngestProfile()));
    	    setActionCounters();
	    } catch (Exception e) {
	      LOG.error("IngestActivityAdapter threw an error, Most likely BatchStats was null{}", e);
	    }
	}
	
	public String getCollectionStatus() {
		return findValue("COLLECTION_STATUS");
	}
	
	public String getCollectionType() {
		return findValue("COLLECTION_TYPE");
	}
	
	/**
	 * The assigned number wins when it is not blank; otherwise the matched number is returned, and
	 * that may be null.
	 */
	public String getOcn() {
		String assignedOcn = findValue("ASSIGNED_OCN");
		return StringUtils.isNotBlank(assignedOcn) ? assignedOcn : findValue("MATCHED_OCN");
	}

	public String getLocalSystemId() {
	  return findValue("LOCAL_SYSTEM_ID");
	}
	
	public String getAction() {
	  return findValue("WORLDCAT_ACTION");
	}
	
	public int getSkipped() {
		return skipped;
	}
	public int getDark() {
		return dark;
	}
	public int getLight() {
		return light;
	}
	private void setActionCounters() {
		// skipped is 1 when the value is absent or exactly "1", and 0 for any other value; dark
		// and light are 1 only when their value is exactly "1". This runs once, from the
		// constructor, after both documents are parsed.
		this.skipped = findValue("SKIPPED") != null && !findValue("SKIPPED").equals("1") ? 0 : 1;
		this.dark = findValue("DARK") != null && findValue("DARK").equals("1") ? 1 : 0;
		this.light = findValue("LIGHT") != null && findValue("LIGHT").equals("1") ? 1 : 0;
	}
	
	/**
	 * Returns the value of the first pair whose path ends with the label's suffix, or null if none
	 * does; the label must be a key of LIST_OF_INTERESTING_PATHS.
	 */
	private String findValue(String label) {
		for (Map.Entry<String,String> entry : xpaths) {
			if (entry.getKey().endsWith(LIST_OF_INTERESTING_PATHS.get(label)))
				return entry.getValue();
		}
		return null;
	}
   
}

/*
 * Static helpers for the batch-load statistics record, all sharing one lazily built JAXB context.
 * They turn the record to and from one-line XML, sum one record's counters into another, zero the
 * counters or collapse them to 0/1 flags, and fill the indexed flags and error list from a
 * record's TRecX result. fixStatsForMultiple chains these steps: parse both strings, merge,
 * collapse, then serialize. The counter methods change the BatchLoadStats passed to them in place.
 */
package org.fenrotra.ingest.util.batchreport;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.fenrotra.ingest.batchloadstats.BatchException;
import org.fenrotra.ingest.batchloadstats.BatchExceptions;
import org.fenrotra.ingest.batchloadstats.BatchLoadStats;
import org.fenrotra.ingest.batchloadstats.HoldingStatValueEntry;
import org.fenrotra.ingest.batchloadstats.ObjectFactory;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.util.HoldingStatMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchLoadStatsUtils {
	private static final Logger LOG = LoggerFactory.getLogger(BatchLoadStatsUtils.class);
	/**
	 * Created on the first call to either conversion method and reused after that; both methods
	 * check it for null before building it.
	 */
	private static JAXBContext jaxbContext;
    
	private static final String ERROR_LEVEL = "error_level";
	private static final String ERROR_MESSAGE = "error_message";
	private static final String ERROR_TAG = "error_tag";
	
    /**
     * True only when bls, its exceptions wrapper and the inner list are all non-null and the list
     * holds at least one entry, so a null bls gives false.
     */
    public static boolean hasExceptions(BatchLoadStats bls){
    	boolean hasExceptions = false;
    	
    	if(bls != null && bls.getBatchExceptions() != null && bls.getBatchExceptions().getBatchException() != null && !bls.getBatchExceptions().getBatchException().isEmpty()){
    		hasExceptions = true;
    	}
    	
    	return hasExceptions;
    }
    
    /**
     * Adds each counter of blsNew to blsTotal, so both must be non-null; excludedFields is summed
     * here too. The holding stats map of blsTotal is created if absent, and every per-holding
     * entry of blsNew is then put into it under its key.
     */
    public static void mergeCounts(BatchLoadStats blsTotal, BatchLoadStats blsNew){
    	blsTotal.setTotalRecords(blsTotal.getTotalRecords() + blsNew.getTotalRecords());
    	blsTotal.setDeselected(blsTotal.getDeselected() + blsNew.getDeselected());
    	blsTotal.setExcludedFields(blsTotal.getExcludedFields() + blsNew.getExcludedFields());
    	blsTotal.setDuplicateDropped(blsTotal.getDuplicateDropped() + blsNew.getDuplicateDropped());
    	blsTotal.setAddedToWorldcatIndexed(blsTotal.getAddedToWorldcatIndexed() + blsNew.getAddedToWorldcatIndexed());
    	blsTotal.setAddedToWorldcatNotIndexed(blsTotal.getAddedToWorldcatNotIndexed() + blsNew.getAddedToWorldcatNotIndexed());
    	blsTotal.setReplaced(blsTotal.getReplaced() + blsNew.getReplaced());
    	blsTotal.setIgnoredReplace(blsTotal.getIgnoredReplace() + blsNew.getIgnoredReplace());
    	blsTotal.setRejectedReplace(blsTotal.getRejectedReplace() + blsNew.getRejectedReplace());
    	blsTotal.setEnrichedWorldcat(blsTotal.getEnrichedWorldcat() + blsNew.getEnrichedWorldcat());
    	blsTotal.setDoNotMigrate(blsTotal.getDoNotMigrate() + blsNew.getDoNotMigrate());
    	blsTotal.setSparceRecord(blsTotal.getSparceRecord() + blsNew.getSparceRecord());
    	blsTotal.setHoldingSet(blsTotal.getHoldingSet() + blsNew.getHoldingSet());
    	blsTotal.setHoldingAlreadySet(blsTotal.getHoldingAlreadySet() + blsNew.getHoldingAlreadySet());
    	blsTotal.setHoldingCanceled(blsTotal.getHoldingCanceled() + blsNew.getHoldingCanceled());
    	blsTotal.setHoldingAlreadyCanceled(blsTotal.getHoldingAlreadyCanceled() + blsNew.getHoldingAlreadyCanceled());
    	blsTotal.setHoldingCancelNoMatch(blsTotal.getHoldingCancelNoMatch() + blsNew.getHoldingCancelNoMatch());

    	if(blsTotal.getHoldingStats() == null){
    		blsTotal.setHoldingStats(new HoldingStatMap());
    	}
    	
    	if(blsNew.getHoldingStats() != null){
    		for(Map.Entry<String, HoldingStatValueEntry> e : blsNew.getHoldingStats().entrySet()){
    			blsTotal.getHoldingStats().put(e.getKey(), e.getValue());
    		}	
    	}
    	
    	
    }
    
    /**
     * Zeroes the counters and drops the holding stats map; excludedFields and the batch exceptions
     * are left as they are.
     */
    public static void removeCounts(BatchLoadStats bls){
    	bls.setTotalRecords(0);
    	bls.setDeselected(0);
    	bls.setDuplicateDropped(0);
    	bls.setAddedToWorldcatIndexed(0);
    	bls.setAddedToWorldcatNotIndexed(0);
    	bls.setReplaced(0);
    	bls.setIgnoredReplace(0);
    	bls.setRejectedReplace(0);
    	bls.setEnrichedWorldcat(0);
    	bls.setDoNotMigrate(0);
    	bls.setSparceRecord(0);
    	bls.setHoldingSet(0);
    	bls.setHoldingAlreadySet(0);
    	bls.setHoldingCanceled(0);
    	bls.setHoldingAlreadyCanceled(0);
    	bls.setHoldingCancelNoMatch(0);
    	bls.setHoldingStats(null);
    }
    
    // Reduces every count to a 0/1 flag and recomputes the holding totals from the per-holding entries.
    public static void fixCounts(BatchLoadStats bls){
    	bls.setTotalRecords(getOne(bls.getTotalRecords()));
    	bls.setDeselected(getOne(bls.getDeselected()));
    	bls.setDuplicateDropped(getOne(bls.getDuplicateDropped()));
    	bls.setAddedToWorldcatIndexed(getOne(bls.getAddedToWorldcatIndexed()));
    	bls.setAddedToWorldcatNotIndexed(getOne(bls.getAddedToWorldcatNotIndexed()));
    	bls.setReplaced(getOne(bls.getReplaced()));
    	bls.setIgnoredReplace(getOne(bls.getIgnoredReplace()));
    	bls.setRejectedReplace(getOne(bls.getRejectedReplace()));
    	bls.setEnrichedWorldcat(getOne(bls.getEnrichedWorldcat()));
    	bls.setDoNotMigrate(getOne(bls.getDoNotMigrate()));
    	bls.setSparceRecord(getOne(bls.getSparceRecord()));
    	bls.setHoldingSet(getOne(bls.getHoldingSet()));
    	bls.setHoldingAlreadySet(getOne(bls.getHoldingAlreadySet()));
    	bls.setHoldingCanceled(getOne(bls.getHoldingCanceled()));
    	bls.setHoldingAlreadyCanceled(getOne(bls.getHoldingAlreadyCanceled()));
    	bls.setHoldingCancelNoMatch(getOne(bls.getHoldingCancelNoMatch()));
    	
    	// Recount from the per-holding entries. Each entry counts once, in the first category
    	// whose value is positive, checked in the order hs, hc, hac, has, hcnm; that value becomes
    	// 1 and some later ones are cleared. For example hs=2, has=1 becomes hs=1, has=0 and adds
    	// one to hs, while an entry with all five at zero is not counted.
    	int hs = 0;
    	int hc = 0;
    	int hac = 0;
    	int hcnm = 0;
    	int has = 0;
    	if(bls.getHoldingStats() != null){
    		for(HoldingStatValueEntry e : bls.getHoldingStats().values()){
    			if(e.getHs() > 0){
    				hs += 1;
    				e.setHs(1);
    				e.setHas(0);
    			}
    			else if(e.getHc() > 0){
    				hc += 1;
    				e.setHc(1);
    				e.setHac(0);
    				e.setHcnm(0);
    			}
    			else if(e.getHac() > 0){
    				hac += 1;
    				e.setHac(1);
    				e.setHcnm(0);
    			}
    			else if(e.getHas() > 0){
    				e.setHas(1);
    				has += 1;
    			}
    			else if(e.getHcnm() > 0){
    				e.setHcnm(1);
    				hcnm += 1;
    			}
    		}	
    	}
    	// These totals replace the flag values set above for the five holding counters, so a null
    	// holding stats map leaves all five at 0.
    	bls.setHoldingSet(hs);
    	bls.setHoldingCanceled(hc);
    	bls.setHoldingAlreadyCanceled(hac);
    	bls.setHoldingAlreadySet(has);
    	bls.setHoldingCancelNoMatch(hcnm);
    	    	
    }
    
    /**
     * Any positive count gives 1, and zero or a negative gives 0; for example 7 becomes 1 and -2
     * becomes 0.
     */
    private static int getOne(int in){
    	return in >= 1 ? 1 : 0;
    }
    
    /**
     * A counter that is 1 in both records becomes 2 after merging and 1 again after fixCounts.
     * Both strings must parse to non-null stats, because mergeCounts dereferences them.
     */
    public static String fixStatsForMultiple(String blsKeepString, String blsMergeString){
    	BatchLoadStats blsKeep = buildBatchLoadStats(blsKeepString);
    	BatchLoadStats blsMerge = buildBatchLoadStats(blsMergeString);
    	
    	mergeCounts(blsKeep, blsMerge);
    	fixCounts(blsKeep);
    	
    	return getBatchLoadStatsXml(blsKeep);
    }
    
    /**
     * LIGHT sets indexed to 1 and not-indexed to 0, and DARK does the reverse; any other status,
     * including null, leaves bls unchanged. Only a DARK record with non-blank TRecX errors has its
     * batch exceptions rebuilt.
     */
    public static void mergeDataFromTrecx(BatchLoadStats bls, DoneData doneData){
    	
    	if(doneData.getRecordStatus()== ActivitiesRecordStatus.LIGHT){
			bls.setAddedToWorldcatIndexed(1);
			bls.setAddedToWorldcatNotIndexed(0);
		}
		else if(doneData.getRecordStatus()== ActivitiesRecordStatus.DARK){
			bls.setAddedToWorldcatIndexed(0);
			bls.setAddedToWorldcatNotIndexed(1);
			if(StringUtils.isNotBlank(doneData.getTrecxValErrors())){
				JSONParser parser = new JSONParser();
				try{
					// Expects a JSON object whose errors key holds an array of objects. A missing
					// array, a non-object element or a non-integer level throws and is handled by
					// the catch below.
					JSONObject jsonObject = (JSONObject) parser.parse(doneData.getTrecxValErrors());
					JSONArray jsonArray = (JSONArray)jsonObject.get("errors");
					BatchExceptions batchExceptions = new BatchExceptions();
					Iterator i = jsonArray.iterator();
					while (i.hasNext()) {
					    JSONObject next = (JSONObject) i.next();
					    BatchException batchException = new BatchException();
						// Elements lacking error_level or error_message are skipped; error_tag is
						// optional and becomes the error detail. A level given as the JSON number
						// 2 is read through its text form and gives 2.
						if(next.containsKey(ERROR_LEVEL) && next.containsKey(ERROR_MESSAGE)){
							batchException.setErrorMessage(next.get(ERROR_MESSAGE).toString());
							batchException.setErrorLevel(Integer.parseInt(next.get(ERROR_LEVEL).toString()));
							if(next.containsKey(ERROR_TAG)){
								batchException.setErrorDetail(next.get(ERROR_TAG).toString());
							}
							batchExceptions.getBatchException().add(batchException);
						}
					}
					// Replaces any earlier exception list, and only after every element has been
					// read, so a failure part way through leaves the existing exceptions of bls
					// untouched.
					bls.setBatchExceptions(batchExceptions);
				}
				catch(Exception e){
					LOG.info(new StringBuilder().append("Could not parse TRecX Errors: ").append(doneData.getTrecxValErrors()).toString());
				}
			}
		}
    }
    
	/**
	 * Returns null for a blank document or when unmarshalling fails, and logs the failure. The
	 * declared-type unmarshal binds the root element to BatchLoadStats whatever that element is
	 * named.
	 */
	public static BatchLoadStats buildBatchLoadStats(String document) {
		BatchLoadStats batchLoadStats = null;

		if (StringUtils.isNotBlank(document)) {
			Reader source = new StringReader(document);
			try {
				if (jaxbContext == null) {
					jaxbContext = JAXBContext.newInstance(BatchLoadStats.class);
				}

				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				JAXBElement<BatchLoadStats> jaxbElement = unmarshaller.unmarshal(new StreamSource(source),
						BatchLoadStats.class);
				batchLoadStats = jaxbElement.getValue();

			} catch (JAXBException e) {
				LOG.error(new StringBuilder().append("Unable to create XML from object ").append(e.getMessage())
						.toString());
			}
		}

		return batchLoadStats;
	}
	/**
	 * Wraps the stats in the ObjectFactory root element so they marshal as a full document, then
	 * strips newlines, which leaves one line with its indentation spaces. On a JAXB failure it
	 * logs and returns whatever had been written, possibly an empty string.
	 */
	public static String getBatchLoadStatsXml(BatchLoadStats batchLoadStats) {
		StringWriter stringWriter = new StringWriter();

		try {
			if (jaxbContext == null) {
				jaxbContext = JAXBContext.newInstance(BatchLoadStats.class);
			}

			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			ObjectFactory objectFactory = new ObjectFactory();

			JAXBElement<BatchLoadStats> je = objectFactory.createBatchLoadStats(batchLoadStats);
			jaxbMarshaller.marshal(je, stringWriter);
		} catch (JAXBException e) {
			LOG.error(new StringBuilder().append("Unable to create XML from object ").append(e.getMessage())
					.toString());
			LOG.info("The Exception: {}", e);
		}

		return stringWriter.toString().replaceAll("\\n", "");
	}
}

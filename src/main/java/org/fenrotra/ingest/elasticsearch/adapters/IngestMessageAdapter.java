/*
 * Parses an ingest message once, at construction, from a string, a stream or a byte array, and
 * flattens it into fields that describe one record's processing: job status text, WorldCat action
 * counters, the loaded record with its 001 id, the project type, and error lists per record type.
 * Each constructor hands the parsed message to initializeVariables. That method sets record and
 * isLoaded before calling buildErrors, because buildErrors derives valid and invalid from
 * isLoaded. A parse failure is only logged, so fields not yet set keep their defaults. asMap then
 * picks a subset of these fields into a sorted map according to the record type asked for.
 */
package org.fenrotra.ingest.elasticsearch.adapters;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.fenrotra.ingest.message.ErrorItem;
import org.fenrotra.ingest.message.IngestMessage;
import org.fenrotra.ingest.message.JobStatus;
import org.fenrotra.ingest.message.JobStep;
import org.fenrotra.ingest.message.StepName;
import org.fenrotra.ingest.message.WorldcatAction;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.utils.IngestMessageUtils;
import org.fenrotra.ingest.utils.MessageBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestMessageAdapter implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(IngestMessageAdapter.class);
	private static final long serialVersionUID = 1L;
	
	public static final List<String> JOB_STATUS_WAITING_LIST = Arrays.asList("RETRY", "WAITING_FOR_PROFILE", "LOCKED");
	public static final List<String> JOB_STATUS_ERROR_LIST = Arrays.asList("LOCKED_TIMEOUT_EXPIRED", "RETRIES_EXHAUSTED", "DATA_ERROR", "PROCESS_ERROR");

	private String ingestMessageString = null;
	private String ingestKey = null;
	/**
	 * Display text, not the enum name. It stays null when the message has no job status, or when
	 * the status is WAITING_FOR_PROFILE but no diagnostics are present.
	 */
	private String jobStatus = null;
	private String jobStatusName = null;
	private String collectionId = null;
	private String fileName = null;
	private String intent;
	private String ingestMessageXML;

	private String timestamp = null;

	private String action = null;

	/**
	 * Each is 0 or 1 and is set at the end of buildErrors. Both are 0 when no record was loaded.
	 */
	private int valid;
	private int invalid;

	/**
	 * Each is 0 or 1, and at most one of them is 1, as set by setActionCounters.
	 */
	private int added;
	private int replaced;
	private int deleted;

	private String record = null;
	private String recordId = null;
	private String type = null;

	private boolean isLoaded = false; //false by default. only true if ingest message is loaded to worldcat

	/**
	 * buildErrors creates the BIB and LBD lists for BIB processing and only the LHR list
	 * otherwise. A missing key makes getErrorMap return null.
	 */
	private Map<RecordType, List<Map<String, Object>>> errorMap = new HashMap<RecordType, List<Map<String, Object>>>();

	public enum RecordType {
		BIB, LBD, LHR;
	}

	public static class IngestErrors implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * A TreeMap keeps the error keys in alphabetical order.
		 */
		private Map<String, Object> errorMap = new TreeMap<String, Object>();

		public IngestErrors(String errorStepName, String errorLevel, String errorMessage) {
			errorMap.put("error_step", errorStepName);
			errorMap.put("error_level", errorLevel);
			errorMap.put("error_message", errorMessage);
			// Example: step "S", null level and message "m" give "S:NonVEL:m". A null step or
			// message shows as the text "null".
			errorMap.put("error_details", String.valueOf(errorStepName) + ":" + (errorLevel == null ? 
					"NonVEL" : errorLevel) + ":" + errorMessage);
		}

		public void addLhrId(String lhrId) {
			// Stores the key even when lhrId is null.
			errorMap.put("lhr_id",lhrId);
		}

		public Map<String, Object> asMap() {
			// Returns the live map, so callers' changes alter this error.
			return errorMap;
		}
	}

	public IngestMessageAdapter(String ingestMessageString, RecordType processType) {

		// A null or blank string skips parsing, so every field keeps its default and errorMap
		// stays empty.
		if(StringUtils.isNotBlank(ingestMessageString)){

			try {
				IngestMessage ingestMessage = MessageBuilder.buildMessage(ingestMessageString);				
				initializeVariables(processType, ingestMessage);
			} catch (Exception e) {
				// Catches failures from both parsing and initializeVariables. Fields assigned
				// before the failure remain set.
				LOG.info("Could not parse Ingest Message: " + ingestMessageString);
				LOG.info("Exception: {}", e);
			}
		}	
	}

	
	public IngestMessageAdapter(ByteArrayInputStream byteArrayInputStream, RecordType processType) {

		if(byteArrayInputStream!= null){
			try {		
				IngestMessage ingestMessage = MessageBuilder.buildMessage(byteArrayInputStream);		
				initializeVariables(processType, ingestMessage);
			} catch (Exception e) {
				LOG.info("Could not parse Ingest Message: " + byteArrayInputStream);
				LOG.info("Exception: {}", e);
			}
		}

	}	
	
	public IngestMessageAdapter(byte[] ingestMessageBytes, RecordType processType) {

		// A zero-length array, or one holding only zero bytes, counts as empty and is not parsed.
		if(ingestMessageBytes != null && !isByteArrayEmpty(ingestMessageBytes)){
			try {
				IngestMessage ingestMessage = MessageBuilder.buildMessage(ingestMessageBytes);				

				initializeVariables(processType, ingestMessage);
			} catch (Exception e) {
				LOG.info("Could not parse Ingest Message: " + ingestMessageBytes);
				LOG.info("Exception: {}", e);
			}
		}	
	}

	private void initializeVariables(RecordType processType, IngestMessage ingestMessage){
		if(ingestMessage != null){
			this.ingestKey = (ingestMessage.getIngestRecord() != null ? 
					ingestMessage.getIngestRecord().getIngestKey() : null);
			// Keeps the message re-serialized as XML; getIngestMessage parses this text again on
			// each call.
			this.ingestMessageString = ingestMessage.toXML();
			if(ingestMessage.getMetaData() != null){
				this.fileName = ingestMessage.getMetaData().getFileName();
				if(ingestMessage.getMetaData().getIntent() != null)
					this.intent = ingestMessage.getMetaData().getIntent();
				if( ingestMessage.getMetaData().getProjectId() != null)
					this.collectionId = ingestMessage.getMetaData().getProjectId();
			}
			if(ingestMessage.getProcessingInfo() != null){
				if(ingestMessage.getProcessingInfo().getJobStatus() != null) {
					this.jobStatusName = ingestMessage.getProcessingInfo().getJobStatus().name();
					// Only WAITING_FOR_PROFILE reads a profile status from the diagnostics; every
					// other job status becomes "Accepted".
					if(JobStatus.WAITING_FOR_PROFILE.equals(ingestMessage.getProcessingInfo().getJobStatus())) {
						if(ingestMessage.getProcessingInfo().getDiagnostics() != null)
							jobStatus = getProfileStatusFromError(ingestMessage.getProcessingInfo()
								.getDiagnostics().toXML());
					}
					else jobStatus = "Accepted";
				}
				if( ingestMessage.getProcessingInfo().getWorldcatAction() != null){
					WorldcatAction worldcatAction = ingestMessage.getProcessingInfo().getWorldcatAction();
					this.action = worldcatAction.name();
					setActionCounters(worldcatAction);
				}
			}
			
			// type stays null when there is no extra data.
			if(ingestMessage.getMetaData() != null && ingestMessage.getMetaData().getExtraData() != null)
				this.type = getProjectTypeFromExtraData(ingestMessage);

			// A record from the LOAD_TO_WORLDCAT step takes priority. If there is none or it is
			// blank, the current record is used and isLoaded stays false.
			this.record = getLoadedRecord(ingestMessage);

			if(StringUtils.isBlank(this.record))
				this.record = IngestMessageUtils.retrieveCurrentRecordAsString(ingestMessage);
			else {
				// recordId is null when the <c001> tags are absent.
				this.recordId = StringUtils.substringBetween(this.record, "<c001>", "</c001>");
				this.isLoaded = true;
			}

			// Must run after isLoaded is set, since valid and invalid depend on it.
			buildErrors(ingestMessage, processType);
		}
	}
	
	/*
	 * get profileStatusFromError
	 */
	private String getProfileStatusFromError(String errorDiagnostics) {			
		// Example: diagnostics containing ">PROFILE_STATUS:submitted</content>" give "submitted",
		// which maps to "Submitted". Missing markers give null, which matches no branch and yields
		// "Unknown".
		String status = StringUtils.substringBetween(errorDiagnostics, ">PROFILE_STATUS:", "</content>");
		
		String profileStatus;
		if("in_Progress".equalsIgnoreCase(status)) profileStatus = "In Progress";
		else if("submitted".equalsIgnoreCase(status)) profileStatus = "Submitted";
		else if("being_Reviewed".equalsIgnoreCase(status)) profileStatus = "Being Reviewed";
		else if("accepted".equalsIgnoreCase(status)) profileStatus = "Accepted";
		else profileStatus = "Unknown";
		 				
		return profileStatus;
	}

	private String getProjectTypeFromExtraData(IngestMessage ingestMessage){
		
		String extraDataXML = ingestMessage.getMetaData().getExtraData().toXML(); 
		
		// The switch is case-sensitive. Example: "bibAndLhr" gives "Bib and LHR", while "BIB", an
		// unknown value or a missing tag all give "LHR".
		String projectType = StringUtils.substringBetween(extraDataXML, "<projectType>", "</projectType>");
		
		if(projectType != null){
			switch(projectType){
				case "lhr": return "LHR";
				case "bib": return "Bib";
				case "bibAndLhr": return "Bib and LHR";
				case "removeHoldings": return "Remove Holdings";
				case "deleteLHRs": return "Delete LHR";
				default: return "LHR";
			}
		}else return "LHR";
	}

	private void setActionCounters(WorldcatAction worldcatAction) {

		// Any action other than CREATE, REPLACE or DELETE leaves all three counters at 0.
		this.added = WorldcatAction.CREATE == worldcatAction ? 1 : 0; 		
		this.replaced = WorldcatAction.REPLACE == worldcatAction ? 1 : 0;
		this.deleted = WorldcatAction.DELETE == worldcatAction ? 1 : 0;
	}


	/**
	 * BIB gets the counters, the action and its errors, with "unresolved" always 0. LBD gets only
	 * errors, and LHR gets errors plus intent. "errors" is null when the adapter was built for
	 * another type, and a null processType throws NullPointerException in the switch.
	 */
	public Map<String, Object> asMap(RecordType processType) {

		Map<String, Object> esMap = new TreeMap<>();

		switch(processType){
			case BIB: 		
				esMap.put("invalid", this.invalid);
				esMap.put("valid", this.valid);
				esMap.put("added", this.added);
				esMap.put("replaced", this.replaced);
				esMap.put("deleted", this.deleted);
				esMap.put("unresolved", 0);
				esMap.put("errors", getErrorMap(RecordType.BIB));
				esMap.put("worldcat_action", this.action);
				break;
			case LBD:	
				esMap.put("errors", getErrorMap(RecordType.LBD));			
				break;
			case LHR:					
				esMap.put("errors", getErrorMap(RecordType.LHR));
				esMap.put("intent",getIntent());
				break;
		}		

		return esMap;
	}

	/**
	 * Returns the stored list itself rather than a copy.
	 */
	public List<Map<String, Object>> getErrorMap(RecordType processType) {
		if(errorMap.containsKey(processType))
			return errorMap.get(processType);
		else
			return null;
	}

	private void buildErrors(IngestMessage ingestMessage, RecordType processType){
		boolean hasValidationError = false;
		boolean isBibRequest = (processType == RecordType.BIB);

		if (isBibRequest){
			errorMap.put(RecordType.BIB, new ArrayList<Map<String, Object>>());
			errorMap.put(RecordType.LBD, new ArrayList<Map<String, Object>>());
		}else { 
			errorMap.put(RecordType.LHR, new ArrayList<Map<String, Object>>());
		}

		// Requires getError() to be non-null once diagnostics exist.
		if(ingestMessage != null && ingestMessage.getProcessingInfo() != null && 
				ingestMessage.getProcessingInfo().getDiagnostics() != null && 
				!ingestMessage.getProcessingInfo().getDiagnostics().getError().isEmpty()){

			// Computed once per message, because every LHR error item carries the same id.
			String lhrId = !isBibRequest ? getLhrId(ingestMessage) : null;

			for(org.fenrotra.ingest.message.Error error : ingestMessage.getProcessingInfo().getDiagnostics().getError()){

				String stepName = error.getErrorStepName();
				String recordErrorLevel = error.getErrorLevel() != null ? error.getErrorLevel().name() : null;

				// Only a record-level error with value above 1 marks a BIB validation error;
				// levels on individual items are not checked here.
				if (error.getErrorLevel() != null && error.getErrorLevel().value() > 1 && processType == RecordType.BIB )
					hasValidationError = true;

				RecordType errorsType = RecordType.LHR;

				if(isBibRequest){
					// Within a BIB request, a step name containing "LBD" sends its items to the
					// LBD list and everything else, an error without a step name included, goes
					// to BIB. Non-BIB requests always use LHR.
					errorsType = stepName != null && stepName.contains("LBD") ? RecordType.LBD : RecordType.BIB;
				}

				// An item's own level overrides the level of the error that encloses it.
				for(ErrorItem errorItem : error.getErrorItem()){
					IngestErrors ingestErrors = new IngestErrors(stepName, 
							errorItem.getErrorLevel() == null ? recordErrorLevel : errorItem.getErrorLevel().name(), errorItem.getErrorMessage());
					if(!isBibRequest)
						ingestErrors.addLhrId(lhrId);
					// The key is always present, because errorsType is BIB or LBD only for BIB
					// requests, whose lists were created above.
					errorMap.get(errorsType).add(ingestErrors.asMap());
				}
			}
		}

		// Example: loaded with no BIB error of value above 1 gives valid=1 and invalid=0. If not
		// loaded, both are 0.
		this.valid = (isLoaded && !hasValidationError) ? 1 : 0;
		this.invalid = (isLoaded && hasValidationError) ? 1 : 0;		
	}

	/**
	 * Returns NOT_LOADED unless a record was loaded. An <Admin> block gives LIGHT, and the dark
	 * check runs last, so dark wins if both markers are present.
	 */
	public ActivitiesRecordStatus getRecordStatus(){
		ActivitiesRecordStatus status = ActivitiesRecordStatus.NOT_LOADED;

		if(isLoaded){
			String admin = StringUtils.substringBetween(this.record, "<Admin>", "</Admin>");

			if (StringUtils.isNotBlank(admin)) {
				status = ActivitiesRecordStatus.LIGHT;

				if(admin.contains("<ingestIndexing>gray</ingestIndexing>"))
					status = ActivitiesRecordStatus.GRAY;

				if(admin.contains("<ingestIndexing>dark</ingestIndexing>"))
					status = ActivitiesRecordStatus.DARK;
			}
		}

		return status;
	}

	/**
	 * When several LOAD_TO_WORLDCAT steps carry a record, the last one wins. Only the first
	 * content element of that step is used.
	 */
	public static String getLoadedRecord(IngestMessage ingestMessage){
		String record = null;
		if(ingestMessage == null || ingestMessage.getProcessingInfo() == null || 
				ingestMessage.getProcessingInfo().getJobSteps() == null ||
				ingestMessage.getProcessingInfo().getJobSteps().getJobStep() == null)
			return record;		

		List<JobStep> jobStepList = ingestMessage.getProcessingInfo().getJobSteps().getJobStep();

		for(JobStep jobStep : jobStepList){
			if(jobStep.getStepName() == StepName.LOAD_TO_WORLDCAT && jobStep.getStepRecord() != null)
				record =  jobStep.getStepRecord().getContent().get(0).toString().trim();			
		}	

		return record;
	}

	/**
	 * Returns "" when there is no current record or its content is empty, and null when the <c001>
	 * tags are missing.
	 */
	private String getLhrId(IngestMessage ingestMessage){

		String ingestRecord = "";
		String lhrId = "";

		if(ingestMessage == null || ingestMessage.getIngestRecord() == null || 
				ingestMessage.getIngestRecord().getCurrentRecord() == null)
			return lhrId;


		List<Object> content = ingestMessage.getIngestRecord().getCurrentRecord().getContent();

		ingestRecord = content !=null && content.size() > 0 ? content.get(0).toString().trim() : "";

		if(!ingestRecord.equals("")){
			lhrId = StringUtils.substringBetween(ingestRecord, "<c001>", "</c001>");
		}

		return lhrId;
	}	

	/**
	 * Builds a new message from the stored XML on each call. Returns null if parsing fails.
	 */
	public IngestMessage getIngestMessage(){

		IngestMessage ingestMessage = null;

		try{
			ingestMessage = MessageBuilder.buildMessage(this.ingestMessageString);				
		} catch (Exception e) {
			LOG.info("Could not parse Ingest Message: " + this.ingestMessageString);
			LOG.info("Exception: {}", e);
		}

		return ingestMessage;
	}


	public String getIngestMessageString() {
		return this.ingestMessageString;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getIntent() {
		return intent;
	}	

	public String getJobStatus() {
		return this.jobStatus;
	}

	/**
	 * The message's own job status, e.g. DATA_ERROR, which the status lists name; getJobStatus
	 * gives a display text.
	 */
	public String getJobStatusName() {
		return this.jobStatusName;
	}

	/**
	 * Returns the ingest key, not the 001 id; get001RecordId gives that.
	 */
	public String getRecordID() {
		return ingestKey;
	}

	public void setRecordID(String ingestKey) {
		this.ingestKey = ingestKey;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getAction() {
		return action;
	}

	public int getAdded() {
		return added;
	}

	public int getReplaced() {
		return replaced;
	}

	public int getDeleted() {
		return deleted;
	}

	public int getValid() {
		return valid;
	}

	public int getInvalid() {
		return invalid;
	}

	public String getRecord() {
		return this.record;
	}

	public String get001RecordId(){
		return this.recordId;
	}	

	public String getCollectionId() {
		return this.collectionId;
	}
	
	@Override
	public String toString() {
		// Uses reflection, so the output includes every field, the full record text among them.
		return ReflectionToStringBuilder.reflectionToString(this);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public boolean isLoaded() {
		return this.isLoaded;
	}

	private boolean isByteArrayEmpty(byte[] bytes){
		for(byte b : bytes)
			if(b != 0) 
				return false;

		return true;
	}
}

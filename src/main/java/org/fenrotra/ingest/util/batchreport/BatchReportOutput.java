/*
 * Opens the report outputs for one input file under a base directory: one text writer per Writer
 * constant, plus a MARC writer for own-record returns. Callers route each line by constant through
 * write and call closeWriters once at the end. The static path builders derive each output name
 * from the input file name, taking the institution, profile id and file date from its
 * dot-separated fields.
 */
package org.fenrotra.ingest.util.batchreport;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BatchReportOutput {
	/**
	 * The constructor gives each constant its own BatchFileWriter, so write never looks up a
	 * missing writer.
	 */
	public static enum Writer{
		DARK_XREF,
		LIGHT_XREF,
		INFORMATICA_XREF,
		DARK_OCN,
		DARK_LBD,
		BATCH_STATS,
		FILE_COUNTS,
		ES_OUTPUT,
		BILLING
	}
	
	private Map<Writer, BatchFileWriter> writerMap = new HashMap<Writer, BatchFileWriter>();
	
	private BatchMarcWriter ownRecordReturnWriter = null;
	
	/**
	 * All ten writers are obtained here, before any line is written.
	 */
	public BatchReportOutput(String basePath, String fileName){
		writerMap.put(Writer.DARK_XREF, new BatchFileWriter(getDarkXrefPath(basePath, fileName)));
		writerMap.put(Writer.LIGHT_XREF, new BatchFileWriter(getLightXrefPath(basePath, fileName)));
		writerMap.put(Writer.DARK_OCN, new BatchFileWriter(getDarkOcnPath(basePath, fileName)));
		writerMap.put(Writer.DARK_LBD, new BatchFileWriter(getDarkLbdPath(basePath, fileName)));
		writerMap.put(Writer.BATCH_STATS, new BatchFileWriter(getBatchStatsPath(basePath, fileName)));
		writerMap.put(Writer.FILE_COUNTS, new BatchFileWriter(getCountOutputPath(basePath, fileName)));
		writerMap.put(Writer.ES_OUTPUT, new BatchFileWriter(getESOutputPath(basePath, fileName)));
		writerMap.put(Writer.BILLING, new BatchFileWriter(getBillingOutputPath(basePath, fileName)));
		writerMap.put(Writer.INFORMATICA_XREF, new BatchFileWriter(getInformaticaXrefPath(basePath, fileName)));
		
		ownRecordReturnWriter = new BatchMarcWriter(getOwnRecordReturnPath(basePath, fileName));
	}
	
	/**
	 * Routes the line to the writer for that constant, which also counts it.
	 */
	public void write(Writer writer, String line){
		writerMap.get(writer).write(line);
	}
	
	/**
	 * Closes the nine text writers and then the MARC writer. getBatchWriterMap returns this same
	 * map, so any writer added through it is closed here too.
	 */
	public void closeWriters(){
		for(Map.Entry<Writer, BatchFileWriter> entry : writerMap.entrySet()){
			entry.getValue().close();
		}
		ownRecordReturnWriter.close();
	}

	public Map<Writer, BatchFileWriter> getBatchWriterMap() {
		return writerMap;
	}
	
	public BatchMarcWriter getOwnRecordReturnWriter() {
		return ownRecordReturnWriter;
	}
	
	/**
	 * For input a-b.p1.x.y.d1.d2.rest under /out this gives
	 * /out/darkXref/metacoll.b.datasync.p1.d1.d2.unresxrefrpt.txt. The light, informatica and
	 * own-record paths differ only in folder and suffix. A name with fewer than seven dot fields
	 * puts the text null in place of the profile and the date.
	 */
	public static String getDarkXrefPath(String basePath, String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/darkXref/metacoll.")
		.append(getInstitutionFromFileName(fileName, false))
		.append(".datasync.")
		.append(getProfileIdFromFileName(fileName))
		.append(".")
		.append(getFileDateFromFileName(fileName))
		.append(".unresxrefrpt.txt");
		return outputPath.toString();
	}
	
	public static String getLightXrefPath(String basePath, String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/lightXref/metacoll.")
		.append(getInstitutionFromFileName(fileName, false))
		.append(".datasync.")
		.append(getProfileIdFromFileName(fileName))
		.append(".")
		.append(getFileDateFromFileName(fileName))
		.append(".xrefrpt.txt");
		return outputPath.toString();
	}
	
	public static String getInformaticaXrefPath(String basePath, String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/informaticaXref/metacoll.")
		.append(getInstitutionFromFileName(fileName, false))
		.append(".datasync.")
		.append(getProfileIdFromFileName(fileName))
		.append(".")
		.append(getFileDateFromFileName(fileName))
		.append(".combxrefrpt.txt");
		return outputPath.toString();
	}
	
	public static String getDarkOcnPath(String basePath, String fileName){
		return new StringBuilder().append(basePath).append("/darkOcns/darkOcnlist-").append(fileName).append(".txt").toString();
	}
	
	public static String getDarkLbdPath(String basePath, String fileName){
		return new StringBuilder().append(basePath).append("/darkLbds/darkLbdlist-").append(fileName).append(".txt").toString();
	}
	
	public static String getESOutputPath(String basePath, String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/esOutput/part-")
		.append(fileName)
		.append(".txt");
		return outputPath.toString();
	}
	
	public static String getBillingOutputPath(String basePath, String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/billing/BibBillingStats-")
		.append(fileName)
		.append(".xml");
		return outputPath.toString();
	}
	
	/**
	 * Ends with a * wildcard so it matches every dark OCN list written under basePath by the
	 * two-argument form.
	 */
	public static String getDarkOcnPath(String basePath){
		return new StringBuilder().append(basePath).append("/darkOcns/darkOcnlist-*").toString();
	}
	
	public static String getBatchStatsPath(String basePath,String fileName){
		return new StringBuilder().append(basePath).append("/batchStats/part-").append(fileName).append(".txt").toString();
	}
	
	public static String getCountOutputPath(String basePath,String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/countOutput/count-")
		.append(fileName)
		.append(".txt");
		return outputPath.toString();
	}
	
	public static String getOwnRecordReturnPath(String basePath, String fileName){
		StringBuilder outputPath = new StringBuilder()
		.append(basePath)
		.append("/ownRecord/metacoll.")
		.append(getInstitutionFromFileName(fileName, false))
		.append(".datasync.")
		.append(getProfileIdFromFileName(fileName))
		.append(".")
		.append(getFileDateFromFileName(fileName))
		.append(".MyLibraryRecords.1.mrc");
		return outputPath.toString();
	}
	
	/**
	 * Splits on dots at most seven ways, so the seventh piece keeps any further dots. Fields five
	 * and six, joined by a dot, form the date, for example d1.d2; fewer than seven pieces or a
	 * blank name gives null.
	 */
	public static String getFileDateFromFileName(String fileName){
		String fileDate = null;
		
		if(StringUtils.isNotBlank(fileName)){
			String[] split = fileName.split("\\.",7);
			if(split.length >= 7){
				fileDate = new StringBuilder().append(split[4]).append(".").append(split[5]).toString();
			}
		}
		
		return fileDate;
	}
	
	/**
	 * Takes the text before the first dot and splits it at the first hyphen: a-b gives a when
	 * getFirst is true and b otherwise. With no hyphen, the first case returns the whole part and
	 * the second an empty string; a blank name gives null.
	 */
	public static String getInstitutionFromFileName(String fileName, boolean getFirst){
		String instSymbol = null;
		
		if(StringUtils.isNotBlank(fileName)){
			String insts = StringUtils.substringBefore(fileName, ".");
			if(getFirst){
				insts = StringUtils.substringBefore(insts, "-");
			}
			else{
				insts = StringUtils.substringAfter(insts, "-");
			}
			instSymbol = insts;
		}
		
		return instSymbol;
	}
	
	/**
	 * Uses the same seven-way split as getFileDateFromFileName and returns the second field, p1 in
	 * the example above, or null when there are fewer than seven fields.
	 */
	public static String getProfileIdFromFileName(String fileName){
		String profileId = null;
		
		if(StringUtils.isNotBlank(fileName)){
			String[] split = fileName.split("\\.",7);
			if(split.length >= 7){
				profileId = split[1];
			}
		}
		
		return profileId;
	}
}

/*
 * Opens one HDFS MARC record writer for the given path at construction, hands each record and the
 * final close to HDFSMarcWritter, and counts write calls.
 */
package org.fenrotra.ingest.util.batchreport;

import org.marc4j.MarcWriter;
import org.marc4j.marc.Record;
import org.fenrotra.ingest.util.writers.HDFSMarcWritter;

public class BatchMarcWriter {
	private MarcWriter marcWriter;
	private int counter = 0;
	
	public BatchMarcWriter(String outputPath){
		marcWriter = HDFSMarcWritter.getWriter(outputPath);
	}
	
	public void write(Record record){
		HDFSMarcWritter.write(marcWriter, record);
		counter++;
	}
	
	public void close(){
		HDFSMarcWritter.close(marcWriter);
	}
	
	public int getCount(){
		return counter;
	}
}

/*
 * Opens one buffered HDFS text writer for the given path at construction, hands each line and the
 * final close to HDFSFileWritter, and counts write calls.
 */
package org.fenrotra.ingest.util.batchreport;

import java.io.BufferedWriter;

import org.fenrotra.ingest.util.writers.HDFSFileWritter;

public class BatchFileWriter {
	private BufferedWriter bufferedWriter;
	private int counter = 0;
	
	public BatchFileWriter(String outputPath){
		bufferedWriter = HDFSFileWritter.getWriter(outputPath);
	}
	
	public void write(String line){
		HDFSFileWritter.write(bufferedWriter, line);
		counter++;
	}
	
	public void close(){
		HDFSFileWritter.close(bufferedWriter);
	}
	
	public int getCount(){
		return counter;
	}
}

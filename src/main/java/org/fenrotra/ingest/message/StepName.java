/*
 * Names the load steps whose records IngestMessageUtils selects by exact match.
 */
package org.fenrotra.ingest.message;

public enum StepName {
	LOAD_TO_WORLDCAT,
	LOAD_LBD_TO_WORLDCAT
}

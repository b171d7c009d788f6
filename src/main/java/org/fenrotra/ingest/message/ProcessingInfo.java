/*
 * What processing did with a message's record: job status, Worldcat action, diagnostics and job
 * steps. Each is null when its element is absent; IngestMessageUtils reads step records through
 * getJobSteps.
 */
package org.fenrotra.ingest.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessingInfo {
	private JobStatus jobStatus;
	private WorldcatAction worldcatAction;
	private Diagnostics diagnostics;
	private JobSteps jobSteps;

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public WorldcatAction getWorldcatAction() {
		return worldcatAction;
	}

	public Diagnostics getDiagnostics() {
		return diagnostics;
	}

	public JobSteps getJobSteps() {
		return jobSteps;
	}
}

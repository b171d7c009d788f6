/*
 * Wraps the jobStep elements in document order. The list is created empty on first get, so callers
 * never see null.
 */
package org.fenrotra.ingest.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JobSteps {
	private List<JobStep> jobStep;

	public List<JobStep> getJobStep() {
		if (jobStep == null) {
			jobStep = new ArrayList<JobStep>();
		}
		return jobStep;
	}
}

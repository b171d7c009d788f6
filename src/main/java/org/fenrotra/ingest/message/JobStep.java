package org.fenrotra.ingest.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A processing step and the record as that step left it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobStep {
	private StepName stepName;
	private Record stepRecord;

	public StepName getStepName() {
		return stepName;
	}

	public Record getStepRecord() {
		return stepRecord;
	}
}

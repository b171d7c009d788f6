/*
 * Collects each step's Error under a <diagnostics> root. The list is created on first get and
 * callers add to it directly; toXML marshals through IngestMessage's shared context.
 */
package org.fenrotra.ingest.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.fenrotra.ingest.XMLHelper;

@XmlRootElement(name = "diagnostics")
@XmlAccessorType(XmlAccessType.FIELD)
public class Diagnostics {
	private List<Error> error;

	public List<Error> getError() {
		if (error == null) {
			error = new ArrayList<Error>();
		}
		return error;
	}

	public String toXML() {
		return XMLHelper.toXML(IngestMessage.CONTEXT, this);
	}
}

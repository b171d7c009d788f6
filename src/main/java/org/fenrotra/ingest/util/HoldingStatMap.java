package org.fenrotra.ingest.util;

import java.util.HashMap;

import org.fenrotra.ingest.batchloadstats.HoldingStatValueEntry;

/**
 * Holding stats of a load keyed by holding. In batch stats XML each pair is an
 * <entry><key/><value/></entry> element.
 */
public class HoldingStatMap extends HashMap<String, HoldingStatValueEntry> {
	private static final long serialVersionUID = 1L;
}

package org.fenrotra.ingest.batchloadstats;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class ObjectFactory {
	private static final QName BATCH_LOAD_STATS = new QName("batchLoadStats");

	/**
	 * Wraps the stats as the root element <batchLoadStats>, with no namespace.
	 */
	public JAXBElement<BatchLoadStats> createBatchLoadStats(BatchLoadStats value) {
		return new JAXBElement<BatchLoadStats>(BATCH_LOAD_STATS, BatchLoadStats.class, null, value);
	}
}

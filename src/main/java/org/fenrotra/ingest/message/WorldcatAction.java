/*
 * The action taken in Worldcat for a record, written in XML by constant name.
 */
package org.fenrotra.ingest.message;

public enum WorldcatAction {
	CREATE,
	REPLACE,
	DELETE
}

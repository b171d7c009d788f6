/*
 * Turns one Flume event into a single HBase Put for the HBase sink. initialize holds the event;
 * getActions then keys the row by the internalFileName and sequence headers, stores the body under
 * the bytes qualifier and copies every header as its own column of the data family. No increments
 * are produced, and configure and close do nothing.
 */
package org.fenrotra.ingest.flume.sink.hbase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.FlumeException;
import org.apache.flume.conf.ComponentConfiguration;
import org.apache.flume.sink.hbase.HbaseEventSerializer;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.util.IngestKeyBuilder;

/**
 * Stores the event body and every event header as columns of the <code>data</code> family,
 * keyed by the internal file name and sequence headers.
 */

public class Ingestv2BytesHbaseEventSerializer implements HbaseEventSerializer {
  private static byte [] bodyLiteral = Bytes.toBytes("bytes");
  private static final byte [] FAMILY = Bytes.toBytes("data");

  private Event event;
  private IngestKeyBuilder sha = new IngestKeyBuilder();

  @Override
  public void configure(Context context) {
  }

  @Override
  public void configure(ComponentConfiguration conf) {
  }

  @Override
  public void initialize(Event newEvent, byte[] columnFamily)
  {
    // getActions reads only this field, so initialize must be called for each event before its
    // actions are taken.
    this.event = newEvent;
  }

  @Override
  public List<Row> getActions() throws FlumeException
  {
    List<Row> actions = new LinkedList<>();

    // The sequence header must hold a decimal int; a missing or non-numeric value makes parseInt
    // throw NumberFormatException before any Put is built.
    byte [] rowKey = this.sha
        .buildIngestBytesTableKey(
            new String[] {
                event.getHeaders().get("internalFileName") },
            Integer.parseInt(event.getHeaders().get("sequence")));

    Put put = new Put(rowKey);

    put.addColumn(FAMILY, bodyLiteral, event.getBody());

    // Header keys become qualifiers verbatim, so the internalFileName and sequence headers are
    // also stored as columns beside the key they built.
    for(Map.Entry<String, String> entry: event.getHeaders().entrySet()) {
      put.addColumn(FAMILY,
                    Bytes.toBytes(entry.getKey()),
                    Bytes.toBytes(entry.getValue()));
    }

    actions.add(put);
    return actions;
  }

  @Override
  public List<Increment> getIncrements() {
    return new LinkedList<>();
  }

  @Override
  public void close() {
  }

}

/*
 * Turns one Flume event into a single HBase Put keyed by the recordId header and by the timestamp
 * header, read as epoch milliseconds. Before writing, getActions runs the event through a
 * TripleBuilderInterceptor. The columns then come from the original event's body and from the
 * header map fetched at the start, with a leading json. stripped from header names. Each row also
 * gets fixed type, dataType and source markers, the same values DatabaseCorrectionProcessor keeps
 * and restores.
 */
package org.fenrotra.ingest.flume.sink.hbase;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.FlumeException;
import org.apache.flume.conf.ComponentConfiguration;
import org.apache.flume.interceptor.Interceptor;
import org.apache.flume.sink.hbase.HbaseEventSerializer;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.flume.interceptor.TripleBuilderInterceptor;
import org.fenrotra.ingest.util.IngestKeyBuilder;

/**
 * Stores the event body as the <code>document</code> column and every event header as a column of the
 * <code>data</code> family (with a leading <code>json.</code> prefix removed), plus fixed
 * type, dataType and source columns. Rows are keyed by record id and timestamp.
 */

public class Ingestv2RecordHbaseEventSerializer implements HbaseEventSerializer {
  /**
   * TIMESTAMP and RID_QUAL_STR name headers that are read for the row key; the other constants are
   * column qualifiers and their fixed values.
   */
  private static final String TIMESTAMP = "timestamp";
  private static final byte [] FAMILY = Bytes.toBytes("data");
  private static final byte [] DATA_QUAL = Bytes.toBytes("document");
  private static final String RID_QUAL_STR = "recordId";
  private static final byte [] TYPE_QUAL = Bytes.toBytes("type");
  private static final byte [] TYPE_VAL = Bytes.toBytes("ingest");
  private static final byte [] SOURCE_QUAL = Bytes.toBytes("source");
  private static final byte [] SOURCE_VAL = Bytes.toBytes("original");
  private static final byte [] DATA_TYPE_QUAL = Bytes.toBytes("dataType");
  private static final byte [] DATA_TYPE_VAL = Bytes.toBytes("record");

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
    this.event = newEvent;
  }

  @Override
  public List<Row> getActions() throws FlumeException
  {
    List<Row> actions = new LinkedList<>();

    Map<String, String> headers = event.getHeaders();

    // Both headers must be present: a missing or non-numeric timestamp makes parseLong throw, and
    // a value such as 1500000000000 is taken as milliseconds since the epoch.
    Put put = new Put(this.sha
                      .buildIngestTableKey(headers.get(RID_QUAL_STR),
                                   new Date(Long.parseLong(headers.get(TIMESTAMP)))));

    // A new interceptor is built for every event, and each delegate receives the event returned by
    // the one before it.
    Interceptor[] delegates = new Interceptor[] { new TripleBuilderInterceptor.Builder().build() };

    Event tmp = this.event;

    for (Interceptor delegate : delegates) {
      tmp = delegate.intercept(tmp);
    }

    // The body comes from this.event rather than from tmp, the event the interceptors returned.
    put.addColumn(FAMILY, DATA_QUAL, event.getBody());

    for(Map.Entry<String, String> header: headers.entrySet()) {
      // indexOf finds the first dot, which is the prefix's own, so json.triples becomes triples
      // and json.a.b becomes a.b, while a key like x.json.y is kept whole.
      String qualifier = header.getKey().startsWith("json.")
                         ? header.getKey().substring(header.getKey().indexOf('.') + 1)
                         : header.getKey();
      put.addColumn(FAMILY,
                    Bytes.toBytes(qualifier),
                    Bytes.toBytes(header.getValue()));
    }

    put.addColumn(FAMILY, TYPE_QUAL, TYPE_VAL);
    put.addColumn(FAMILY, DATA_TYPE_QUAL, DATA_TYPE_VAL);
    put.addColumn(FAMILY, SOURCE_QUAL, SOURCE_VAL);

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

package org.fenrotra.ingest.util.writers;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.marc4j.MarcStreamWriter;
import org.marc4j.MarcWriter;
import org.marc4j.marc.Record;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSMarcWritter {
  private static final Logger LOG = LoggerFactory.getLogger(HDFSMarcWritter.class);

  /**
   * Overwrites any existing file and writes records in UTF-8. Throws an UncheckedIOException when
   * the file cannot be created.
   */
  public static MarcWriter getWriter(String filePath) {

    /*** Create a file on the hdfs filesystem ***/
    /* First open the fs for output */
    MarcStreamWriter marcWriter = null;

    try {
      Path path = new Path(filePath);
      FileSystem fileSystem = FileSystem.get(new Configuration());
      marcWriter = new MarcStreamWriter(fileSystem.create(path, true), "UTF-8");
    } catch (IOException ioe) {
       throw new UncheckedIOException(ioe);
    }
    return marcWriter;
  }

  public static void write(MarcWriter marcWriter, Record record) {
    marcWriter.write(record);
  }

  public static void close(MarcWriter marcWriter) {
    if (marcWriter != null) {
      marcWriter.close();
      LOG.info("Writer Closed");
    }
  }
}

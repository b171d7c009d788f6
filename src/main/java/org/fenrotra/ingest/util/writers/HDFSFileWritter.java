package org.fenrotra.ingest.util.writers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSFileWritter { 
  private static final Logger LOG = LoggerFactory.getLogger(HDFSFileWritter.class);

  /**
   * create(path, true) overwrites an existing file. An IOException is thrown on as an
   * UncheckedIOException, and so are write and close failures, so no output is lost silently.
   */
  public static BufferedWriter getWriter(String filePath) {

    /*** Create a file on the hdfs filesystem ***/
    /* First open the fs for output */
    BufferedWriter bufferedWriter = null;

    try {
      Path path = new Path(filePath);
      FileSystem fileSystem = FileSystem.get(new Configuration());
      bufferedWriter = new BufferedWriter(
          new OutputStreamWriter(fileSystem.create(path, true)));
    } catch (IOException ioe) {
       throw new UncheckedIOException(ioe);
    }
    return bufferedWriter;
  } 

  public static void write(BufferedWriter bufferedWriter, String line) {
    write(bufferedWriter, line, true);
  }

  // write a line to the file, optionally adding a newline
  public static void write(BufferedWriter bufferedWriter, String line,
                             boolean addNewLine) {
    try {
      // "\n" is used on every platform.
      bufferedWriter.write(addNewLine ? line + "\n" : line);
    } catch (IOException ioe) {
     throw new UncheckedIOException(ioe);
    }
  }

  public static void close(BufferedWriter bufferedWriter) {
    if (bufferedWriter != null) {
      try {
        bufferedWriter.close();
        LOG.info("Writer Closed");
      } catch (IOException ioe) {
        throw new UncheckedIOException(ioe);
      }
    }
  }

}

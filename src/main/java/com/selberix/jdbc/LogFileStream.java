package com.selberix.jdbc;

import com.selberix.VersionInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * LogFileStream handles logging of network traffic
 *
 */
final class LogFileStream {
  protected PrintWriter out;
  private long jobID;
  private StringBuffer sb;
  private StringBuffer interpret;
  protected static final int LOG_RECEIVED = 0;
  protected static final int LOG_RECEIVED_MORE = 1;
  protected static final int LOG_SENT = 2;
  /**
   * Writers are shared by file name across instances, so a second stream on the same file reuses
   * the open writer. Entries are never removed here.
   */
  private static HashMap logFileNames = new HashMap();

  /**
   * The caller supplies the writer, so the header is written for every instance and jobID stays 0
   * until setJobID is called.
   */
  LogFileStream(PrintWriter out) throws IOException {
    this.out = out;
    this.sb = new StringBuffer();
    this.interpret = new StringBuffer(20);
    dumpHeader();
  }

  /**
   * jobID is -1 until setJobID, so early dumps show "Job number = -1".
   */
  LogFileStream(String fileName) throws IOException {
    this.jobID = -1;
    this.sb = new StringBuffer();
    this.interpret = new StringBuffer(20);
    // Only the first open of a file name writes the header. The writer auto-flushes on println.
    // The lock keeps two streams made at once on one name from both opening the file.
    synchronized (logFileNames) {
      this.out = (PrintWriter) logFileNames.get(fileName);
      if (this.out == null) {
        this.out = new PrintWriter(new FileOutputStream(fileName), true);
        dumpHeader();
        logFileNames.put(fileName, out);
      }
    }
  }

  protected synchronized void setJobID(long jobID) {
    this.jobID = jobID;
  }

  private void dumpHeader() {
    out.print("\r\n=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
    out.print("\r\n\tStarted At:\t" + (DateFormat.getDateTimeInstance().format(new Date())));
    out.print("\r\n\tDriver Name:\tcom.selberix.jdbc.CacheDriver");
    out.print("\r\n\tJar File Name:\t" + VersionInfo.getJarFileName());
    out.print("\r\n\tClient Version:\t" + VersionInfo.getClientVersion());
    out.print("\r\n\tCompiled At:\t" + VersionInfo.compiledAt());
    out.print("\r\n\tJDBC Version:\t" + VersionInfo.getJDBCVersion());
    out.print("\r\n=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-\r\n");
  }

  // Writes the bytes as decimal values, 14 per line, each line followed by its printable characters
  protected synchronized void dump(byte[] buffer, int offset, int length, int type) {

    // Every dump prints its own last partial line, so nothing is left over here.
    interpret.delete(0, interpret.length());
    synchronized (sb) {
      if (type == LOG_SENT) {
        sb.append("\r\nSent: [Job number = ");
        sb.append(jobID);
        sb.append("]\r\n");
      } else if (type == LOG_RECEIVED) {
        sb.append("\r\nReceived: [Job number = ");
        sb.append(jobID);
        sb.append("]\r\n");
      }
      // i counts from the start of the array, so a line ends after array index 13, 27, and so on,
      // even when the offset is not a multiple of 14.
      for (int i = offset + 1; i <= (offset + length); i++) {
        byte b = buffer[i - 1];
        // Negative bytes are printed unsigned, for example -1 prints as 255. Other bytes are
        // right-padded to three columns, so 7 prints as "  7".
        if (b < 0) {
          sb.append(256 + b);
        } else {
          if (b < 10) {
            sb.append("  " + b);
          } else if (b < 100) {
            sb.append(" " + b);
          } else {
            sb.append(b);
          }
        }
        sb.append(" ");
        // Only 33..126 print as themselves. A space (32) shows as '.' like any control byte.
        if (b > 32 && b < 127) {
          interpret.append((char) b);
        } else {
          interpret.append(".");
        }
        if (i % 14 == 0) {
          interpret.insert(0, "     ");
          sb.append(interpret);
          interpret.delete(0, interpret.length());
          sb.append("\r\n");
        }
      }
      // LOG_SENT and LOG_RECEIVED_MORE always close the last line, LOG_RECEIVED only a partial
      // one. It is padded with 4 spaces per missing byte; lines break by array index, so for
      // offset 0 and length 20 there are 20 % 14 = 6 bytes and 8 pads are added. The printable
      // text follows the padding.
      if (type != LOG_RECEIVED || interpret.length() != 0) {
        for (int j = 1; j <= (14 - ((offset + length) % 14)); j++) {
          sb.append("    ");
        }
        if (interpret.length() != 0) {
          sb.append("     ");
          sb.append(interpret);
        }
      }
      // Several LogFileStream instances can share one writer, so locking on it keeps each dump's
      // lines together.
      synchronized (out) {
        out.println(sb);
      }
      // The buffer is reused by the next dump.
      sb.delete(0, sb.length());
    }
  }
}

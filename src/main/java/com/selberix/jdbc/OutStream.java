/*
 * Buffers output to a wrapped stream and sends queued data on demand. send passes this stream, the
 * log and a message count to the current SysList and then flushes; setWire swaps that list and
 * returns the previous one.
 */
package com.selberix.jdbc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * OutStream handles writing to the underlying OutputStream
 *
 */
final class OutStream extends BufferedOutputStream {

    protected LogFileStream logFile;
    protected SysList wire;

    OutStream(OutputStream out, LogFileStream logFile) {
        super(out);
        this.logFile = logFile;
        this.wire = new SysList();
    }

    protected final synchronized void send(int messageCount) throws SQLException {
        try {
            wire.dumpData(this, logFile, messageCount);
            flush();
        } catch (IOException e) {
            // Code 461 is the JDBCError entry with this same message text.
            throw new SQLException("Communication link failure: " +
                    e.getMessage(), "08S01",
                    461);
        }
    }

    protected final synchronized SysList setWire(SysList wire) {
        SysList result = this.wire;
        this.wire = wire;
        return result;
    }
}

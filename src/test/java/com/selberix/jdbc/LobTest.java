/*
 * Stores two rows of BLOB and CLOB data and checks the Blob and Clob objects read back: length,
 * sub-ranges, streams, and position search with a byte array, another Blob or Clob, or a serial
 * one. Positions are one-based, so a pattern copied from index 1000 is found at 1001, and an
 * absent pattern gives -1. Writing into a fetched Blob fails with SQL state IM001.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class LobTest
{
	@Test
	void blobAndClobGiveTheStoredData() throws Exception
	{
		byte[] data = new byte[4096];
		// A fixed seed gives the same 4096 bytes on every run; the pattern is indexes 1000 to
		// 1009, and the second row stores it as its own BLOB.
		new Random(7).nextBytes(data);
		byte[] pattern = Arrays.copyOfRange(data, 1000, 1010);
		String text = "the quick brown fox jumps over the lazy dog";
		try (Connection connection = TestServer.connect()) {
			connection.createStatement().executeUpdate("CREATE TABLE LOBS (N INTEGER, B BLOB, C CLOB)");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO LOBS VALUES (?, ?, ?)");
			insert.setInt(1, 1);
			insert.setBytes(2, data);
			insert.setString(3, text);
			insert.executeUpdate();
			insert.setInt(1, 2);
			insert.setBytes(2, pattern);
			insert.setString(3, "fox");
			insert.executeUpdate();
			ResultSet rows = connection.createStatement().executeQuery("SELECT B, C FROM LOBS ORDER BY N");
			assertTrue(rows.next());
			// The Blob and Clob are taken here but used only after the cursor has moved to row 2,
			// so they must stay readable once their row is left.
			Blob blob = (Blob)rows.getObject(1);
			Clob clob = rows.getClob(2);
			assertArrayEquals(data, rows.getBytes(1));
			assertEquals(text, rows.getString("C"));
			assertTrue(rows.next());
			Blob patternBlob = rows.getBlob(1);

			assertEquals(data.length, blob.length());
			// getBytes is one-based: position 11 with length 20 matches array indexes 10 to 29.
			assertArrayEquals(Arrays.copyOfRange(data, 10, 30), blob.getBytes(11, 20));
			try (InputStream in = blob.getBinaryStream()) {
				assertArrayEquals(data, in.readAllBytes());
			}
			assertEquals(1001, blob.position(pattern, 1));
			assertEquals(1001, blob.position(patternBlob, 1));
			assertEquals(1001, blob.position(new SerialBlob(pattern), 1));
			assertEquals(-1, blob.position("absent".getBytes(), 1));

			assertEquals(text.length(), clob.length());
			// Position 5 is the q of quick, since 'the ' fills positions 1 to 4.
			assertEquals("quick", clob.getSubString(5, 5));
			assertEquals(text, new BufferedReader(clob.getCharacterStream()).readLine());
			try (InputStream in = clob.getAsciiStream()) {
				assertEquals(text, new String(in.readAllBytes(), "US-ASCII"));
			}
			// fox starts at zero-based index 16 in the text, which is reported as 17.
			assertEquals(17, clob.position("fox", 1));
			assertEquals(17, clob.position(new SerialClob("fox".toCharArray()), 1));
			assertEquals(-1, clob.position("cat", 1));
			SQLException readOnly = assertThrows(SQLException.class, () -> blob.setBytes(1, pattern));
			assertEquals("IM001", readOnly.getSQLState());
		}
	}
}

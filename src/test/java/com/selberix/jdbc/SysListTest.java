/*
 * Round-trips values through SysList: items are written with set or setParameter, reset rewinds,
 * and reads go either in sequence through the no-argument getters or by zero-based item index. The
 * tests cover integers and longs near byte boundaries, doubles in both encodings, decimals, dates
 * and times, wide text with null against empty, numbers parsed from text, and range errors. The
 * outOfRange helper requires both SQL state 22003 and error code 22003.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Writes values into a SysList and reads them back through its getters. Each list holds many
 * items, so a wrong item length also shows as a wrong value in the items after it.
 */
class SysListTest
{
    /**
     * Appends each value through setParameter, which takes any object, then resets so reading
     * starts at the first item.
     */
    private static SysList list(Object... values) throws SQLException
    {
        SysList l = new SysList();
        for(Object v : values)
            l.setParameter(v);
        l.reset();
        return l;
    }

    @Test
    void integersAndLongsAtByteBoundaries() throws SQLException
    {
        // The values sit on each side of the one-, two- and three-byte limits for both signs, plus
        // the int extremes.
        int[] ints = {0, 255, 256, 65535, 65536, (1 << 24) - 1, 1 << 24, Integer.MAX_VALUE, Integer.MIN_VALUE,
            -1, -2, -256, -257, -65536, -65537, -(1 << 24), -(1 << 24) - 1};
        long[] longs = {Long.MAX_VALUE, Long.MIN_VALUE, 1L << 32, (1L << 32) - 1, -(1L << 32), -(1L << 32) - 1,
            1L << 40, -(1L << 40) - 1, 1L << 56, -(1L << 56) - 1, -1048577L, -16777217L};
        SysList l = new SysList();
        for(int v : ints)
            l.set(v);
        for(long v : longs)
            l.set(v);
        l.reset();
        for(int v : ints)
            assertEquals(v, l.getInt(), "int " + v);
        for(long v : longs)
            assertEquals(v, l.getLong(), "long " + v);
        // Index 14 is -65537 in ints, and index ints.length + 1 is the second long,
        // Long.MIN_VALUE.
        assertEquals("-65537", l.getString(14));
        assertEquals(Long.toString(Long.MIN_VALUE), l.getString(ints.length + 1));
    }

    @Test
    void doublesInEveryEncoding() throws SQLException
    {
        // Decimal exponents above 127 and below -128 are written as ASCII, the rest as numbers.
        double[] ds = {1.0E200, 1.5E200, -1.5E200, -1.0E200, Double.MAX_VALUE, 1.0E128, 1.0E-200, 1.5E-200,
            -1.5E-200, -1.0E-129, Double.MIN_VALUE, 1.0E127, 1.0E-128, 1.25, 3.25, -0.001, 0.1, 100.0, -12345.0,
            0.0, 1.2345678901234567E-5, 0.3};
        Object[] values = new Object[ds.length];
        for(int i = 0; i < ds.length; i++)
            values[i] = ds[i];
        SysList l = list(values);
        for(int i = 0; i < ds.length; i++) {
            // Each double must come back exactly, and through getString and getBigDecimal it must
            // equal its Double.toString form in value; compareTo ignores scale, so 100.0 matches
            // 100.
            assertEquals(ds[i], l.getDouble(i), "getDouble " + ds[i]);
            assertEquals(0, new BigDecimal(Double.toString(ds[i])).compareTo(new BigDecimal(l.getString(i))),
                "getString " + ds[i]);
            assertEquals(0, new BigDecimal(Double.toString(ds[i])).compareTo(l.getBigDecimal(i)),
                "getBigDecimal " + ds[i]);
        }
        // Index 0, 1.0E200, reads as plain digits with no exponent: a 1, then 200 zeros.
        assertEquals("1" + "0".repeat(200), l.getString(0));
        // Index 8, -1.5E-200, reads as a minus, a point, 199 zeros and then 15, with no leading
        // zero.
        assertEquals("-." + "0".repeat(199) + "15", l.getString(8));
        assertEquals("1.25", l.getString(13));
        assertEquals(-12345L, l.getLong(18));
        // getInt truncates toward zero, so -12.99 gives -12.
        assertEquals(-12, list(-12.99).getInt());
    }

    @Test
    void decimals() throws SQLException
    {
        // 28 digits, beyond a long's range, with a scale of 4.
        BigDecimal wide = new BigDecimal("-123456789012345678901234.5678");
        SysList l = list(new BigDecimal("1.25"), new BigDecimal("-200.50"), new BigDecimal("5E+3"), wide,
            new BigDecimal("9223372036854775807.1"), new BigInteger("-36893488147419103232"), new BigDecimal("-7"));
        assertEquals(new BigDecimal("1.25"), l.getBigDecimal());
        assertEquals(new BigDecimal("-200.50"), l.getBigDecimal());
        // 5E+3 has scale -3, yet it must equal 5000 with scale 0, and BigDecimal equals compares
        // scale.
        assertEquals(new BigDecimal("5000"), l.getBigDecimal());
        assertEquals(wide, l.getBigDecimal());
        assertEquals(new BigDecimal("9223372036854775807.1"), l.getBigDecimal());
        assertEquals(new BigDecimal("-36893488147419103232"), l.getBigDecimal());
        assertEquals(new BigDecimal("-7"), l.getBigDecimal());
        assertEquals("-200.50", l.getString(1));
        assertEquals("5000", l.getString(2));
        assertEquals(wide.toPlainString(), l.getString(3));
        // getInt truncates -200.50 to -200, and getShort reads 5000 as it is.
        assertEquals(-200, l.getInt(1));
        assertEquals(5000, l.getShort(2));
        assertEquals(1.25, l.getDouble(0));
        // Setting item 1 to scale 1 turns -200.50 into -200.5 with no rounding needed.
        assertEquals(new BigDecimal("-200.5"), l.getBigDecimalScale(1, 1));
        // an exponent past the exponent byte travels as text; a decimal's truth ignores its exponent
        SysList edge = list(new BigDecimal("1E+200"), new BigDecimal("0.00"), new BigDecimal("0.01"));
        assertEquals(0, new BigDecimal("1E+200").compareTo(edge.getBigDecimal()));
        assertFalse(edge.getBoolean());
        assertTrue(edge.getBoolean());
    }

    @Test
    void datesTimesAndTimestamps() throws SQLException
    {
        Date date = Date.valueOf("2024-02-29");
        // 123 ms are added so the time carries a fraction of a second.
        Time time = new Time(Time.valueOf("13:45:59").getTime() + 123);
        Timestamp nanos = Timestamp.valueOf("2024-02-29 13:45:59.123456789");
        Timestamp half = Timestamp.valueOf("1999-12-31 23:59:59.5");
        SysList l = list(date, time, nanos, half, "2001-02-03 04:05:06");
        assertEquals(date, l.getDate());
        assertEquals(time, l.getTime());
        assertEquals(nanos, l.getTimestamp());
        // This timestamp is kept so its nanos can be checked: .5 second is 500000000 nanoseconds.
        Timestamp t = l.getTimestamp();
        assertEquals(half, t);
        assertEquals(500000000, t.getNanos());
        assertEquals(Timestamp.valueOf("2001-02-03 04:05:06"), l.getTimestamp());
        // Item 3 is a timestamp; read as a time it keeps only the time of day 23:59:59.
        assertEquals("23:59:59", l.getTime(3).toString());
        // Item 4 is text, and getDate takes its date part.
        assertEquals(Date.valueOf("2001-02-03"), l.getDate(4));
    }

    @Test
    void wideTextAndNullAgainstEmpty() throws SQLException
    {
        SysList l = new SysList();
        // The server type is set before any item is written; the text below, with characters
        // outside ISO-8859-1, must round-trip under it.
        l.setServerType(true, "ISO8859_1");
        String wide = "Gr\u00fc\u00dfe \u20ac \u2603 \u4e2d";
        l.set(wide);
        l.set("caf\u00e9");
        l.set("");
        // setString(null) writes a null item, distinct from the empty string before it.
        l.setString(null);
        l.set("x");
        l.reset();
        assertEquals(wide, l.getString());
        assertEquals("caf\u00e9", l.getString());
        assertEquals("", l.getString());
        assertFalse(l.wasNull());
        assertNull(l.getString());
        assertTrue(l.wasNull());
        assertEquals("x", l.getString());
        assertFalse(l.wasNull());
        // Reading the null item 3 as an int gives 0 and sets wasNull.
        assertEquals(0, l.getInt(3));
        assertTrue(l.wasNull());
    }

    @Test
    void numbersReadFromText() throws SQLException
    {
        SysList l = list("12.5e1", "-3.99", "7abc", "abc", ".5", "1E-3", "98765432109876543210");
        // 12.5e1 must parse as 125 whether read as int, double or decimal.
        assertEquals(125, l.getInt(0));
        assertEquals(125.0, l.getDouble(0));
        assertEquals(0, new BigDecimal("125").compareTo(l.getBigDecimal(0)));
        assertEquals(-3, l.getInt(1));
        assertEquals(-3L, l.getLong(1));
        assertEquals(-3.99, l.getDouble(1));
        assertEquals(new BigDecimal("-3.99"), l.getBigDecimal(1));
        // Only the leading digits of 7abc count, giving 7; abc has none, which gives 0.
        assertEquals(7, l.getShort(2));
        assertEquals(0, l.getInt(3));
        assertEquals(0.5, l.getDouble(4));
        // getOneByte truncates .5 to 0.
        assertEquals(0, l.getOneByte(4));
        assertEquals(new BigDecimal("0.001"), l.getBigDecimal(5));
        assertEquals(new BigDecimal("98765432109876543210"), l.getBigDecimal(6));
        // Twenty digits exceed a long: getBigDecimal keeps them all, and getDouble rounds them.
        assertEquals(9.876543210987654E19, l.getDouble(6));
    }

    @Test
    void outOfRangeIs22003() throws SQLException
    {
        // Each item just overflows the getter used on it, from 70000 read as a short and 300 as a
        // byte through to -129 as a byte.
        SysList l = list(70000, 300, "1e10", Long.MAX_VALUE, 1.0E30, new BigInteger("2").pow(70), "-32769", -129);
        outOfRange(() -> l.getShort(0));
        outOfRange(() -> l.getOneByte(1));
        outOfRange(() -> l.getInt(2));
        outOfRange(() -> l.getInt(3));
        outOfRange(() -> l.getLong(4));
        outOfRange(() -> l.getLong(5));
        outOfRange(() -> l.getShort(6));
        outOfRange(() -> l.getOneByte(7));
        // The limits themselves pass: -32768 fits a short, and 127.9 truncates to 127, the largest
        // byte.
        assertEquals(-32768, list(-32768).getShort());
        assertEquals(127, list("127.9").getOneByte());
    }

    /**
     * 22003 is the standard SQL state for a numeric value out of range, and the driver also uses
     * it as the error code.
     */
    private static void outOfRange(Executable read)
    {
        SQLException e = assertThrows(SQLException.class, read);
        assertEquals("22003", e.getSQLState());
        assertEquals(22003, e.getErrorCode());
    }
}

package com.selberix.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Number, date and stream conversions for SysList and InStream. A number is a mantissa and a
 * decimal exponent, standing for mantissa * 10^exponent; e.g. 1.25 is mantissa 125, exponent -2.
 * ASCII numbers read here have an optional sign, digits, an optional '.' and digits, and an
 * optional exponent such as e-3 or E+5; reading stops at the first byte that does not fit, and
 * text with no digits reads as 0.
 */
final class ListUtil
{
    private static final long[] POW10 = {
        1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L,
        10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
        1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L
    };

    /**
     * Powers of ten that a double holds exactly.
     */
    private static final double[] DPOW10 = {
        1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11,
        1e12, 1e13, 1e14, 1e15, 1e16, 1e17, 1e18, 1e19, 1e20, 1e21, 1e22
    };

    private ListUtil()
    {
    }

    private static SQLException outOfRange()
    {
        return new SQLException("Numeric value out of range", "22003", 22003);
    }

    /**
     * Parses the ASCII number at b[off..off+len) into mant[0] and returns its exponent, e.g.
     * "12.5" gives mantissa 125 and returns -1. Digits past what a long holds are dropped (the
     * value is truncated toward zero), each dropped integer digit raising the exponent by one.
     */
    static int parsenumb(byte[] b, int off, int len, long[] mant)
    {
        int end = off + len;
        int p = off;
        boolean negative = false;
        if(p < end && (b[p] == '-' || b[p] == '+'))
            negative = b[p++] == '-';
        long m = 0L;
        long exp = 0L;
        // Past this a further digit could overflow the long.
        final long limit = (Long.MAX_VALUE - 9L) / 10L;
        for(; p < end && b[p] >= '0' && b[p] <= '9'; p++) {
            if(m <= limit)
                m = m * 10L + (b[p] - '0');
            else
                exp++;
        }
        if(p < end && b[p] == '.') {
            for(p++; p < end && b[p] >= '0' && b[p] <= '9'; p++) {
                if(m <= limit) {
                    m = m * 10L + (b[p] - '0');
                    exp--;
                }
            }
        }
        if(m != 0L)
            exp += readExponent(b, p, end);
        mant[0] = negative ? -m : m;
        if(m == 0L)
            return 0;
        return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, exp));
    }

    /**
     * Reads an exponent part ([eE][+-]digits) at p, or returns 0 when there is none. Its size is
     * capped far beyond any useful exponent so it cannot overflow.
     */
    private static long readExponent(byte[] b, int p, int end)
    {
        if(p >= end || (b[p] != 'e' && b[p] != 'E'))
            return 0L;
        p++;
        boolean negative = false;
        if(p < end && (b[p] == '-' || b[p] == '+'))
            negative = b[p++] == '-';
        long e = 0L;
        for(; p < end && b[p] >= '0' && b[p] <= '9'; p++)
            if(e < 1000000000L)
                e = e * 10L + (b[p] - '0');
        return negative ? -e : e;
    }

    /**
     * Returns the canonical text (sign, digits '.' digits, 'E' exponent) of the ASCII number at
     * b[off..off+len), ready for BigDecimal or Double.parseDouble, or null when it has no digits.
     */
    private static String numText(byte[] b, int off, int len)
    {
        int end = off + len;
        int p = off;
        StringBuilder sb = new StringBuilder(len + 4);
        if(p < end && (b[p] == '-' || b[p] == '+')) {
            if(b[p] == '-')
                sb.append('-');
            p++;
        }
        int digits = 0;
        for(; p < end && b[p] >= '0' && b[p] <= '9'; p++, digits++)
            sb.append((char)b[p]);
        if(p < end && b[p] == '.' && p + 1 < end && b[p + 1] >= '0' && b[p + 1] <= '9') {
            if(digits == 0)
                sb.append('0');
            sb.append('.');
            for(p++; p < end && b[p] >= '0' && b[p] <= '9'; p++, digits++)
                sb.append((char)b[p]);
        }
        else if(p < end && b[p] == '.')
            p++;
        if(digits == 0)
            return null;
        if(p < end && (b[p] == 'e' || b[p] == 'E')) {
            int q = p + 1;
            if(q < end && (b[q] == '-' || b[q] == '+'))
                q++;
            if(q < end && b[q] >= '0' && b[q] <= '9') {
                sb.append('E');
                if(b[q - 1] == '-')
                    sb.append('-');
                for(; q < end && b[q] >= '0' && b[q] <= '9'; q++)
                    sb.append((char)b[q]);
            }
        }
        return sb.toString();
    }

    static BigDecimal parsedecb(byte[] b, int off, int len) throws SQLException
    {
        String s = numText(b, off, len);
        if(s == null)
            return BigDecimal.ZERO;
        try {
            return new BigDecimal(s);
        }
        catch(NumberFormatException ex) {
            // Only an exponent beyond the int range gets here.
            throw outOfRange();
        }
    }

    static double parsedblb(byte[] b, int off, int len)
    {
        String s = numText(b, off, len);
        return s == null ? 0.0D : Double.parseDouble(s);
    }

    /**
     * The correctly rounded double of mant * 10^exp. Below 2^53 with |exp| up to 22 both operands
     * are exact, so one multiplication or division rounds correctly; otherwise the decimal text is
     * parsed, which also rounds correctly.
     */
    static double dbl2dbl(int exp, long mant)
    {
        if(mant == 0L || exp == 0)
            return mant;
        if(Math.abs(mant) < (1L << 53) && exp >= -22 && exp <= 22)
            return exp > 0 ? mant * DPOW10[exp] : mant / DPOW10[-exp];
        return Double.parseDouble(mant + "E" + exp);
    }

    /**
     * mant * 10^exp with any fraction truncated, or 22003 when it leaves min..max.
     */
    private static long truncate(int exp, long mant, long min, long max) throws SQLException
    {
        long v;
        if(mant == 0L)
            return 0L;
        if(exp >= 0) {
            if(exp >= POW10.length)
                throw outOfRange();
            try {
                v = Math.multiplyExact(mant, POW10[exp]);
            }
            catch(ArithmeticException ex) {
                throw outOfRange();
            }
        }
        else {
            // |mant| is below 10^19, so from 10^-19 on the value is a pure fraction.
            if(-exp >= POW10.length)
                return 0L;
            v = mant / POW10[-exp];
        }
        if(v < min || v > max)
            throw outOfRange();
        return v;
    }

    static long dbllong(int exp, long mant) throws SQLException
    {
        return truncate(exp, mant, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    static int dblint(int exp, long mant) throws SQLException
    {
        return (int)truncate(exp, mant, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    static short dblshort(int exp, long mant) throws SQLException
    {
        return (short)truncate(exp, mant, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    static byte dblbyte(int exp, long mant) throws SQLException
    {
        return (byte)truncate(exp, mant, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    static String lngstr(long l)
    {
        return Long.toString(l);
    }

    static String dblstr(int exp, long mant)
    {
        return BigDecimal.valueOf(mant, -exp).toPlainString();
    }

    static String scaledDecimaltoString(int exp, BigInteger mant)
    {
        return new BigDecimal(mant, -exp).toPlainString();
    }

    /**
     * mant * 10^exp with scale max(0, -exp): 125, -2 gives 1.25 and 5, 3 gives 5000.
     */
    static BigDecimal remainingPositiveScale(BigInteger mant, int exp)
    {
        BigDecimal bd = new BigDecimal(mant, -exp);
        return exp > 0 ? bd.setScale(0) : bd;
    }

    /**
     * For stuffDouble: returns the decimal mantissa of s = Double.toString(d) without sign and
     * trailing zeros, and sets ai[1] to its exponent and ai[2] to the index in s just past the
     * last mantissa digit kept. ai[3] holds the index of '.' in s; ai[0] and ai[3] stay as they
     * are. E.g. "1.25" gives 125, ai[1] -2, ai[2] 4; "100.0" gives 1, ai[1] 2, ai[2] 1;
     * "-1.5E-200" gives 15, ai[1] -201, ai[2] 4.
     * In scientific notation s has one non-zero digit before '.', so ai[2] is never before the
     * '.', which the ASCII branches of stuffDouble rely on.
     */
    static long calcScale(long fraction, double d, String s, boolean negative, int[] ai)
    {
        int dot = s.indexOf('.');
        int e = s.indexOf('E');
        int exp10 = 0;
        if(e < 0)
            e = s.length();
        else
            exp10 = Integer.parseInt(s.substring(e + 1));
        int start = s.charAt(0) == '-' ? 1 : 0;
        int last = -1;
        long mant = 0L;
        int digitsAfterLast = 0;
        for(int i = start; i < e; i++) {
            char c = s.charAt(i);
            if(c == '.')
                continue;
            mant = mant * 10L + (c - '0');
            if(i > dot)
                exp10--;
            if(c != '0') {
                last = i;
                digitsAfterLast = 0;
            }
            else
                digitsAfterLast++;
        }
        if(last < 0) {
            ai[1] = 0;
            ai[2] = start;
            return 0L;
        }
        mant /= POW10[digitsAfterLast];
        ai[1] = exp10 + digitsAfterLast;
        ai[2] = last + 1;
        return mant;
    }

    /**
     * Reads unsigned digits at p into out[idx] and returns the offset past them; with no digit
     * there it throws 22008 with message msg.
     */
    private static int digits(byte[] b, int p, int end, int[] out, int idx, String msg) throws SQLException
    {
        int start = p;
        int v = 0;
        for(; p < end && b[p] >= '0' && b[p] <= '9' && p - start < 9; p++)
            v = v * 10 + (b[p] - '0');
        if(p == start)
            throw new SQLException(msg, "22008", 22008);
        out[idx] = v;
        return p;
    }

    private static int expect(byte[] b, int p, int end, char c, String msg) throws SQLException
    {
        if(p >= end || b[p] != c)
            throw new SQLException(msg, "22008", 22008);
        return p + 1;
    }

    /**
     * Reads yyyy-MM-dd into ymd (year, month 1-12, day) and returns the offset past it.
     */
    static int readDateb(byte[] b, int off, int len, int[] ymd) throws SQLException
    {
        return readDate(b, off, off + len, ymd, "Invalid Date");
    }

    private static int readDate(byte[] b, int p, int end, int[] ymd, String msg) throws SQLException
    {
        p = digits(b, p, end, ymd, 0, msg);
        p = expect(b, p, end, '-', msg);
        p = digits(b, p, end, ymd, 1, msg);
        p = expect(b, p, end, '-', msg);
        return digits(b, p, end, ymd, 2, msg);
    }

    /**
     * Reads HH:mm:ss with an optional fraction into hmsn (hours, minutes, seconds, nanoseconds;
     * ".5" is 500000000) and returns the offset past it. Fraction digits past the ninth are read
     * and dropped.
     */
    static int readTimeb(byte[] b, int off, int len, int[] hmsn) throws SQLException
    {
        return readTime(b, off, off + len, hmsn, "Invalid Time");
    }

    private static int readTime(byte[] b, int p, int end, int[] hmsn, String msg) throws SQLException
    {
        p = digits(b, p, end, hmsn, 0, msg);
        p = expect(b, p, end, ':', msg);
        p = digits(b, p, end, hmsn, 1, msg);
        p = expect(b, p, end, ':', msg);
        p = digits(b, p, end, hmsn, 2, msg);
        hmsn[3] = 0;
        if(p < end && b[p] == '.') {
            int n = 0;
            int count = 0;
            for(p++; p < end && b[p] >= '0' && b[p] <= '9'; p++, count++)
                if(count < 9)
                    n = n * 10 + (b[p] - '0');
            for(; count < 9; count++)
                n *= 10;
            hmsn[3] = n;
        }
        return p;
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss[.f...]" into ymd and hmsn and returns the offset past it.
     */
    static int readTimestampb(byte[] b, int off, int len, int[] ymd, int[] hmsn) throws SQLException
    {
        int end = off + len;
        String msg = "Invalid Timestamp";
        int p = readDate(b, off, end, ymd, msg);
        p = expect(b, p, end, ' ', msg);
        return readTime(b, p, end, hmsn, msg);
    }

    /**
     * Decodes UTF-8 src[0..srcLen) into dest from off, one byte a character and '?' for any
     * character above 0xff, writing at most max bytes. Returns the count written.
     */
    static int readAsciiStream(byte[] src, byte[] dest, int off, int srcLen, int max)
    {
        String s = new String(src, 0, srcLen, StandardCharsets.UTF_8);
        int n = Math.min(max, dest.length - off);
        int count = 0;
        for(int i = 0; i < s.length() && count < n; count++) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            dest[off + count] = cp > 0xff ? (byte)'?' : (byte)cp;
        }
        return count;
    }

    /**
     * Decodes UTF-8 src[0..srcLen) into dest from off, writing at most max chars. Returns the
     * count written.
     */
    static int readCharacterStream(byte[] src, char[] dest, int off, int srcLen, int max)
    {
        String s = new String(src, 0, srcLen, StandardCharsets.UTF_8);
        int n = Math.max(0, Math.min(Math.min(max, dest.length - off), s.length()));
        s.getChars(0, n, dest, off);
        return n;
    }
}

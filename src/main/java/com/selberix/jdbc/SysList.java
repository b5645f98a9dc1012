/*
 * Builds and reads a list of typed, length-prefixed items held in one growable byte array. The
 * same list serves as the body of request and reply messages, after a 14-byte header, and as
 * nested values. Writers (the set overloads, setParameter and the stuff helpers) insert an item at
 * the cursor through makeItem. makeItem stores a length byte or a three-byte long form, then a
 * type byte and a little-endian payload; integers drop their redundant high bytes. Readers move
 * the cursor with setReadPosition or step through in order, and the typed getters decode each item
 * through eltLength, which fills m_pos, m_len and isNull and advances the cursor. Header methods
 * fill in length, message count, statement number and function code before dumpData or writeData
 * sends the buffer, and readData or readFDData refill it from a stream.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SysList{    
	//sysList types
    public static final byte ITEM_UNDEF = -1;
    /**
     * The value 0 is also read in the length position, where it marks the long form: two
     * little-endian bytes give the size of type byte plus payload, so the item spans that size
     * plus 3 bytes.
     */
    public static final byte ITEM_PLACEHOLDER = 0;
    /**
     * As a type byte this marks a string or raw-byte payload. As a length byte, 1 means an item
     * made of that byte alone, which readers report as null. An ASCII item with no payload is null
     * too, and setNull writes that form.
     */
    public static final byte ITEM_ASCII = 1;
    public static final byte ITEM_UNICODE = 2;
    /**
     * No writer in this class emits this type, and every reader rejects it as an unknown type.
     */
    public static final byte ITEM_XUNICODE = 3;
    /**
     * Integer payloads are little-endian with leading zero bytes (POSINT) or 0xFF bytes (NEGINT)
     * left off, so 0 and -1 carry no payload. E.g. 300 is stored as 04 04 2C 01: length byte, type
     * byte, then the two payload bytes.
     */
    public static final byte ITEM_POSINT = 4;
    public static final byte ITEM_NEGINT = 5;
    /**
     * The NUM types carry a signed exponent byte before a mantissa laid out like the INT payloads;
     * set(BigDecimal) stores -scale in that byte.
     */
    public static final byte ITEM_POSNUM = 6;
    public static final byte ITEM_NEGNUM = 7;
    /**
     * Charset that turns ASCII payloads into strings and back; setServerType replaces it, and a
     * unicode server gets ISO8859_1.
     */
    private String serverLocale = "ISO8859_1";

    /**
     * Platform reader encoding fixed once in the static block, with Cp1252 mapped to ISO8859_1;
     * setServerType falls back to it when no client encoding is given.
     */
    private static String defaultEncoding;
    /**
     * Shared by all lists; the getters and formatters in this class clone it before setting fields
     * on the copy.
     */
    private static Calendar m_defaultCalendar;

    //SimpleDateFormats used to format dates, times, and timestamps
    private static SimpleDateFormat m_sdfDate;
    private static SimpleDateFormat m_sdfTime;
    private static SimpleDateFormat m_sdfTimestamp;

    /**
     * Backing array; its length is the capacity and can exceed m_iLength. Constructors that take a
     * byte[] without copying share the caller's array until a write outgrows it.
     */
    private byte[] m_aData;
    /**
     * Bytes in use; item walks and bounds checks stop here, not at m_aData.length.
     */
    private int m_iLength;
    /**
     * When true, strings with any char above 0xFF are written as ITEM_UNICODE instead of encoded
     * bytes.
     */
    private boolean m_isUnicode = false;


    //manages buffer allocations
    private static final int CHUNKSIZE = 512;
    /**
     * Capacity for requests up to CHUNKSIZE, indexed by the number of 32-byte units needed; each
     * entry is at least 32 times its index, so the result covers the request. E.g. 100 bytes gives
     * index 4 and a 128-byte array.
     */
    private static final int needarr[] = new int[] {0, 32, 64, 0x80, 0x80, 0x100, 0x100, 0x100, 0x100, 0x200, 0x200, 0x200, 0x200, 0x200, 0x200, 0x200, 0x200};

    static
    {
        // InputStreamReader.getEncoding reports the platform default charset in the java.io
        // naming, which is why the comparison below uses the spelling Cp1252.
        defaultEncoding = (new InputStreamReader(System.in)).getEncoding();
        // With ISO8859_1 each byte maps to the char with the same code, so no byte is lost when
        // text is decoded and re-encoded.
        if(defaultEncoding.equals("Cp1252"))
        	defaultEncoding = "ISO8859_1";
        m_defaultCalendar = Calendar.getInstance();
        // SimpleDateFormat keeps mutable state, so each use of these shared formatters in the set
        // methods locks the formatter object first.
        m_sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        m_sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");
        m_sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Constructs an empty SysList
     */
    protected SysList()
    {
        // A fresh list has CHUNKSIZE bytes of room and no items; reserveHeader or writeHeader can
        // then claim the first 14 bytes.
        m_aData = new byte[CHUNKSIZE];
        m_iLength = 0;
        m_iLastIndex = 0;
        m_iLastOffset = 0;
    }

    /**
     * Constructs SysList from data
     * @param data data for SysList
     */
    protected SysList(byte[] data)
    {
        // A null array gives the same empty 512-byte list as the no-argument constructor;
        // otherwise the array is shared, not copied, and its whole length counts as data.
        if(data == null) {
            m_aData = new byte[CHUNKSIZE];
            m_iLength = 0;
            m_iLastIndex = 0;
            m_iLastOffset = 0;
        }
        else
            setList(data);
    }

    /**
     * Constructs SysList representing an item
     * @param data data containing item
     * @param datalen length of item 
     */
    SysList(byte[] data, int datalen)
    {
       // Copies the first datalen bytes into a new buffer rounded up to a multiple of CHUNKSIZE,
       // with the cursor at item 0.
       setList(data, datalen, 0);
    }

    /**
     * Constructs SysList representing an item
     * @param data data containing item
     * @param datalen length of item 
     */
    SysList(byte[] data, int datalen , int offset)
    {
        // Copies datalen bytes starting at offset; getList uses this to lift a nested list's
        // payload out of the parent's buffer.
        setList(data, datalen, offset);
    }

    /**
     * cloneIt true copies the source bytes into a new array. False shares the source array, length
     * and cursor, so writes through either list land in the same bytes until one of them grows its
     * buffer and gets a new array.
     */
    protected SysList(boolean cloneIt, SysList srclist)
    {
        if(cloneIt)
        {
            // getData returns an exact-length copy, which setList(byte[]) then adopts without
            // copying again.
            byte[] abImage = srclist.getData();
            setList(abImage);
        }
        else
        {
            m_aData = srclist.m_aData;
            m_iLength = srclist.m_iLength;
            m_iLastIndex = srclist.m_iLastIndex;
            m_iLastOffset = srclist.m_iLastOffset;
        }
        // Both paths take over the source's unicode flag and charset; serverLocale is passed as
        // the client encoding, which is kept when the source is not unicode.
        setServerType(srclist.m_isUnicode, srclist.serverLocale);
    }

    /**
     * True copies the array into a new buffer; false adopts the caller's array, as getWrappedItem
     * does with an array it has just filled.
     */
    protected SysList(boolean cloneIt, byte[] bytes)
    {
        if(cloneIt)
            setList(bytes, bytes.length, 0);
        else
            setList(bytes);
    }

    /**
     * Returns this list's serverLocale, not the static defaultEncoding.
     */
    protected String getDefaultEncoding()
    {
        return serverLocale;
    }

/**
 * Reads the current item as a string and maps a server charset name to a Java charset name,
 * ignoring case; names not listed are returned unchanged.
 */
protected String readServerEncoding() throws SQLException
  {
    String locale = getString();
    
    if(locale.equalsIgnoreCase("LATIN1")){
      return "ISO8859_1";
    }else if(locale.equalsIgnoreCase("LATIN2")){
      return "ISO8859_2";
    }else if(locale.equalsIgnoreCase("LATINC")){
      return "ISO8859_5";
    }else if(locale.equalsIgnoreCase("LATING")){
      return "ISO8859_7";
    }else if(locale.equalsIgnoreCase("LATINH")){
      return "ISO8859_8";
    }else if(locale.equalsIgnoreCase("CP1251")){
      return "Cp1251";
    }else if(locale.equalsIgnoreCase("UNICODE")){
      return "ISO8859_1";
    }
    else {
     return locale;
    }
  }

    //used to keep track of current structure location
    private int m_iLastIndex;
    /**
     * m_iLastIndex and this offset form the cursor: the index of the next item and the byte where
     * it starts. Writers insert there and advance both; readers advance both past the item they
     * decode.
     */
    private int m_iLastOffset;

    //SysList member variable always available--they contain cached results of call to eltLength()
    private int m_len;	//length of the current item
    /**
     * After eltLength, m_pos points at the item's type byte and m_len is the payload length
     * without length or type bytes; the getters read these instead of parsing the item again.
     */
    private int m_pos;  //current reading offset of structure
	
    /**
     * readFDData moves the bytes from currentRowOffset to the front of the buffer and subtracts
     * currentRowIndex from the cursor index, so a row cut off at a message boundary can be
     * finished after the refill.
     */
    private int currentRowIndex;    //saved row index
    private int currentRowOffset;   //save row offset
    /**
     * Zero or less disables truncation; above zero it caps byte[] results at this many bytes and
     * string results at half as many chars for binary and character column types.
     */
    private int maxFieldSize = 0;
    
    /**
     * Set by each eltLength call and read by wasNull and the wrapper getters, so a wrapper must
     * check it right after its primitive getter returns.
     */
    protected boolean isNull;
    

    /**
     * Decodes the item at the cursor and moves the cursor past it; returns true for a null item.
     * For a short item with length byte L the payload is L-2 bytes: 04 04 2C 01 leaves m_pos at
     * the type byte and m_len at 2.
     */
    private synchronized boolean eltLength() throws SQLException
    {
        isNull = false;
        m_pos = m_iLastOffset;
        if(m_aData[m_pos] == ITEM_PLACEHOLDER)
        {
            if(m_pos + 3 > m_iLength)
                throw new SQLException("Incorrect list format: " + (m_pos+3) + " > " + m_iLength, "S1000");
            // The stored size counts the type byte, so 1 is taken off; e.g. 00 2C 01 gives a
            // payload of 299 bytes.
            m_len = (m_aData[m_pos+1] & 0xff | (m_aData[m_pos+2] & 0xff) << 8) - 1;
            m_pos += 3;
        }
        else if(m_aData[m_pos] == ITEM_ASCII) {
            // A length byte of 1 is the whole item: the cursor moves one byte and m_pos stays on
            // that byte.
            m_iLastOffset++;
            m_iLastIndex++;
            m_len = 0;
            isNull = true;
            return isNull;
        }
        else
        {
            if(m_pos >= m_iLength)
                throw new SQLException("Incorrect list format: " + m_pos + " >= " + m_iLength, "S1000");
            m_len = (m_aData[m_pos++] & 0xff) - 2;
        }
        // The last payload byte sits at m_pos + m_len and must lie below m_iLength; the cursor
        // then goes to the byte after it.
        if(m_pos + m_len >= m_iLength)
            throw new SQLException("Incorrect list format: " + (m_pos + m_len + 1) + " > " + m_iLength, "S1000");
        m_iLastOffset = m_pos + m_len + 1;
        m_iLastIndex++;
        // An ASCII item with an empty payload, as setNull writes it, is null as well.
        if(m_len == 0 && m_aData[m_pos] == ITEM_ASCII)
            isNull = true;
        return isNull;
    }

    /**
     * Replaces the buffer with a larger one and copies the first m_iLength bytes, so callers grow
     * the buffer before raising m_iLength. Requests above CHUNKSIZE round up: 600 gives 1024 and
     * 1500 gives 2048.
     */
    private synchronized void ensureBuffer(int datalen)
    {
        // small buffers grow by table, larger ones round up to a multiple of 1024
        byte[] newData = new byte[datalen <= CHUNKSIZE ? needarr[datalen + 31 >>> 5] : datalen + 1023 & ~0x3ff];
        System.arraycopy(m_aData, 0, newData, 0, m_iLength);
        m_aData = newData;
    }
	
    /**
     * Makes room at off for an item whose type byte and payload take size bytes, shifting later
     * bytes right, and returns the offset of the type byte. E.g. size 3 at the end writes length
     * byte 4 and returns off+1. The cursor moves past the new item, which assumes off was the
     * cursor.
     */
    private synchronized int makeItem(int off, int size)
    {
        // Below 255, size plus the length byte still fits one unsigned byte; size 254 becomes 255.
        if(size < 255) {
            size++;
            if(m_iLength + size > m_aData.length)
                ensureBuffer(m_iLength + size);
            // Bytes from off onward move right so the item is inserted in front of the items that
            // follow the cursor.
            if(m_iLength != off)
                System.arraycopy(m_aData, off, m_aData, off + size, m_iLength - off);
            m_iLength += size;
            m_aData[off] = (byte)size;
            m_iLastIndex++;
            m_iLastOffset += size;
            off++;
        }
        else {
            // The long form keeps the size without its three header bytes: a zero length byte,
            // then the size in two little-endian bytes.
            if(m_iLength + size + 3 > m_aData.length)
                ensureBuffer(m_iLength + size + 3);
            if(m_iLength != off)
                System.arraycopy(m_aData, off, m_aData, off + size + 3, m_iLength - off);
            m_iLength += size + 3;
            m_aData[off] = 0;
            m_aData[off + 1] = (byte)size;
            m_aData[off + 2] = (byte)(size >> 8);
            m_iLastIndex++;
            m_iLastOffset += size + 3;
            off += 3;
        }
        return off;
    }

    /**
     * True when any char lies above 0xFF and so cannot be one byte; an empty string is narrow.
     */
    private boolean isWide(String src) {
        for(int i = 0; i < src.length(); i++)
            if(src.charAt(i) > 0xff)
                return true;

       return false;
    }

    /**
     * Peeks at the current item's type byte without moving the cursor. Returns ITEM_UNDEF for the
     * one-byte null item and throws NoMoreDataException at the end of the list.
     */
    protected int getItemType() throws SQLException
    {
        int off = m_iLastOffset;
        if(off == m_iLength)
            throw new NoMoreDataException(this);

        if(m_aData[off] == ITEM_ASCII)
            return ITEM_UNDEF;
        // Long-form items have their type byte after the three length bytes.
        if(m_aData[off] == ITEM_PLACEHOLDER)
            off += 3;
        else
            off++;
        if(off >= m_iLength)
            throw new SQLException("Incorrect list format: " + (off+1) + " > " + m_iLength, "S1000");
        else
            return m_aData[off] & 0xff;
    }

    /**
     * Turns the payload at m_pos into chars of two little-endian bytes each, and halves m_len to
     * the char count as a side effect. E.g. 41 00 gives 'A'.
     */
    private String grabUnicode()
    {
        int pos = m_pos;
        m_len >>>= 1;
        char[] tmp = new char[m_len];
        for (int i = 0; i < m_len; i++) {
            // The cast to char keeps the low 16 bits, so the sign extension of a high byte above
            // 0x7F drops out.
            tmp[i] = (char)(m_aData[pos] & 0xff | m_aData[pos + 1] << 8);
            pos += 2;
        }

        return new String(tmp);
    }

    /**
     * Writes a string item encoded with serverLocale, falling back to the platform default charset
     * when that name is unsupported; the size passed to makeItem adds 1 for the type byte.
     */
    private void stuffAscii(String data)
    {
        int ind = m_iLastOffset;
        byte[] res;
        try {
            res = data.getBytes(serverLocale);
        }
        catch(UnsupportedEncodingException ex) {
            res = data.getBytes();
        }
        int size = res.length;
        ind = makeItem(ind, size + 1);
        m_aData[ind] = ITEM_ASCII;
        ind++;
        System.arraycopy(res, 0, m_aData, ind, size);
    }

    /**
     * Embeds another list's used bytes as the payload of an ASCII item, which getList can later
     * lift out as a list of its own.
     */
    private void stuffList(SysList list) {
        int ind = m_iLastOffset;
        int size =  list.m_iLength;
        ind = makeItem(ind, size+1);
        m_aData[ind] = ITEM_ASCII;
        ind++;
        System.arraycopy(list.m_aData, 0, m_aData, ind, size);
    }

    /**
     * Raw bytes go in unchanged as an ASCII payload; an empty array produces the same bytes as
     * setNull, so it reads back as null.
     */
    protected synchronized SysList set(byte[] bytes) throws SQLException 
    {
        int ind = m_iLastOffset;
        int size = bytes.length;
		        ind = makeItem(ind, size+1);
        m_aData[ind] = ITEM_ASCII;
        ind++;
		        System.arraycopy(bytes,0,m_aData,ind,size);
        return this;
    }

    /**
     * Writes a UNICODE item with each char as two little-endian bytes. The payload is twice the
     * char count, so a string of more than 126 chars takes the long form.
     */
    private void stuffUnicode(String data) {
        int ind = m_iLastOffset;
        int size = data.length();
        ind = makeItem(ind, size * 2 + 1);
        m_aData[ind++] = ITEM_UNICODE;
        for(int i = 0; i < size; i++) {
            char src = data.charAt(i);
            m_aData[ind] = (byte)src;
            m_aData[ind + 1] = (byte)(src >> 8);
            ind += 2;
        }
    }

    /**
     * Writes a negative int without its high 0xFF bytes, choosing 1 to 4 payload bytes by range;
     * -1 has none. E.g. -300 becomes D4 FE and -256 the single byte 00, which grabNegLong restores
     * by filling the high bytes with 0xFF. Callers pass only values below zero.
     */
    private void stuffNegInt(int negint)
    {
        int ind = m_iLastOffset;

        // 0xFF000000 is the int -16777216; anything below it needs all four bytes.
        if(negint < -65536) {
            if(negint < 0xFF000000) {
                ind = makeItem(ind, 5);
                m_aData[ind + 4] = (byte)(negint >> 24);
            }
            else
                ind = makeItem(ind, 4);
            m_aData[ind + 3] = (byte)(negint >> 16);
            m_aData[ind + 2] = (byte)(negint >> 8);
            m_aData[ind + 1] = (byte)negint;
        }
        else if(negint < -256) 
        {
            ind = makeItem(ind, 3);
            m_aData[ind + 2] = (byte)(negint >> 8);
            m_aData[ind + 1] = (byte)negint;
        }
        else
            if(negint != -1) {
                ind = makeItem(ind, 2);
                m_aData[ind + 1] = (byte)negint;
            }
            else
                ind = makeItem(ind, 1);
        m_aData[ind] = ITEM_NEGINT;
    }

    /**
     * Counterpart of stuffNegInt for values of zero or more: leading zero bytes are dropped, so 0
     * has no payload, 255 one byte and 70000 the three bytes 70 11 01.
     */
    private void stuffPosInt(int posint)
    {
        int ind = m_iLastOffset;
        if(posint > 65535)
        {
            if(posint > 0xFFFFFF) 
            {
                ind = makeItem(ind, 5);
                m_aData[ind + 4] = (byte)(posint >> 24);
            }
            else
                ind = makeItem(ind, 4);
            m_aData[ind + 3] = (byte)(posint >> 16);
            m_aData[ind + 2] = (byte)(posint >> 8);
            m_aData[ind + 1] = (byte)posint;
        }
        else if(posint > 255) 
        {
            ind = makeItem(ind, 3);
            m_aData[ind + 2] = (byte)(posint >> 8);
            m_aData[ind + 1] = (byte)posint;
        }
        else
            if(posint != 0) {
                ind = makeItem(ind, 2);
                m_aData[ind + 1] = (byte)posint;
            }
            else
                ind = makeItem(ind, 1);
        m_aData[ind] = ITEM_POSINT;
    }

    /**
     * Picks a payload of 0 to 8 bytes by magnitude and writes it from the top byte down through a
     * fall-through switch, one byte per case. Callers pass values of zero or more.
     */
    private void stuffPosLong(long poslong)
    {
        int off = m_iLastOffset;
        // E.g. 0x100000000 exceeds 0xFFFFFFFF but not 0xFFFFFFFFFF, so it takes 5 bytes.
        int bytes = poslong > 0xFFFFFFFFL ? poslong > 0xFFFFFFFFFFFFL ? poslong > 0xFFFFFFFFFFFFFFL ? 8 : 7 : poslong > 0xFFFFFFFFFFL ? 6 : 5 : poslong > 65535L ? poslong > 0xFFFFFFL ? 4 : 3 : poslong > 255L ? 2 : poslong > 0L ? 1 : 0;
        off = makeItem(off, bytes + 1);
        switch(bytes)
        {
        case 8:
            m_aData[off + 8] = (byte)(poslong >> 56);

        case 7:
            m_aData[off + 7] = (byte)(poslong >> 48);

        case 6:
            m_aData[off + 6] = (byte)(poslong >> 40);

        case 5:
            m_aData[off + 5] = (byte)(poslong >> 32);

        case 4:
            m_aData[off + 4] = (byte)(poslong >> 24);

        case 3:
            m_aData[off + 3] = (byte)(poslong >> 16);

        case 2:
            m_aData[off + 2] = (byte)(poslong >> 8);

        case 1:
            m_aData[off + 1] = (byte)poslong;

        case 0:
        default:
            m_aData[off] = ITEM_POSINT;
            break;
        }
    }

    /**
     * Negative counterpart of stuffPosLong for values below zero; -1 gets no payload, and any
     * omitted high bytes are restored as 0xFF by grabNegLong.
     */
    private void stuffNegLong(long neglong)
    {
        int off = m_iLastOffset;
        // E.g. -300 is below -256 but not below -65536, so it takes 2 bytes.
        int bytes = neglong < 0xFFFFFFFF00000000L ? neglong < 0xFFFF000000000000L ? neglong < 0xFF00000000000000L ? 8 : 7 : neglong < 0xFFFFFF0000000000L ? 6 : 5 : neglong < -65536L ? neglong < -1048576L ? 4 : 3 : neglong < -256L ? 2 : neglong < -1L ? 1 : 0;
        off = makeItem(off, bytes + 1);
        switch(bytes)
        {
        case 8:
            m_aData[off + 8] = (byte)(neglong >> 56);

        case 7:
            m_aData[off + 7] = (byte)(neglong >> 48);

        case 6:
            m_aData[off + 6] = (byte)(neglong >> 40);

        case 5:
            m_aData[off + 5] = (byte)(neglong >> 32);

        case 4:
            m_aData[off + 4] = (byte)(neglong >> 24);

        case 3:
            m_aData[off + 3] = (byte)(neglong >> 16);

        case 2:
            m_aData[off + 2] = (byte)(neglong >> 8);

        case 1:
            m_aData[off + 1] = (byte)neglong;

        case 0:
        default:
            m_aData[off] = ITEM_NEGINT;
            break;
        }
    }

    /**
     * Writes a BigInteger as POSINT or NEGINT, with the big-endian two's-complement bytes from
     * toByteArray reversed into little-endian order. A null gives a null item and a zero value
     * goes through set(0).
     */
    protected synchronized SysList set(BigInteger bigint) throws SQLException
    {
        int off;
        int size;
        if(bigint == null)
        {
            setNull();
            return this;
        }
        byte[] tmp = bigint.toByteArray();
        size = tmp.length;
        boolean negative = tmp[0] < 0;
        int i = 0;
        if(negative)
        {
            while(i < size && tmp[i] == 0xff)
                i++;
            if(i == size)
            {
                i--;
                size = 1;
            } else
            {
                size -= i;
            }
        } else
        {
            // Leading zero bytes of a positive value are dropped: 128 arrives as 00 80 and is
            // stored as the single byte 80, which grabBigInteger later widens back with a zero
            // sign byte.
            while(i < size && tmp[i] == 0)
                i++;
            if(i == size)
                return set(0);
            size -= i;
        }
        off = makeItem(m_iLastOffset, size + 1);
        // Payload byte j is the j-th byte counted from the end of the big-endian array.
        for(int j = 1; j <= size; j++)
            m_aData[off + j] = tmp[tmp.length - j];

        m_aData[off] = negative ? ITEM_NEGINT : ITEM_POSINT;
        return this;
    }

    /**
     * Writes type, exponent byte and a mantissa of 0 to 8 bytes sized as in stuffPosLong. E.g.
     * exponent -2 with mantissa 125 gives 04 06 FE 7D.
     */
    private synchronized void stuffPosNum(int exponent, long l)
    {
        int off = m_iLastOffset;
        int bytes = l > 0xFFFFFFFFL ? l > 0xFFFFFFFFFFFFL ? l > 0xFFFFFFFFFFFFFFL ? 8 : 7 : l > 0xFFFFFFFFFFL ? 6 : 5 : l > 65535L ? l > 0xFFFFFFL ? 4 : 3 : l > 255L ? 2 : l > 0L ? 1 : 0;
        off = makeItem(off, bytes + 2);
        m_aData[off++] = ITEM_POSNUM;
        // The exponent is cast to a byte. stuffDouble only calls here with decimalExponent within
        // -128..127.
        m_aData[off] = (byte)exponent;
        switch(bytes)
        {
        case 8:
            m_aData[off + 8] = (byte)(l >> 56);

        case 7:
            m_aData[off + 7] = (byte)(l >> 48);

        case 6:
            m_aData[off + 6] = (byte)(l >> 40);

        case 5:
            m_aData[off + 5] = (byte)(l >> 32);

        case 4:
            m_aData[off + 4] = (byte)(l >> 24);

        case 3:
            m_aData[off + 3] = (byte)(l >> 16);

        case 2:
            m_aData[off + 2] = (byte)(l >> 8);

        case 1:
            m_aData[off + 1] = (byte)l;

        case 0:
        default:
            break;
        }
    }

    /**
     * Same layout with ITEM_NEGNUM for a negative mantissa sized as in stuffNegLong, so a mantissa
     * of -1 carries no bytes.
     */
    private synchronized void stuffNegNum(int exponent, long l)
    {
        int off = m_iLastOffset;
        int bytes = l < 0xFFFFFFFF00000000L ? l < 0xFFFF000000000000L ? l < 0xFF00000000000000L ? 8 : 7 : l < 0xFFFFFF0000000000L ? 6 : 5 : l < -65536L ? l < -1048576L ? 4 : 3 : l < -256L ? 2 : l < -1L ? 1 : 0;
        off = makeItem(off, bytes + 2);
        m_aData[off++] = ITEM_NEGNUM;
        m_aData[off] = (byte)exponent;
        switch(bytes)
        {
        case 8:
            m_aData[off + 8] = (byte)(l >> 56);

        case 7:
            m_aData[off + 7] = (byte)(l >> 48);

        case 6:
            m_aData[off + 6] = (byte)(l >> 40);

        case 5:
            m_aData[off + 5] = (byte)(l >> 32);

        case 4:
            m_aData[off + 4] = (byte)(l >> 24);

        case 3:
            m_aData[off + 3] = (byte)(l >> 16);

        case 2:
            m_aData[off + 2] = (byte)(l >> 8);

        case 1:
            m_aData[off + 1] = (byte)l;

        case 0:
        default:
            break;
        }
    }

    /**
     * Writes a double as an integer item, a scaled NUM item or, when the decimal exponent does not
     * fit the exponent byte, an ASCII digit string. The binary exponent is unbiased by 1075, the
     * IEEE bias 1023 plus the 52 fraction bits.
     */
    private synchronized void stuffDouble(double d)
    {
        long l = Double.doubleToLongBits(d);
	int off = m_iLastOffset;
	int exponent = (int)(l >> 52 & 2047);
        boolean negative = l < 0L;
	exponent -= 1075;
	l &= 0xFFFFFFFFFFFFFL;
	// 972 is 2047 minus 1075, the all-ones exponent field of infinity and NaN, which have no
	// encoding here.
	if(exponent == 972)
            throw new IllegalArgumentException(l == 0L ? negative ? "-Infinity" : "Infinity" : negative ? "NaN: -" + l : "NaN: " + l);
        // A zero fraction with a zero exponent field is +0.0 or -0.0; both are written as POSINT
        // with no payload.
        if(l == 0L && exponent == -1075)
        {
            off = makeItem(off, 1);
            m_aData[off] = ITEM_POSINT;
        } else
        {
            // Double.toString gives the shortest decimal digits for d; dotIndex marks its '.' and
            // is handed to calcScale with the other values.
            String s = Double.toString(d);
            int dotIndex = s.indexOf('.', 0);
            int decimalExponent = 0;
            int digitsEnd = 0;
            // In/out array for ListUtil.calcScale. It is loaded with exponent, decimalExponent,
            // digitsEnd and the index of '.' in s, and each value is read back afterwards.
            int ai[] = new int[4];
            ai[0] = exponent;
	    ai[1] = decimalExponent;
            ai[2] = digitsEnd;
            ai[3] = dotIndex;
            long mantissa = ListUtil.calcScale(l, d, s, negative, ai);
 	    exponent = ai[0];
            decimalExponent = ai[1];
            digitsEnd = ai[2];
            dotIndex = ai[3];

            // An exponent above 127 won't fit the exponent byte, so the value goes out as ASCII.
            // It is written as the characters of s before digitsEnd with the '.' left out, followed
            // by decimalExponent '0' characters.
            if(decimalExponent > 127)
            {
                // The size is the type byte plus every character written. The extra 1 is needed
                // when no '.' lies before digitsEnd, since then no character is skipped.
                off = makeItem(off, digitsEnd + decimalExponent + (dotIndex != digitsEnd ? 0 : 1));
                m_aData[off++] = ITEM_ASCII;
                for(int i = 0; i < dotIndex; i++)
                    m_aData[off++] = (byte)s.charAt(i);

                for(int i = dotIndex + 1; i < digitsEnd; i++)
                    m_aData[off++] = (byte)s.charAt(i);

                for(int i = 0; i < decimalExponent; i++)
                    m_aData[off++] = 48;

                return;
            } 
            // An exponent below -128 also goes out as ASCII: an optional '-' (45), then '.' (46),
            // leadingZeros '0' characters (48), then the digits of s without sign or '.'.
            if(decimalExponent < -128)
            {
                // leadingZeros is the shift -decimalExponent minus the number of digit characters
                // before digitsEnd, with the sign and '.' not counted.
                int leadingZeros = -decimalExponent - (digitsEnd - (negative ? 1 : 0) - (dotIndex == digitsEnd ? 0 : 1));
                // The size counts the type byte, the optional '-', the '.', and -decimalExponent
                // characters covering zeros and digits together.
                off = makeItem(off, (negative ? 2 : 1) + 1 - decimalExponent);
                m_aData[off++] = ITEM_ASCII;
                if(negative)
                    m_aData[off++] = 45;
                m_aData[off++] = 46;
                for(int i = 0; i < leadingZeros; i++)
                    m_aData[off++] = 48;

                for(int i = negative ? 1 : 0; i < dotIndex; i++)
                    m_aData[off++] = (byte)s.charAt(i);

                for(int i = dotIndex + 1; i < digitsEnd; i++)
                    m_aData[off++] = (byte)s.charAt(i);

            } else
            if(decimalExponent == 0)
            {
                // Exponent 0 means the mantissa is an integer, so the shorter integer item is
                // used. mantissa is negated for negative d because the NEG writers take a negative
                // value.
                if(negative)
                    stuffNegLong(-mantissa);
                else
                    stuffPosLong(mantissa);
            } else
            if(negative)
                stuffNegNum(decimalExponent, -mantissa);
            else
                stuffPosNum(decimalExponent, mantissa);        
        }
    }

    /**
     * Writes a BigDecimal in binary when the unscaled value is under 64 bits and scale is from -127
     * to 128, so that -scale fits the exponent byte. A scale of 0 gives POSINT/NEGINT; any other scale gives POSNUM/NEGNUM with -scale as
     * the exponent byte. Larger values go as an ASCII string from ListUtil.scaledDecimaltoString.
     * E.g. 1.25 is unscaled 125 with scale 2, so it becomes POSNUM, exponent FE, payload 7D.
     */
    protected synchronized SysList set(BigDecimal bigdec) throws SQLException
    {
        int off = m_iLastOffset;
        int scale = bigdec.scale();
        BigInteger num = bigdec.unscaledValue();
        if(num.bitLength() < 64 && scale <= 128 && scale >= -127)
        {
            byte[] b = num.toByteArray();
            int l = b.length;
            int i = b[0] == 0 || b[0] == 0xff ? 1 : 0;
            // E.g. zero with scale 0 has toByteArray 00, so i is 1 and the item is a POSINT with
            // no payload.
            if(scale == 0)
            {
                off = makeItem(off, l - i + 1);
                m_aData[off++] = b[0] >= 0 ? ITEM_POSINT : ITEM_NEGINT;
            } else
            {
                off = makeItem(off, l - i + 2);
                m_aData[off++] = b[0] >= 0 ? ITEM_POSNUM : ITEM_NEGNUM;
                m_aData[off++] = (byte)-scale;
            }
            // Copies from the last byte of the big-endian array down to index i, giving a
            // little-endian payload without a leading zero sign byte.
            while(l > i)
                m_aData[off++] = b[--l];

        } else
        {
            // The scale is negated so the first argument means the same as the exponent byte that
            // getString passes to scaledDecimaltoString when reading NUM items.
            stuffAscii(ListUtil.scaledDecimaltoString(-scale, num));
        }
        return this;
    }

    /**
     * Sends SQL text. For protocolVersion up to 10 it is one plain string item. Otherwise a
     * POSINT packet count comes first, then the text in packets of at most 31904 characters, or
     * 15952 when any character is above 0xff. A full Unicode packet is 31905 bytes with its type
     * byte, as is a full narrow packet in a one-byte charset, both within the two-byte item
     * length. E.g. 40000 narrow characters go as count 2 with packets of 31904 and 8096.
     */
    protected synchronized void setSQLText(String text, int protocolVersion) throws SQLException
    {
        if(protocolVersion <= 10) {
            set(text);
            return;
        }
        int size = text.length();
        // Empty text still sends a count of 1 and one item holding a single zero byte, the form
        // getString reads back as an empty string.
        if(size == 0) {
            stuffPosInt(1);
            stuffAscii("\0");
        } else {
            int k = 0;
            int packetLen = 0;
            int numPackets = 0;
            String substr;
            packetLen = isWide(text) ? 15952 : 31904;
            // Ceiling division: 31905 narrow chars make 2 packets.
            numPackets = size % packetLen != 0 ? (size / packetLen) + 1 : size / packetLen;
            stuffPosInt(numPackets);
            // Packets go out as UNICODE only for a unicode server; otherwise wide text still gets
            // the smaller packet size, but each packet is encoded with serverLocale.
            if(m_isUnicode && isWide(text))
                for(int i = 1; i <= numPackets; i++) {
                    // ind is this packet's end, clamped to the text length for the last packet.
                    int ind = k + packetLen > size ? size : k + packetLen;
                    substr = text.substring(k, ind);
                    k = ind;
                    stuffUnicode(substr);
                }
            else
                for(int i = 1; i <= numPackets; i++) {
                    int ind = k + packetLen > size ? size : k + packetLen;
                    substr = text.substring(k, ind);
                    k = ind;
                    stuffAscii(substr);
                }
        }
    }

    /**
     * A unicode server gets ISO8859_1; otherwise clientEncoding is used, or the static default
     * when it is null. Lists made by getList, getWire and similar methods copy both settings from
     * their parent.
     */
    protected synchronized void setServerType(boolean uniService, String clientEncoding)
    {
        m_isUnicode = uniService;
        if(!m_isUnicode)
            serverLocale = clientEncoding == null ? defaultEncoding : clientEncoding;
        else
            serverLocale = "ISO8859_1";
    }

    /**
     * Reports the null flag of the item most recently decoded through eltLength.
     */
    protected synchronized boolean wasNull()
    {
        return isNull;
    }

    /**
     * Constructs SysList from data
     * @param data data for SysList
     */
    private void setList(byte[] data, int datalen,int off)
    {
      // Only the constructors call this, while m_aData is still null, so the buffer is sized from
      // datalen: 600 bytes gets 1024, and 0 gets an empty array that the first write grows.
      if (null==m_aData)
      {
        // will round up to next higher multiple of CHUNK_SIZE
        m_aData = new byte[ (datalen+CHUNKSIZE-1) & ~(CHUNKSIZE-1) ];
      }
      else
        if( datalen > m_aData.length )
          ensureBuffer(datalen);

        // The cursor is reset so reading starts at the first copied item.
        System.arraycopy(data, off, m_aData, 0, datalen);
        m_iLength = datalen;
        m_iLastIndex = 0;
        m_iLastOffset = 0;
    }


    /**
     * Constructs SysList from data
     * @param vData data for SysList
     */
    private synchronized void setList(byte[] vData)
    {
        // Adopts vData as the buffer without copying; its full length counts as data.
        m_aData = vData;
        m_iLength = vData.length;
        m_iLastIndex = 0;
        m_iLastOffset = 0;
    }

    /**
     * Writes an ASCII item with no payload (02 01), which eltLength reports as null.
     */
    protected void setNull()
    {
        stuffAscii("");
    }

    /**
     * Sets a type of a correspontig parameter add add it to SysList
     * @param value value to add to SysList
     */
    protected synchronized void setParameter(Object value) throws SQLException
    {
        // Dispatches on the runtime class: Integer, Short and Long pick the NEG or POS writer by
        // sign, Float is widened to double, and any other class is rejected with SQLState S1003.
        if(value == null)
            setNull();
        else if(value instanceof String)
            set((String) value);
        else if (value instanceof Integer)
        {
            if(((Integer) value).intValue() < 0)
                stuffNegInt(((Integer) value).intValue());
            else
                stuffPosInt(((Integer) value).intValue());
        }
        else if (value instanceof Double)
            stuffDouble(((Double) value).doubleValue());
        else if (value instanceof BigDecimal)
            set((BigDecimal) value);
        else if(value instanceof Boolean)
            set(((Boolean) value).booleanValue());
        else if(value instanceof Date)
            set((Date) value);
        else if(value instanceof Time)
            set((Time) value);
        else if(value instanceof Timestamp)
            set((Timestamp) value);
        else if(value instanceof byte[])
            set((byte[]) value);
        else if(value instanceof Float)
            stuffDouble(((Float) value).doubleValue());
        else if(value instanceof Long)
        {
            if(((Long) value).longValue() < 0L)
                stuffNegLong(((Long) value).longValue());
            else
                stuffPosLong(((Long) value).longValue());
        }
        else if(value instanceof BigInteger)
            set((BigInteger) value);
        else if(value instanceof Short)
        {
            if(((Short) value).intValue() < 0)
                stuffNegInt(((Short) value).intValue());
            else
                stuffPosInt(((Short) value).intValue());
        }
        else
            throw new SQLException("Type out of range", "S1003");
        return;
    }

    /**
     * Null gives a null item; otherwise the sign picks the writer and the Integer is unboxed at
     * the call.
     */
    protected synchronized void setIntegerWrapper(Integer value) throws SQLException
    {
        if(value == null) 
            setNull();
        else
            if(value.intValue() < 0)
                stuffNegInt(value);
            else
                stuffPosInt(value);
    }

    /**
     * Null gives a null item, and so does an empty array, as set(byte[]) writes it.
     */
    protected synchronized void setByte(byte value[]) throws SQLException
    {
        if(value == null)
            setNull();
        else
            set(value);
    }

    protected synchronized void setBooleanWrapper(Boolean value) throws SQLException
    {
        if(value == null)
            setNull();
        else
            set(value.booleanValue());
    }

    protected synchronized void setDoubleWrapper(Double value) throws SQLException
    {
        if(value == null)
            setNull();
        else
            stuffDouble(value.doubleValue());
    }

    /**
     * The float is widened before stuffDouble, so its binary value is what gets converted to
     * decimal: 0.1f is sent as 0.10000000149011612.
     */
    protected synchronized void setFloatWrapper(Float value) throws SQLException
    {
        if(value == null)
            setNull();
        else
            stuffDouble(value.floatValue());
    }

    /**
     * As in the other wrapper setters, null becomes setNull and any other value goes to the
     * matching set overload.
     */
    protected synchronized void setString(String value) throws SQLException 
    {
        if(value == null)
            setNull();
        else
            set(value);
    }

    protected synchronized void setDate(Date value) throws SQLException 
    {
        if(value == null)
            setNull();
        else
            set(value);
    }

    protected synchronized void setTime(Time value) throws SQLException
    {
        if(value == null)
            setNull();
        else
            set(value);
    }

    protected synchronized void setTimestamp(Timestamp value) throws SQLException
    {
        if(value == null)
            setNull();
        else
        	set(value);
    }

    protected synchronized void setLongWrapper(Long value) throws SQLException
    {
        if(value == null)
            setNull();
        else
            if(value.longValue() < 0L)
                stuffNegLong(value.longValue());
            else
                stuffPosLong(value.longValue());
    }

    protected synchronized void setShortWrapper(Short value) throws SQLException
    {
        if(value == null)
        {
            setNull();
        } else
        {
            if(value.intValue() < 0)
                stuffNegInt(value.intValue());
            else
                stuffPosInt(value.intValue());
        }
    }

    protected synchronized void setBigDecimal(BigDecimal value) throws SQLException
    {
        if(value == null)
            setNull();
        else
            set(value);
    }

    /**
     * Checks for the end first, so an exhausted list reports NoMoreDataException instead of a
     * format error.
     */
    protected synchronized SysList getListEx() throws SQLException
    {
        if(m_iLastOffset == m_iLength)
            throw new NoMoreDataException(this);
        return getList();
    }

    protected synchronized SysList getList(int index) throws SQLException
    {
        setReadPosition(index);
        return getList();
    }

    /**
     * Returns a new list holding a copy of the current ASCII item's payload, with this list's
     * charset settings. A null item gives an empty list; any other type is a format error.
     */
    protected synchronized SysList getList() throws SQLException
    {
        if(eltLength())
        {
            // Length 0 copies nothing, so the result has no items and a zero-sized buffer that
            // grows on its first write.
            SysList list = new SysList(m_aData, 0);
            list.setServerType(m_isUnicode, serverLocale);
            return list;
        }
        if(m_aData[m_pos] == ITEM_ASCII)
        {
            // m_pos + 1 skips the type byte, so the copy starts at the payload.
            SysList list = new SysList(m_aData, m_len, m_pos+1);
            list.setServerType(m_isUnicode, serverLocale);
            return list;
        }
        else
        {
            throw new SQLException("Incorrect list format: item <> ITEM_ASCII", "S1000");
        }
    }

    protected synchronized byte[] getByte(int index) throws SQLException
    {
        setReadPosition(index);
        return getByte();
    }

    /**
     * Copies the current item's payload whatever its type; null gives null, and a single zero
     * byte, the empty-string form, gives an empty array.
     */
    protected synchronized byte[] getByte() throws SQLException
    {
        if(eltLength())
            return null;
        // m_pos is still at the type byte here, hence the +1 to reach the payload.
        if(m_len == 1 && m_aData[m_pos + 1] == 0)
        {
            return new byte[0];
        } else
        {
            byte result[] = new byte[m_len];
            System.arraycopy(m_aData, m_pos + 1, result, 0, m_len);
            return result;
        }
    }

    /**
     * Same end-of-list check as getListEx before reading a string.
     */
    protected synchronized String getStringEx() throws SQLException
    {
        if(m_iLastOffset == m_iLength)
            throw new NoMoreDataException(this);
        return getString();
    }

    protected synchronized String getString(int index) throws SQLException
    {
        setReadPosition(index);
        return getString();
    }

    protected byte[] getByte(Descriptor desc, int index) throws SQLException
    {
        setReadPosition(index);
        return getByte(desc);
    }
        
    /**
     * Unlike getByte(), this accepts only ASCII items and cuts the result to maxFieldSize bytes
     * for binary and character column types. E.g. maxFieldSize 100 on a 300-byte VARBINARY payload
     * returns the first 100 bytes.
     */
    protected byte[] getByte(Descriptor desc) throws SQLException
    {
        if(eltLength()) 
            return null;
        if(m_aData[m_pos] != ITEM_ASCII) 
            throw new SQLException("Element cannot be read as byte[]", "S1000");
        if(m_len == 1 && m_aData[m_pos + 1] == 0)
            return new byte[0];

	if(maxFieldSize > 0 && (desc.type == Types.LONGVARBINARY ||
                                desc.type == Types.VARBINARY ||
                                desc.type == Types.BINARY ||
                                desc.type == Types.CHAR ||
                                desc.type == Types.VARCHAR ||
                                desc.type == Types.LONGVARCHAR) &&
            m_len > maxFieldSize)
            m_len = maxFieldSize;

        byte[] result = new byte[m_len];
        System.arraycopy(m_aData, m_pos + 1, result, 0, m_len);

        return result;
    }

    protected String getString(Descriptor desc, int index) throws SQLException
    {
        setReadPosition(index);
        return getString(desc);
    }

    protected double getDouble(Descriptor desc, int index) throws SQLException
    {
        setReadPosition(index);
        return getDouble(desc);
    }

    /**
     * Reads like getString(), but for the listed column types text is cut to maxFieldSize/2 chars;
     * maxFieldSize 10 keeps at most 5 chars. Number items are formatted without a limit.
     */
    protected synchronized String getString(Descriptor desc) throws SQLException
    {
        if(eltLength())
            return null;
        // The type byte is consumed here, so m_pos points at the payload in every case below.
        switch(m_aData[m_pos++])
        {
        case ITEM_ASCII:
            if(m_len == 1 && m_aData[m_pos] == 0)
                return "";

            try
            {
                String d = new String(m_aData, m_pos, m_len, serverLocale);
		if(maxFieldSize > 0 && 
                   (desc.type == Types.LONGVARBINARY ||
                    desc.type == Types.VARBINARY ||
                    desc.type == Types.BINARY ||
                    desc.type == Types.CHAR ||
                    desc.type == Types.VARCHAR ||
                    desc.type == Types.LONGVARCHAR))
		    return ( d.length() > maxFieldSize/2 ? d.substring(0,maxFieldSize/2) : d);
                else
                    return d;
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new SQLException("Cannot convert using server locale: unsupported Encoding:" + serverLocale, "S2208");
            }

        case ITEM_UNICODE:
            {
              String d = grabUnicode();
		if(maxFieldSize > 0 &&
                   (desc.type == Types.LONGVARBINARY ||
                    desc.type == Types.VARBINARY ||
                    desc.type == Types.BINARY ||
                    desc.type == Types.CHAR ||
                    desc.type == Types.VARCHAR ||
                    desc.type == Types.LONGVARCHAR))
                    return ( d.length() > maxFieldSize/2 ? d.substring(0,maxFieldSize/2) : d);
                else
                    return d;
            }

        case ITEM_POSINT:
            // A POSINT fits a long with up to 7 payload bytes, or 8 when the top byte is 1 to 127;
            // any other payload is converted through BigInteger.
            return m_len < 8 || m_len == 8 && m_aData[m_pos + 7] > 0 ? ListUtil.lngstr(grabPosLong(m_pos, m_len)) : grabBigInteger(m_pos, m_len, false).toString();

        case ITEM_NEGINT:
            // For NEGINT an 8-byte payload fits a long only when its top byte is negative, that
            // is, when it carries the sign.
            return m_len < 8 || m_len == 8 && m_aData[m_pos + 7] < 0 ? ListUtil.lngstr(grabNegLong(m_pos, m_len)) : grabBigInteger(m_pos, m_len, true).toString();

        case ITEM_POSNUM:
            // NUM payloads begin with the exponent byte, so 9 bytes reach the 8-byte long limit;
            // the exponent is passed on as a signed byte.
            return m_len < 9 || m_len == 9 && m_aData[m_pos + 8] > 0 ? ListUtil.dblstr(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1)) : ListUtil.scaledDecimaltoString(m_aData[m_pos], grabBigInteger(m_pos + 1, m_len - 1, false));

        case ITEM_NEGNUM:
            return m_len < 9 || m_len == 9 && m_aData[m_pos + 8] < 0 ? ListUtil.dblstr(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1)) : ListUtil.scaledDecimaltoString(m_aData[m_pos], grabBigInteger(m_pos + 1, m_len - 1, true));

        case ITEM_XUNICODE:
        case ITEM_PLACEHOLDER:
        default:
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1003");
        }
    }

    /**
     * The descriptor is not consulted; the item is read as by getDouble().
     */
    protected double getDouble(Descriptor desc) throws SQLException
    {
        return getDouble();
    }

    /**
     * isNull comes from the getDouble call just made, so a null item gives null rather than 0.0.
     */
    protected Double getDoubleWrapper(Descriptor desc, int index) throws SQLException
    {
        setReadPosition(index);
        double value = getDouble(desc);
        if(isNull)
            return null;
        else
            return new Double(value);
    }

    /**
     * Rounds to the descriptor's scale through getBigDecimalScale.
     */
    protected synchronized BigDecimal getBigDecimal(Descriptor desc) throws SQLException
    {
        return getBigDecimalScale(desc.scale);
    }

    protected synchronized BigDecimal getBigDecimal(Descriptor desc, int index) throws SQLException
    {
        setReadPosition(index);
        return getBigDecimalScale(desc.scale);
    }

    /**
     * Converts the current item to text: ASCII payloads decode with serverLocale, UNICODE goes
     * through grabUnicode, and numbers are formatted by ListUtil with the same long or BigInteger
     * split as getString(Descriptor). A single zero byte reads as the empty string.
     */
    protected synchronized String getString() throws SQLException
    {
        if(eltLength())
            return null;
        switch(m_aData[m_pos++])
        {
        case ITEM_ASCII:
            if(m_len == 1 && m_aData[m_pos] == 0)
                return "";

            try
            {
                return new String(m_aData, m_pos, m_len, serverLocale);
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new SQLException("Cannot convert using server locale: unsupported Encoding:" + serverLocale, "S2208");
            }

        case ITEM_UNICODE:
            return grabUnicode();

        case ITEM_POSINT:
            return m_len < 8 || m_len == 8 && m_aData[m_pos + 7] > 0 ? ListUtil.lngstr(grabPosLong(m_pos, m_len)) : grabBigInteger(m_pos, m_len, false).toString();

        case ITEM_NEGINT:
            return m_len < 8 || m_len == 8 && m_aData[m_pos + 7] < 0 ? ListUtil.lngstr(grabNegLong(m_pos, m_len)) : grabBigInteger(m_pos, m_len, true).toString();

        case ITEM_POSNUM:
            return m_len < 9 || m_len == 9 && m_aData[m_pos + 8] > 0 ? ListUtil.dblstr(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1)) : ListUtil.scaledDecimaltoString(m_aData[m_pos], grabBigInteger(m_pos + 1, m_len - 1, false));

        case ITEM_NEGNUM:
            return m_len < 9 || m_len == 9 && m_aData[m_pos + 8] < 0 ? ListUtil.dblstr(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1)) : ListUtil.scaledDecimaltoString(m_aData[m_pos], grabBigInteger(m_pos + 1, m_len - 1, true));

        case ITEM_PLACEHOLDER:
        case ITEM_XUNICODE:
        default:
            // m_pos was already advanced past the type byte, so m_pos - 1 reports the unknown
            // type.
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1003");
        }
    }

    /**
     * The index overloads position first and use the shared default calendar when none is passed.
     */
    protected synchronized Timestamp getTimestamp(int index) throws SQLException
    {
        setReadPosition(index);
        return getTimestamp(m_defaultCalendar);
    }

    protected synchronized Timestamp getTimestamp(int index, Calendar cal) throws SQLException
    {
        setReadPosition(index);
        return getTimestamp(cal);
    }

    protected synchronized Timestamp getTimestamp() throws SQLException
    {
        return getTimestamp(m_defaultCalendar);
    }

    /**
     * Accepts only ASCII items of at least 19 bytes, the length of yyyy-MM-dd HH:mm:ss;
     * ListUtil.readTimestampb fills year, month and day, then hour, minute, second and nanos.
     */
    protected synchronized Timestamp getTimestamp(Calendar cal) throws SQLException
    {
    	int ymd[] = new int[3];
        int hmsn[] = new int[4];
        if(eltLength())
            return null;
        switch(m_aData[m_pos++])
        {
            case ITEM_ASCII:
                if(m_len < 19)
                    throw new SQLException("Invalid Timestamp", "22008", 22008);
                ListUtil.readTimestampb(m_aData, m_pos, m_len, ymd, hmsn);

                // The calendar is cloned so the caller's stays unchanged, and the month is made
                // zero-based for Calendar.
                Calendar temp = (Calendar)cal.clone();
                temp.set(ymd[0], ymd[1] - 1, ymd[2], hmsn[0], hmsn[1], hmsn[2]);

                Timestamp retval = new Timestamp(temp.getTime().getTime());
                // setNanos replaces the whole fractional second, including any milliseconds left
                // over in the cloned calendar.
                retval.setNanos(hmsn[3]);
                return retval;
                
            case ITEM_POSINT:
            default:
                throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");

            case ITEM_UNICODE:
                throw new SQLException("Invalid Timestamp", "22008", 22008);
        }
    }

    protected synchronized Date getDate(int index) throws SQLException
    {
        setReadPosition(index);
        return getDate(m_defaultCalendar);
    }

    protected synchronized Date getDate(int index, Calendar cal) throws SQLException
    {
        setReadPosition(index);
        return getDate(cal);
    }

    protected synchronized Date getDate() throws SQLException
    {
        return getDate(m_defaultCalendar);
    }

    /**
     * Needs at least 10 bytes, the length of yyyy-MM-dd; time of day and milliseconds are zeroed,
     * so the Date is midnight in the calendar's zone.
     */
    protected synchronized Date getDate(Calendar cal) throws SQLException
    {
        int ymd[] = new int[3];
        if(eltLength())
            return null;

        switch(m_aData[m_pos++])
        {
            case ITEM_ASCII:
                if(m_len < 10)
                    throw new SQLException("Invalid Date", "22008", 22008);
                m_pos = ListUtil.readDateb(m_aData, m_pos, m_len, ymd);
                
                Calendar temp = (Calendar)cal.clone();
                temp.set(ymd[0], ymd[1] - 1, ymd[2], 0, 0, 0);
                temp.set(Calendar.MILLISECOND, 0);
                return new Date(temp.getTime().getTime());
                
            case ITEM_UNICODE:
                throw new SQLException("Invalid Date", "22008", 22008);

            case ITEM_POSINT:
                throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");

            default:
                throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
        }
    }

    protected synchronized Time getTime(int index) throws SQLException
    {
        setReadPosition(index);
        return getTime(false, m_defaultCalendar);
    }

    protected synchronized Time getTime(int index, Calendar cal) throws SQLException
    {
        setReadPosition(index);
        return getTime(true, cal);
    }

    protected synchronized Time getTime() throws SQLException
    {
        return getTime(false, m_defaultCalendar);
    }

    protected synchronized Time getTime(Calendar cal) throws SQLException
    {
        return getTime(true, cal);
    }

    /**
     * Reads the current item as a java.sql.Time; a leading date part of a timestamp string is skipped.
     * @param useDate passed by callers, not evaluated
     * @return The item as a java.sql.Time.
     * @exception SQLException if the item cannot be read as a java.sql.Time
     */
    protected synchronized Time getTime(boolean useDate, Calendar cal) throws SQLException
    {
    	int hmsn[] = new int[4];
        if(eltLength())
            return null;
        switch(m_aData[m_pos++])
        {
            case ITEM_ASCII:
                // 19 bytes or more is taken as a full timestamp: byte 10 must be a space (32), and
                // the 11 bytes of date and space are skipped, so yyyy-MM-dd HH:mm:ss yields
                // HH:mm:ss.
                if(m_len >= 19)
                {
                    if(m_aData[m_pos + 10] != 32)
                        throw new SQLException("Invalid Timestamp", "22008", 22008);
                    m_len -= 11;
                    m_pos += 11;
                }
                // 8 bytes is the length of HH:mm:ss.
                if(m_len < 8)
                    throw new SQLException("Invalid Time", "22008", 22008);
                m_pos = ListUtil.readTimeb(m_aData, m_pos, m_len, hmsn);
                
                Calendar temp = (Calendar)cal.clone();
                // clear() drops the date fields, leaving the calendar's epoch date so that only
                // the time of day is carried.
                temp.clear();
                temp.set(Calendar.HOUR_OF_DAY, hmsn[0]);
                temp.set(Calendar.MINUTE, hmsn[1]);
                temp.set(Calendar.SECOND, hmsn[2]);
                // Nanos become milliseconds by integer division; 123456789 gives 123.
                temp.set(Calendar.MILLISECOND, hmsn[3]/1000000);

                return new Time(temp.getTime().getTime());
                
            case ITEM_POSINT:
            default:
                throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");

            case ITEM_UNICODE:
                throw new SQLException("Invalid Date", "22008", 22008);
        }
    }

    protected synchronized boolean getBoolean(int index) throws SQLException
    {
        setReadPosition(index);
        return getBoolean();
    }

    /**
     * A null item reads as false. Any negative item is true without reading its payload, a POSNUM
     * is true when its mantissa is not zero, and an ASCII item is true when ListUtil.parsenumb
     * yields a nonzero value.
     */
    protected synchronized boolean getBoolean() throws SQLException
    {
        if(eltLength()) 
            return false;
        switch(m_aData[m_pos++])
        {
        case ITEM_ASCII:
            {
                long retval[] = new long[1];
                m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, retval);
                return retval[0] != 0L;
            }

        case ITEM_POSINT:
            // Payloads too big for a long are compared to zero as a BigInteger.
            return m_len >= 8 && (m_len != 8 || m_aData[m_pos + 7] <= 0) ? !grabBigInteger(m_pos, m_len, false).equals(new BigInteger("0")) : grabPosLong(m_pos, m_len) != 0L;

        case ITEM_POSNUM:
            return grabPosLong(m_pos + 1, m_len - 1) != 0L;

        case ITEM_NEGNUM:
        case ITEM_NEGINT:
            return true;

        case ITEM_UNICODE:
            throw new SQLException("Invalid boolean: item = ITEM_UNICODE", "22008", 22008);

        case ITEM_XUNICODE:
        case ITEM_PLACEHOLDER:
        default:
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
        }
    }

    protected synchronized Boolean getBooleanWrapper(int index) throws SQLException
    {
        setReadPosition(index);
        return getBooleanWrapper();
    }

    /**
     * isNull from getBoolean tells a null item apart from false.
     */
    protected synchronized Boolean getBooleanWrapper() throws SQLException
    {
        boolean value = getBoolean();
        if(isNull)
            return null;
        else
            return new Boolean(value);
    }

    protected synchronized short getShort(int index) throws SQLException 
    {
        setReadPosition(index);
        return getShort();
    }

    /**
     * Numbers go to ListUtil.dblshort as an exponent and a long mantissa, with exponent 0 for
     * integer items. For ASCII, the int that parsenumb returns takes the exponent's place and the
     * long it parsed takes the mantissa's.
     */
    protected synchronized short getShort() throws SQLException
    {
        if(eltLength())
            return 0;
        switch(m_aData[m_pos++])
        {
        case ITEM_ASCII:
            {
    	        long retval[] = new long[1];
                m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, retval);
                return ListUtil.dblshort(m_pos, retval[0]);
            }

        case ITEM_POSINT:
            return ListUtil.dblshort(0, grabPosLong(m_pos, m_len));

        case ITEM_NEGINT:
            return ListUtil.dblshort(0, grabNegLong(m_pos, m_len));

        case ITEM_POSNUM:
            return ListUtil.dblshort(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1));

        case ITEM_NEGNUM:
            return ListUtil.dblshort(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1));

        case ITEM_UNICODE:
            throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);
        }
        // XUNICODE, placeholder and unknown types leave the switch and fail here.
        throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
    }

    protected synchronized Short getShortWrapper(int index) throws SQLException
    {
        setReadPosition(index);
        return getShortWrapper();
    }

    protected synchronized Short getShortWrapper() throws SQLException
    {
        short value = getShort();
        if(isNull)
            return null;
        else
            return new Short(value);
    }

    protected synchronized BigDecimal getBigDecimalScale(int index, int scale) throws SQLException
    {
        setReadPosition(index);
        return getBigDecimalScale(scale);
    }

    /**
     * Rounds half down, so 1.125 at scale 2 gives 1.12.
     */
    protected synchronized BigDecimal getBigDecimalScale(int scale) throws SQLException
    {
        // A null item stays null instead of being scaled.
        BigDecimal ret = getBigDecimal();
        if(ret == null)
            return null;
        else
            return ret.setScale(scale, RoundingMode.HALF_DOWN);
    }

    protected synchronized byte getOneByte(int index) throws SQLException
    {
        setReadPosition(index);
        return getOneByte();
    }

    /**
     * Same conversions as getShort, narrowed by ListUtil.dblbyte.
     */
    protected synchronized byte getOneByte() throws SQLException
    {
        if(eltLength()) 
            return 0;
        switch(m_aData[m_pos++]) 
        {
        case ITEM_ASCII:
            {
                long retval[] = new long[1];
		m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, retval);
		return ListUtil.dblbyte(m_pos, retval[0]);
            }
            
        case ITEM_POSINT:
            return ListUtil.dblbyte(0, grabPosLong(m_pos, m_len));

        case ITEM_NEGINT:
            return ListUtil.dblbyte(0, grabNegLong(m_pos, m_len));

        case ITEM_POSNUM:
            return ListUtil.dblbyte(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1));

        case ITEM_NEGNUM:
            return ListUtil.dblbyte(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1));

        case ITEM_UNICODE:
            throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

        case ITEM_XUNICODE:
        case ITEM_PLACEHOLDER:
        default:
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
        }
    }

    protected synchronized int getInt(int index) throws SQLException
    {
        setReadPosition(index);
        return getInt();
    }

    /**
     * Same conversions as getShort, narrowed by ListUtil.dblint.
     */
    protected synchronized int getInt() throws SQLException
    {
        if(eltLength()) 
            return 0;
        switch(m_aData[m_pos++])
        {
        case ITEM_ASCII:
            {
                long retval[] = new long[1];
                m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, retval);
                return ListUtil.dblint(m_pos, retval[0]);
            }

        case ITEM_POSINT:
            return ListUtil.dblint(0, grabPosLong(m_pos, m_len));

        case ITEM_NEGINT:
            return ListUtil.dblint(0, grabNegLong(m_pos, m_len));

        case ITEM_POSNUM:
            return ListUtil.dblint(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1));

        case ITEM_NEGNUM:
            return ListUtil.dblint(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1));

        case ITEM_UNICODE:
            throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

        case ITEM_XUNICODE:
        case ITEM_PLACEHOLDER:
        default:
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
        }
    }

    protected synchronized Integer getIntegerWrapper(int index) throws SQLException
    {
        setReadPosition(index);
        return getIntegerWrapper();
    }

    protected synchronized Integer getIntegerWrapper() throws SQLException
    {
        int value = getInt();
        if(isNull)
            return null;
        else
            return new Integer(value);
    }

    protected synchronized long getLong(int index) throws SQLException
    {
        setReadPosition(index);
        return getLong();
    }

    /**
     * Integer items come straight from grabPosLong or grabNegLong, which throw SQLState 22003 when
     * the payload exceeds a long; NUM items go through ListUtil.dbllong.
     */
    protected synchronized long getLong() throws SQLException
    {
        if(eltLength())
            return 0L;
        switch(m_aData[m_pos++])
        {
            case ITEM_POSINT:
                return grabPosLong(m_pos, m_len);

            case ITEM_NEGINT:
                return grabNegLong(m_pos, m_len);

            case ITEM_POSNUM:
                return ListUtil.dbllong(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1));

            case ITEM_NEGNUM:
                return ListUtil.dbllong(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1));

            case ITEM_UNICODE:
                throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

            case ITEM_ASCII:
                {
                    long retval[] = new long[1];
                    m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, retval);
                    return ListUtil.dbllong(m_pos, retval[0]);
                }
            }

        throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
    }

    protected synchronized Long getLongWrapper(int index) throws SQLException
    {
        setReadPosition(index);
        return getLongWrapper();
    }

    protected synchronized Long getLongWrapper() throws SQLException
    {
        long value = getLong();
        if(isNull)
            return null;
        else
            return new Long(value);
    }

    protected synchronized BigDecimal getBigDecimal(int index) throws SQLException
    {
        setReadPosition(index);
        return getBigDecimal();
    }

    /**
     * Integer items get scale argument 0 and NUM items their exponent byte; ASCII text is parsed
     * by ListUtil.parsedecb.
     */
    protected synchronized BigDecimal getBigDecimal() throws SQLException
    {
        if(eltLength())
            return null;
        switch(m_aData[m_pos++])
        {
        case ITEM_ASCII:
            return ListUtil.parsedecb(m_aData, m_pos, m_len);

        case ITEM_POSINT:
            return grabBigDecimal(m_pos, m_len, 0, false);

        case ITEM_NEGINT:
            return grabBigDecimal(m_pos, m_len, 0, true);

        case ITEM_POSNUM:
            return grabBigDecimal(m_pos + 1, m_len - 1, m_aData[m_pos], false);

        case ITEM_NEGNUM:
            return grabBigDecimal(m_pos + 1, m_len - 1, m_aData[m_pos], true);

        case ITEM_UNICODE:
            throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

        case ITEM_XUNICODE:
        case ITEM_PLACEHOLDER:
        default:
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");
        }
    }

    protected synchronized double getDouble(int index) throws SQLException
    {
        setReadPosition(index);
        return getDouble();
    }

    /**
     * POSINT and NEGINT payloads are read as longs and widened, so values beyond 2^53 may round;
     * NUM items go through ListUtil.dbl2dbl and ASCII through ListUtil.parsedblb.
     */
    protected synchronized double getDouble() throws SQLException
    {
        if(eltLength())
            return 0.0D;
        switch(m_aData[m_pos++])
		{
        case ITEM_ASCII:
            return ListUtil.parsedblb(m_aData, m_pos, m_len);

        case ITEM_XUNICODE:
        case ITEM_PLACEHOLDER:
        default:
            throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1000");

        case ITEM_POSINT:
            return grabPosLong(m_pos, m_len);

        case ITEM_NEGINT:
            return grabNegLong(m_pos, m_len);

        case ITEM_POSNUM:
            return ListUtil.dbl2dbl(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1));

        case ITEM_NEGNUM:
            return ListUtil.dbl2dbl(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1));

        case ITEM_UNICODE:
            throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);
        }
    }

    protected synchronized Double getDoubleWrapper(int index) throws SQLException
    {
        setReadPosition(index);
        return getDoubleWrapper();
    }

    protected synchronized Double getDoubleWrapper() throws SQLException
    {
        double value = getDouble();
    	if(isNull)
            return null;
        else
            return new Double(value);
    }

    protected synchronized float getFloat(int index) throws SQLException
    {
        setReadPosition(index);
        return getFloat();
    }

    /**
     * Goes through getFloatWrapper, so a null item gives 0.0f.
     */
    protected synchronized float getFloat() throws SQLException
    {
        Float value = getFloatWrapper();
        if( value == null ) 
            return 0.0f;
        else
            return value.floatValue();
    }

    protected synchronized Float getFloatWrapper(int index) throws SQLException
    {
        setReadPosition(index);
        return getFloatWrapper();
    }

    /**
     * The Float constructor narrows the double to float.
     */
    protected synchronized Float getFloatWrapper() throws SQLException
    {
        double value = getDouble();
        if(isNull)
            return null;
        else
            return new Float(value);
    }

    /**
     * Assembles up to 8 little-endian bytes into a long through a fall-through switch from the top
     * byte down. E.g. 2C 01 with len 2 gives 0x012C = 300. More than 8 bytes, or 8 with the top
     * bit set, is out of range (22003).
     */
    private long grabPosLong(int off, int len) throws SQLException
    {
        long ret = 0L;
        switch(len)
        {
        default:
            throw new SQLException("Numeric value out of range", "22003", 22003);

        case 8:
            ret |= (long)m_aData[off + 7] << 56;
            if(ret < 0L)
                throw new SQLException("Numeric value out of range", "22003", 22003);
            // fall through

        case 7:
            ret |= (m_aData[off + 6] & 0xffL) << 48;
            // fall through

        case 6:
            ret |= (m_aData[off + 5] & 0xffL) << 40;
            // fall through

        case 5:
            ret |= (m_aData[off + 4] & 0xffL) << 32;
            // fall through

        case 4:
            ret |= (m_aData[off + 3] & 0xffL) << 24;
            // fall through

        case 3:
            // Bytes 0 to 2 are combined in int arithmetic; the largest term, 0xFF shifted by 16,
            // stays positive.
            ret |= (m_aData[off + 2] & 0xff) << 16;
            // fall through

        case 2:
            ret |= (m_aData[off + 1] & 0xff) << 8;
            // fall through

        case 1:
            ret |= m_aData[off] & 0xff;
            // fall through

        case 0:
            return ret;
        }
    }

    /**
     * Builds the value from a high and a low 32-bit half, filling bytes beyond len with 0xFF so
     * the number stays negative. E.g. D4 FE with len 2 gives lo 0xFFFFFED4 and hi -1, which is
     * -300; len 0 gives -1.
     */
    private synchronized long grabNegLong(int off, int len) throws SQLException
    {
    	int hi = -1;
    	int lo = 0;
        switch(len)
        {
        case 8:
            hi = m_aData[off + 7] << 24 | (m_aData[off + 6] & 0xff) << 16 | (m_aData[off + 5] & 0xff) << 8 | m_aData[off + 4] & 0xff;
            // With all 8 bytes present the top byte must carry the sign; a non-negative high half
            // would make the value positive, so it is out of range.
            if(hi >= 0)
                throw new SQLException("Numeric value out of range", "22003", 22003);
            break;

        case 7:
            hi = 0xff << 24 | (m_aData[off + 6] & 0xff) << 16 | (m_aData[off + 5] & 0xff) << 8 | m_aData[off + 4] & 0xff;
            break;

        case 6:
            hi = 0xffff << 16 | (m_aData[off + 5] & 0xff) << 8 | m_aData[off + 4] & 0xff;
            break;

        case 5:
            hi = 0xffffff << 8 | m_aData[off + 4] & 0xff;
            break;

        case 4:
            hi = -1;
            break;

        case 3:
            lo = 0xff << 24 | (m_aData[off + 2] & 0xff) << 16 | (m_aData[off + 1] & 0xff) << 8 | m_aData[off] & 0xff;
            return lo & 0xffffffffL | (long)hi << 32;

        case 2:
            lo = 0xffff0000 | (m_aData[off + 1] & 0xff) << 8 | m_aData[off] & 0xff;
            return lo & 0xffffffffL | (long)hi << 32;

        case 1:
            lo = 0xffffff00 | m_aData[off] & 0xff;
            return lo & 0xffffffffL | (long)hi << 32;

        case 0:
            return -1L;

        default:
            throw new SQLException("Numeric value out of range", "22003", 22003);
        }
        // Lengths 4 to 8 break out of the switch to fill the low half from bytes 0 to 3.
        lo = (m_aData[off + 3] & 0xff) << 24 | (m_aData[off + 2] & 0xff) << 16 | (m_aData[off + 1] & 0xff) << 8 | m_aData[off] & 0xff;
        return lo & 0xffffffffL | (long)hi << 32;
    }

   /**
    * Reverses the little-endian payload into the big-endian array BigInteger expects. isNeg is
    * true when a sign byte has to be prepended: the payload is empty, or its top byte's sign bit
    * disagrees with the item type. E.g. POSINT 80 becomes 00 80, which is 128, and an empty NEGINT
    * becomes FF, which is -1.
    */
   private synchronized BigInteger grabBigInteger(int off, int len, boolean negative)
    {
        byte[] tmp;
        boolean isNeg = (len == 0 || !(negative ? m_aData[off + len - 1] < 0 : m_aData[off + len - 1] >= 0));
        int i = len;
        if(isNeg)
        {
            tmp = new byte[len + 1];
            tmp[0] = negative ? (byte)-1 : (byte)0;
            for(; i > 0; i--)
                tmp[i] = m_aData[off++];
        } else
        {
            tmp = new byte[len];
            for(i = len - 1; i >= 0; i--)
                tmp[i] = m_aData[off++];
        }
        return new BigInteger(tmp);
    }

    /**
     * Passes the exponent byte unchanged, with the unscaled BigInteger, to
     * ListUtil.remainingPositiveScale.
     */
    private BigDecimal grabBigDecimal(int off, int len, int scale, boolean negative)
    {
        return ListUtil.remainingPositiveScale(grabBigInteger(off, len, negative), scale);
    }

    /**
     * Inserts the other list's bytes at the cursor as a nested ASCII item, unlike append and
     * addRawBytes, which add raw bytes at the end.
     */
    protected synchronized SysList set(SysList list) throws SQLException
    {
        stuffList(list);
        return this;
    }

    /**
     * Zero takes the positive path and becomes a POSINT with no payload.
     */
    protected synchronized SysList set(int val) throws SQLException
    {
        if(val < 0)
            stuffNegInt(val);
        
        else
            stuffPosInt(val);
        
        return this;
    }

    protected synchronized SysList set(long val) throws SQLException
    {
        if(val < 0L)
            stuffNegLong(val);
        
        else
            stuffPosLong(val);
        
        return this;
    }

    protected synchronized SysList set(double val) throws SQLException
    {
        stuffDouble(val);
        return this;
    }

    /**
     * An empty string is sent as a single zero byte so it stays distinct from null, which is an
     * empty ASCII payload. Wide text goes out as UNICODE only for a unicode server; otherwise it
     * is encoded with serverLocale.
     */
    protected synchronized SysList set(String val) throws SQLException
    {
        if(val == null)
        {
            setNull();
            return this;
        }

        if(val.length() == 0)
        {
            stuffAscii("\0");
        }
        else
	    if(m_isUnicode && isWide(val)) 
                stuffUnicode(val);
            else 
                stuffAscii(val);
        return this;
    }

    protected synchronized SysList set(Date x) throws SQLException
    {
        // The formatter is static and shared by every list, so each use holds its lock and sets its
        // calendar; formatting moves that calendar, so the default one is given as a copy.
        StringBuffer sb = new StringBuffer(10);
        synchronized (m_sdfDate) {
            m_sdfDate.setCalendar((Calendar)m_defaultCalendar.clone());
            sb.append(m_sdfDate.format(new java.util.Date(x.getTime())));
        }
        return set(sb.toString());
    }

    /**
     * The caller's calendar is installed on the shared formatter as given, not cloned, and sets
     * the zone of the formatted date.
     */
    protected synchronized SysList set(Date x, Calendar cal) throws SQLException
    {
        StringBuffer sb = new StringBuffer(10);
        synchronized (m_sdfDate) {
            m_sdfDate.setCalendar(cal);
            sb.append(m_sdfDate.format(new java.util.Date(x.getTime())));
        }
        return set(sb.toString());
    }

    protected synchronized SysList set(Time x) throws SQLException
    {
        StringBuffer sb = new StringBuffer(10);
        synchronized (m_sdfTime) {
            m_sdfTime.setCalendar((Calendar)m_defaultCalendar.clone());
            sb.append(m_sdfTime.format(new java.util.Date(x.getTime())));
        }
        return set(sb.toString());
    }

    protected synchronized SysList set(Time x, Calendar cal) throws SQLException
    {
        StringBuffer sb = new StringBuffer(10);
        synchronized (m_sdfTime) {
            m_sdfTime.setCalendar(cal);
            sb.append(m_sdfTime.format(new java.util.Date(x.getTime())));
        }
        return set(sb.toString());
    }

    /**
     * Uses Timestamp.toString instead of a formatter, so the text keeps up to nanosecond digits,
     * trailing zeros trimmed, in the JVM default zone; the calendar overload below keeps
     * milliseconds only.
     */
    protected synchronized SysList set(Timestamp x) throws SQLException
    {
        StringBuffer sb = new StringBuffer(19);
        sb.append(x.toString());
        return set(sb.toString());
    }

    protected synchronized SysList set(Timestamp x, Calendar cal) throws SQLException
    {
        StringBuffer sb = new StringBuffer(19);
        synchronized (m_sdfTimestamp) {
            m_sdfTimestamp.setCalendar(cal);
            sb.append(m_sdfTimestamp.format(new java.util.Date(x.getTime())));
        }
        return set(sb.toString());
    }

    /**
     * true and false go out as POSINT 1 and POSINT 0, which getBoolean reads back through
     * grabPosLong.
     */
    protected synchronized SysList set(boolean val) throws SQLException
    {
        if(val)
            stuffPosInt(1);
        else
            stuffPosInt(0);
        return this;
    }

    /**
     * Moves the cursor to item index (0-based) and returns it. Index 0 resets to the start, the
     * current index returns at once, a later index walks forward from the cursor, and an earlier
     * one walks from the start. E.g. with the cursor at item 3, index 5 skips two items and index
     * 1 restarts at offset 0.
     */
    protected int setReadPosition(int index) throws SQLException
    {
        if(index == 0)
        {
            if(m_iLength == 0)
                throw new NoMoreDataException(this);
            m_iLastOffset = 0;
            m_iLastIndex = 0;
            return 0;
        }
        if(index == m_iLastIndex)
        {
            if(m_iLastOffset == m_iLength)
                throw new NoMoreDataException(this);
            return m_iLastIndex;
        }
        int i = 0;
        int off = 0;
        if(index > m_iLastIndex)
        {
            i = m_iLastIndex;
            off = m_iLastOffset;
        }
        while(true)
        {
            if(off >= m_iLength)
            {
                if(off != m_iLength)
                    throw new SQLException("Incorrect list format: " + off + " > " + m_iLength, "S1000");
                // The walk reached the end before index, so there are fewer items than requested.
                if(i < index)
                    throw new NoMoreDataException(this);
                break;
            }
            if(m_aData[off] == ITEM_PLACEHOLDER)
            {
                if(off + 3 > m_iLength)
                    throw new SQLException("Incorrect list format: " + (off+3) + " > " + m_iLength, "S1000");
                // A long-form item spans its stored size plus the 3 header bytes; a short item's
                // length byte already counts itself, including the one-byte null item.
                off += (m_aData[off + 1] & 0xff | (m_aData[off + 2] & 0xff) << 8) + 3;
            } else
            {
                off += m_aData[off] & 0xff;
            }
            if(++i != index)
                continue;
            if(off > m_iLength)
                throw new SQLException("Incorrect list format: " + off + " > " + m_iLength, "S1000");
            break;
        }

        m_iLastIndex = i;
        m_iLastOffset = off;
        return i;
    }

    /**
     * Fills header bytes 0–3 with the item length (m_iLength minus the 14-byte header) and 4–7
     * with messageCount, little-endian, then writes the message. It must therefore follow the last
     * item.
     */
    protected synchronized void dumpData(OutputStream oStream, LogFileStream lfStr, int messageCount) throws IOException
    {
        int datalen = m_iLength - 14;
        m_aData[0] = (byte)datalen;
        m_aData[1] = (byte)(datalen >> 8);
        m_aData[2] = (byte)(datalen >> 16);
        m_aData[3] = (byte)(datalen >> 24);
        m_aData[4] = (byte)messageCount;
        m_aData[5] = (byte)(messageCount >> 8);
        m_aData[6] = (byte)(messageCount >> 16);
        m_aData[7] = (byte)(messageCount >> 24);
        // The log gets the same bytes as the stream, header included, before they are written.
        if(lfStr != null)
            lfStr.dump(m_aData, 0, m_iLength, LogFileStream.LOG_SENT);
        oStream.write(m_aData, 0, m_iLength);
    }

    /**
     * Like dumpData without messageCount or logging; bytes 4–13 are sent as they stand.
     */
    protected synchronized void writeData(OutputStream oStream) throws IOException
    {
        int datalen = m_iLength - 14;
        m_aData[0] = (byte)datalen;
        m_aData[1] = (byte)(datalen >> 8);
        m_aData[2] = (byte)(datalen >> 16);
        m_aData[3] = (byte)(datalen >> 24);
        oStream.write(m_aData, 0, m_iLength);
    }
	
	/**
	 * getOutputParameterList takes an offset of this kind as its index argument.
	 */
	protected synchronized int getCurrentOffset()
	{
		return m_iLastOffset;
	}

    /**
     * Copies the bytes from offset index up to the cursor into a new list with this list's charset
     * settings; any type other than 0 also appends a null item to the copy. index is used as a
     * byte offset here, not an item number.
     */
    protected synchronized SysList getOutputParameterList(int index, int type)
    {
        if(0 == type) 
        {
            SysList list = new SysList(m_aData, m_iLastOffset - index, index);
            list.setServerType(m_isUnicode,serverLocale);
            return list;
        } else
        {
            SysList list = new SysList(m_aData, m_iLastOffset - index, index);
            list.setServerType(m_isUnicode,serverLocale);
            list.stuffAscii("");
            return list;
        }
    }

    /**
     * Writes the one-byte null item (length byte 1) at the cursor. Nothing after it is shifted, so
     * the cursor must be at the end of the list.
     */
    protected synchronized void setUndefined()
    {
        if(m_iLength + 1 > m_aData.length)
            ensureBuffer(m_iLength + 1);
        m_aData[m_iLastOffset] = ITEM_ASCII;
        m_iLength++;
        m_iLastIndex++;
        m_iLastOffset++;
    }

    protected synchronized boolean isEnd()
    {
        return m_iLength == m_iLastOffset;
    }

    protected synchronized void isEndEx() throws SysList.NoMoreDataException
    {
        if(m_iLength == m_iLastOffset)
            throw new NoMoreDataException(this);
    }

    /**
     * Copies everything before the cursor, from offset 0, into a new list.
     */
    protected synchronized SysList getMetaData()
    {
        SysList ret = new SysList(m_aData, m_iLastOffset, 0);
        ret.setServerType(m_isUnicode,serverLocale);
        return ret;
    }

    /**
     * Copies all m_iLength bytes into a new list whose cursor starts at offset 0.
     */
    protected synchronized SysList getWire()
    {
        SysList ret = new SysList(m_aData, m_iLength);
        ret.setServerType(m_isUnicode,serverLocale);
        return ret;
    }

    /**
     * Only Date, Time and Timestamp take a calendar, and cal must be a Calendar for the cast.
     * Other value types give SQLState S1003 here, although setParameter(Object) accepts them.
     */
    protected synchronized SysList setParameter(Object value, Object cal) throws SQLException
    {
        if(value == null)
        {
            setNull();
            return this;
        }
        if(value instanceof Date)
        {
            set((Date) value, (Calendar) cal);
            return this;
        }
        if(value instanceof Time)
        {
            set((Time) value, (Calendar) cal);
            return this;
        }
        if(value instanceof Timestamp)
        {
            set((Timestamp) value, (Calendar) cal);
            return this;
        } else
        {
            throw new SQLException("Type out of range", "S1003");
        }
    }

    /**
     * Reads an unsigned 16-bit little-endian value at the cursor, not an item, and counts it as
     * one item in the index. m_iLength is not consulted, so the caller must know two bytes follow.
     */
    protected synchronized int get2ByteInt()
    {
        m_iLastOffset += 2;
        m_iLastIndex++;
        return m_aData[m_iLastOffset - 2] & 0xff | (m_aData[m_iLastOffset - 1] & 0xff) << 8;
    }

    /**
     * Writes two raw bytes at the cursor and adds 2 to the length; the index is unchanged and
     * capacity is not checked, so the cursor must be at the end with room left.
     */
    protected synchronized void set2ByteInt(int val)
    {
        m_aData[m_iLastOffset] = (byte)val;
        m_aData[m_iLastOffset + 1] = (byte)(val >> 8);
        m_iLastOffset += 2;
        m_iLength += 2;
    }

    /**
     * Like get2ByteInt for a signed 32-bit little-endian value.
     */
    protected synchronized int get4ByteInt()
    {
        m_iLastOffset += 4;
        m_iLastIndex++;
        return m_aData[m_iLastOffset - 4] & 0xff | (m_aData[m_iLastOffset - 3] & 0xff) << 8 | (m_aData[m_iLastOffset - 2] & 0xff) << 16 | (m_aData[m_iLastOffset - 1] & 0xff) << 24;
    }

    /**
     * Overwrites header bytes 4 to 7 only; dumpData and writeHeader(int, int, int) write the same
     * bytes.
     */
    protected synchronized void setMessageCount(int messageCount)
    {
        m_aData[4] = (byte)messageCount;
        m_aData[5] = (byte)(messageCount >> 8);
        m_aData[6] = (byte)(messageCount >> 16);
        m_aData[7] = (byte)(messageCount >> 24);
    }

    /**
     * Resets the list to the bare 14-byte header, dropping any items. Bytes 8–11 become zero and
     * 12–13 come from the function code. Bytes 0–7 are left for writeHeader(int, int, int) or
     * dumpData.
     */
    protected synchronized void writeHeader(byte[] function)
    {
        int iOffset = 8;
        m_aData[iOffset++] = 0;
        m_aData[iOffset++] = 0;
        m_aData[iOffset++] = 0;
        m_aData[iOffset++] = 0;
        m_aData[iOffset++] = function[0];
        m_aData[iOffset++] = function[1];
        m_iLastOffset = 14;
        m_iLength = 14;
    }

    /**
     * As above, with statementNumber in bytes 8–11.
     */
    protected synchronized void writeHeader(int statementNumber, byte[] function)
    {
        int iOffset = 8;
        m_aData[iOffset++] = (byte)statementNumber;
        m_aData[iOffset++] = (byte)(statementNumber >> 8);
        m_aData[iOffset++] = (byte)(statementNumber >> 16);
        m_aData[iOffset++] = (byte)(statementNumber >> 24);
        m_aData[iOffset++] = function[0];
        m_aData[iOffset++] = function[1];
        m_iLastOffset = 14;
        m_iLength = 14;
    }

    /**
     * Fills the whole 14-byte header: item length, messageCount, statementNumber in bytes 8–11 and
     * the low 16 bits of code in 12–13. It must follow the last item, since the length comes from
     * m_iLength.
     */
    protected synchronized void writeHeader(int messageCount, int statementNumber, int code)
    {
        int datalen = m_iLength - 14;
        m_aData[0] = (byte)datalen;
        m_aData[1] = (byte)(datalen >> 8);
        m_aData[2] = (byte)(datalen >> 16);
        m_aData[3] = (byte)(datalen >> 24);
        m_aData[4] = (byte)messageCount;
        m_aData[5] = (byte)(messageCount >> 8);
        m_aData[6] = (byte)(messageCount >> 16);
        m_aData[7] = (byte)(messageCount >> 24);
        m_aData[8] = (byte)statementNumber;
        m_aData[9] = (byte)(statementNumber >> 8);
        m_aData[10] = (byte)(statementNumber >> 16);
        m_aData[11] = (byte)(statementNumber >> 24);
        m_aData[12] = (byte)code;
        m_aData[13] = (byte)(code >> 8);
    }

    /**
     * Zeroes the whole header and drops any items, leaving the cursor at 14 for the first item;
     * the header fields are filled in later.
     */
    protected synchronized void reserveHeader()
    {
        m_aData[0] = 0;
        m_aData[1] = 0;
        m_aData[2] = 0;
        m_aData[3] = 0;
        m_aData[4] = 0;
        m_aData[5] = 0;
        m_aData[6] = 0;
        m_aData[7] = 0;
        m_aData[8] = 0;
        m_aData[9] = 0;
        m_aData[10] = 0;
        m_aData[11] = 0;
        m_aData[12] = 0;
        m_aData[13] = 0;
        m_iLastOffset = 14;
        m_iLength = 14;
    }

    /**
     * Empties the list without keeping a header and without zeroing the buffer.
     */
    protected synchronized void clearList()
    {
        m_iLength = 0;
        m_iLastIndex = 0;
        m_iLastOffset = 0;
    }

    /**
     * Skips the current item without decoding it and returns null.
     */
    protected synchronized Object next() throws SQLException
    {
        if(m_iLastOffset == m_iLength)
            throw new NoMoreDataException(this);
        int val = m_iLastOffset;
	if(m_aData[val] == ITEM_PLACEHOLDER)
        {
            if(val + 2 < m_iLength)
                val += 3 + (m_aData[val + 1] & 0xff | (m_aData[val + 2] & 0xff) << 8);
        } else
        {
            val += m_aData[val] & 0xff;
        }
        m_iLastOffset = val;
        m_iLastIndex++;
        return null;
    }

    /**
     * Skips items until cur reaches max or the list ends, and returns the count reached. E.g. cur
     * 2 and max 5 with two items left returns 4 and leaves the cursor at the end.
     */
    protected synchronized int advance(int cur, int max)
    {
        int val = m_iLastOffset;
        for(; cur < max; cur++)
        {
            if(val == m_iLength)
            {
                m_iLastOffset = val;
                return cur;
            }
            if(m_aData[val] == ITEM_PLACEHOLDER)
            {
                if(val + 2 < m_iLength)
                    val += 3 + (m_aData[val + 1] & 0xff | (m_aData[val + 2] & 0xff) << 8);
            } else
            {
                val += m_aData[val] & 0xff;
            }
            m_iLastIndex++;
        }

        m_iLastOffset = val;
        return max;
    }

    /**
     * Skips skipCount items and returns true; returns false, with the cursor at the end, when the
     * list runs out first.
     */
    protected synchronized boolean skip(int skipCount)
    {
        int val = m_iLastOffset;
        for(int i = 0; i < skipCount; i++)
        {
            if(val == m_iLength)
            {
                m_iLastOffset = val;
                return false;
            }
            if(m_aData[val] == ITEM_PLACEHOLDER)
            {
                if(val + 2 < m_iLength)
                    val += 3 + (m_aData[val + 1] & 0xff | (m_aData[val + 2] & 0xff) << 8);
            } else
            {
                val += m_aData[val] & 0xff;
            }
            m_iLastIndex++;
        }
        m_iLastOffset = val;
        return true;
    }

    /**
     * Replaces the content with exactly len bytes from the stream, reading until all have arrived,
     * and resets the cursor. A negative len or an early end of stream throws IOException.
     */
    protected synchronized void readData(InputStream iStream, int len, LogFileStream lStream) throws IOException
    {
    	int p = 0;
    	int n = 0;
        if(len < 0)
            throw new IOException("Invalid message length: " + len);
        // m_iLength is cleared before growing so ensureBuffer copies no old bytes.
        m_iLength = 0;
        if(len > m_aData.length)
            ensureBuffer(len);
        m_iLength = len;
        while(len > 0) 
        {
            n = iStream.read(m_aData, p, len);
            if(n < 0)
                throw new IOException("Unexpected end of stream");
            p += n;
            len -= n;
        }
        m_iLastIndex = 0;
        m_iLastOffset = 0;
        if(lStream != null)
            lStream.dump(m_aData, 0, m_iLength, LogFileStream.LOG_RECEIVED);
    }

    /**
     * Keeps the bytes from currentRowOffset onward, moves them to the front and reads len more
     * after them, so a row cut off at the message end can be read whole. E.g. m_iLength 1000 and
     * currentRowOffset 900 move 100 bytes to offsets 0 to 99 and place the new data at 100.
     */
    protected synchronized void readFDData(InputStream iStream, int len, LogFileStream lStream) throws IOException
    {
        int off = m_iLength - currentRowOffset;
        int received = len;
        if(len < 0)
            throw new IOException("Invalid message length: " + len);
        if(len + off > m_aData.length)
            ensureBuffer(len + off);
        System.arraycopy(m_aData, currentRowOffset, m_aData, 0, off);
        m_iLength = off + len;
        int p = off;
        while(len > 0) 
        {
            int n = iStream.read(m_aData, p, len);
            if(n < 0)
                throw new IOException("Unexpected end of stream");
            p += n;
            len -= n;
        }
        // The cursor moves to the start of the new data and its index drops by the saved row
        // index, which equals the number of kept items when the cursor had reached the old end.
        m_iLastIndex -= currentRowIndex;
        m_iLastOffset = off;
        currentRowIndex = 0;
        currentRowOffset = 0;
        if(lStream != null)
            lStream.dump(m_aData, off, received, LogFileStream.LOG_RECEIVED_MORE);
    }

    /**
     * Marks the cursor as the start of a row, for resetRow and readFDData.
     */
    protected synchronized void saveCurrentRowPosition()
    {
        currentRowIndex = m_iLastIndex;
        currentRowOffset = m_iLastOffset;
    }

    protected synchronized void resetRow()
    {
        m_iLastIndex = currentRowIndex;
        m_iLastOffset = currentRowOffset;
    }

    /**
     * With curbatch -1 it reserves bytes 14–17 for the batch counter and moves the cursor past
     * them. Any other call fills statementNumber into bytes 8–11 and curbatch into 14–17 without
     * moving the cursor.
     */
    protected synchronized void writeBatchCount(int curbatch, int statementNumber)
    {
        if(curbatch == -1)
        {
            if(m_iLength + 4 > m_aData.length)
                ensureBuffer(m_iLength + 4);
            // The length is set to 18 outright, so this form also drops any items after the
            // header.
            m_iLastOffset = 14 + 4;
            m_iLength = 14 + 4;
        } else
        {
            m_aData[8] = (byte)statementNumber;
            m_aData[9] = (byte)(statementNumber >> 8);
            m_aData[10] = (byte)(statementNumber >> 16);
            m_aData[11] = (byte)(statementNumber >> 24);
            m_aData[14] = (byte)curbatch;
            m_aData[15] = (byte)(curbatch >> 8);
            m_aData[16] = (byte)(curbatch >> 16);
            m_aData[17] = (byte)(curbatch >> 24);
        }
    }

    /**
     * Replaces the list with a fresh header followed by the stream's contents. For text body types
     * the bytes are decoded with the platform default charset before re-encoding, and charCount
     * becomes the decoded char count; e.g. 4 ASCII bytes give charCount 4 and 4 UTF-8 bytes. Other
     * body types are copied byte for byte.
     */
    protected synchronized void writeInputStream(InputStream is, int length, int bodyType, int srvType, int protocolVersion, int statementNumber, byte[] function) throws SQLException
    {
    	int offset = 0;
        int charCount = 0;
        try
        {
            charCount = length;
            byte abData[] = null;
            // body types 0 and 2 carry text that is sent as UTF-8
            if(bodyType == 0 || bodyType == 2)
            {
                byte bytes[] = new byte[length];
                // Reads until length bytes have arrived or the stream ends; the array keeps its
                // full size either way.
                while(length > 0)
                {
                    int read = is.read(bytes, offset, length);
                    if(read == -1)
                        break;
                    length -= read;
                    offset += read;
                }
                String src = new String(bytes);
                charCount = src.length();
                abData = src.getBytes("UTF-8");
            } else
            {
                abData = new byte[length];
                while(length > 0)
                {
                    int read = is.read(abData, offset, length);
                    if(read == -1)
                        break;
                    length -= read;
                    offset += read;
                }
            }
            // writeHeader resets m_iLength and the cursor to 14, so the body starts right after
            // the header.
            writeHeader(statementNumber, function);
            // Only with protocolVersion of 25 or more and srvType -1 does a 4-byte little-endian
            // character count precede the data.
            if(protocolVersion >= 25 && srvType == -1)
            {
                if(m_iLength + abData.length + 4 > m_aData.length)
                    ensureBuffer(m_iLength + abData.length + 4);
                m_aData[m_iLastOffset++] = (byte)charCount;
                m_aData[m_iLastOffset++] = (byte)(charCount >> 8);
                m_aData[m_iLastOffset++] = (byte)(charCount >> 16);
                m_aData[m_iLastOffset++] = (byte)(charCount >> 24);
                m_iLength += 4;
            } else
            {
                if(m_iLength + abData.length > m_aData.length)
                    ensureBuffer(m_iLength + abData.length);
            }
            System.arraycopy(abData, 0, m_aData, m_iLastOffset, abData.length);
            m_iLastOffset += abData.length;
            m_iLength += abData.length;
        }
        catch(IOException ex)
        {
            throw new SQLException("Error writing stream: " + ex.getMessage());
        }
    }

    /**
     * Sends one chunk of up to batch bytes: header, curbatch in bytes 14 to 17, then the data from
     * offset 18. srvType and protocolVersion are not read.
     */
    protected synchronized void writeInputStream(int curbatch, InputStream is, int batch, int srvType, int protocolVersion, int statementNumber, byte[] function) throws SQLException
    {
        int offset = 0;
        try
        {
            byte abData[] = new byte[batch];
            int length = batch;
            while(length > 0)
            {
                int read = is.read(abData, offset, length);
                if(read == -1)
                    break;
                length -= read;
                offset += read;
            }
            writeHeader(statementNumber, function);
            {
                if(m_iLength + abData.length + 4 > m_aData.length)
                    ensureBuffer(m_iLength + abData.length + 4);
                m_aData[14] = (byte)curbatch;
                m_aData[15] = (byte)(curbatch >> 8);
                m_aData[16] = (byte)(curbatch >> 16);
                m_aData[17] = (byte)(curbatch >> 24);
            }
            System.arraycopy(abData, 0, m_aData, 14 + 4, abData.length);
            // Length and cursor are set outright to 18 plus the chunk size.
            m_iLastOffset = 4 + 14 + abData.length;
            m_iLength = 4 + 14 + abData.length;
        }
        catch(IOException ex)
        {
            throw new SQLException("Error writing stream: " + ex.getMessage());
        }
    }

    /**
     * Same layout for a chunk of chars encoded as UTF-8; the encoded size, not batch, sets the
     * list length.
     */
    protected synchronized void writeReader(int curbatch, Reader reader, int batch, int statementNumber, byte[] function) throws SQLException
    {
    	int offset;
        try
        {
		    offset = 0;
            char chars[] = new char[batch];
            int length = batch;
            while(length > 0)
            {
                int read = reader.read(chars, offset, length);
                if(read == -1)
                    break;
                length -= read;
                offset += read;
            }
            String src = new String(chars);
            writeHeader(statementNumber, function);
            byte abData[] = src.getBytes("UTF-8");
            {
                if(m_iLength + abData.length + 4 > m_aData.length)
                    ensureBuffer(m_iLength + abData.length + 4);
                m_aData[14] = (byte)curbatch;
                m_aData[15] = (byte)(curbatch >> 8);
                m_aData[16] = (byte)(curbatch >> 16);
                m_aData[17] = (byte)(curbatch >> 24);
            }
            System.arraycopy(abData, 0, m_aData, 14 + 4, abData.length);
            m_iLastOffset += 4 + abData.length;
            m_iLength += 4 + abData.length;
        }
        catch(IOException ex)
        {
            throw new SQLException("Error writing stream: " + ex.getMessage());
        }
    }

    /**
     * Reads up to length chars, encodes them as UTF-8 and places them after a fresh header. From
     * protocolVersion 25 on, a 4-byte little-endian count precedes the data; it is chars.length,
     * the requested length, not the number of chars actually read.
     */
    protected synchronized void writeReader(Reader reader, int length, int protocolVersion, int statementNumber, byte[] function) throws SQLException
    {
    	int offset = 0;
        try
        {
            char chars[] = new char[length];
            while(length > 0)
            {
                int read = reader.read(chars, offset, length);
                if(read == -1)
                    break;
                length -= read;
                offset += read;
            }
            String src = new String(chars);
            writeHeader(statementNumber, function);
            byte abData[] = src.getBytes("UTF-8");
            if(protocolVersion >= 25)
            {
                int charLen = chars.length;
                if(m_iLength + abData.length + 4 > m_aData.length)
                    ensureBuffer(m_iLength + abData.length + 4);
                m_aData[m_iLastOffset++] = (byte)charLen;
                m_aData[m_iLastOffset++] = (byte)(charLen >> 8);
                m_aData[m_iLastOffset++] = (byte)(charLen >> 16);
                m_aData[m_iLastOffset++] = (byte)(charLen >> 24);
                m_iLength += 4;
            } else
            {
                if(m_iLength + abData.length > m_aData.length)
                    ensureBuffer(m_iLength + abData.length);
            }
            System.arraycopy(abData, 0, m_aData, m_iLastOffset, abData.length);
            m_iLastOffset += abData.length;
            m_iLength += abData.length;
        }
        catch(IOException ex)
        {
            throw new SQLException("Error writing stream: " + ex.getMessage());
        }
    }

    /**
     * Copies the bytes to offset 14 but adds their length to the current length and cursor, so it
     * expects a list holding only the 14-byte header.
     */
    protected synchronized void setRawBytes(byte[] mydata) throws IOException
    {
        if(mydata.length + 14 > m_aData.length)
            ensureBuffer(mydata.length + 14);
        System.arraycopy(mydata, 0, m_aData, 14, mydata.length);
        m_iLastOffset += mydata.length;
        m_iLength += mydata.length;
    }

    protected int getLength()
    {
        return m_iLength;
    }

    /**
     * Returns an exact-length copy of the used bytes, header included.
     */
    protected byte[] getData()
    {
        byte[] abData = new byte[m_iLength];
        System.arraycopy(m_aData, 0, abData, 0, m_iLength);
        return abData;
    }

    /**
     * Appends the bytes at the end and moves the cursor to the new end, wherever it was.
     */
    protected void addRawBytes(byte[] rawBytes)
    {
        int len = m_iLength + rawBytes.length;
        if(len > m_aData.length)
            ensureBuffer(len);
        System.arraycopy(rawBytes, 0, m_aData, m_iLength, rawBytes.length);
        m_iLastOffset = len;
        m_iLength = len;
    }

    /**
     * Appends another list's used bytes as raw data, not as a nested item; set(SysList) nests them
     * instead.
     */
    protected void addRawBytes(SysList list)
    {
        byte[] rawBytes = list.m_aData;
        int off = list.m_iLength;
        int len = m_iLength + off;
        if(len > m_aData.length)
            ensureBuffer(len);
        System.arraycopy(rawBytes, 0, m_aData, m_iLength, off);
        m_iLastOffset = len;
        m_iLength = len;
    }

    protected void setMaxFieldSize(int maxFieldSize) { this.maxFieldSize = maxFieldSize; }
    protected int getMaxFieldSize() { return maxFieldSize; }

    /**
     * Appends at the end but moves the cursor forward by len from where it was, so it lands at the
     * end only if it started there.
     */
    protected SysList append(SysList list) throws SQLException
    {
    	int len = list.m_iLength;
        if(m_iLength + len > m_aData.length)
            ensureBuffer(m_iLength + len);
        System.arraycopy(list.m_aData, 0, m_aData, m_iLength, len);
        m_iLastOffset += len;
        m_iLength += len;
        return this;
    }

    protected SysList appendBytes(byte[] bytes) throws SQLException
    {
        int len = bytes.length;
        if(m_iLength + len > m_aData.length)
            ensureBuffer(m_iLength + len);
        System.arraycopy(bytes, 0, m_aData, m_iLength, len);
        m_iLastOffset += len;
        m_iLength += len;
        return this;
    }

    /**
     * Returns the current item's raw bytes, length byte included, as a list of one item, and moves
     * the cursor past it. A null item is copied in whichever of its two forms it has.
     */
    protected synchronized SysList getWrappedItem() throws SQLException
    {
        int itemstart = m_iLastOffset;
        eltLength();
        int itemLen = m_iLastOffset - itemstart;
        byte[] item = new byte[itemLen];
        System.arraycopy(m_aData, itemstart, item, 0, itemLen);
        return new SysList(false, item);
    }

    /**
     * Returns the item as a Java object: ASCII payloads become strings decoded with serverLocale,
     * a single zero byte becomes the empty string, and other types come back as grabParameter
     * returns them.
     */
    protected Object getParameter() throws SQLException
    {
        Object o = grabParameter();
        if(o instanceof byte[])
        {
            byte[] data = (byte[]) o;
            if(data.length == 1 && data[0] == 0)
                return "";
            try
            {
                return new String(data, serverLocale);
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new SQLException("Cannot convert using server locale: unsupported Encoding:" + serverLocale, "S2208");
            }
        } else
        {
            return o;
        }
    }

    /**
     * Picks the narrowest Java type for the item. POSINT or NEGINT with up to 3 bytes, or 4 whose
     * top byte keeps the sign (1 to 127, or negative), gives Integer; up to 8 bytes on the same
     * rule gives Long; more gives BigInteger. NUM items up to 9 bytes, exponent included, give
     * Double, larger ones BigDecimal. E.g. POSINT 2C 01 gives Integer 300.
     */
    private Object grabParameter() throws SQLException
    {
        if(eltLength()) 
            return null;
        switch(m_aData[m_pos++])
        {
            case ITEM_ASCII:
                byte[] data = new byte[m_len];
                System.arraycopy(m_aData, m_pos, data, 0, m_len);
                return data;

            case ITEM_UNICODE:
                return grabUnicode();

            case ITEM_POSINT:
                if(m_len >= 4 && (m_len != 4 || m_aData[m_pos + 3] <= 0))
                {
                      if(m_len >= 8 && (m_len != 8 || m_aData[m_pos + 7] <= 0))
                          return grabBigInteger(m_pos, m_len, false);
                      else
                          return new Long(grabPosLong(m_pos, m_len));
                } else 
                {
                      return new Integer((int)grabPosLong(m_pos, m_len));
                }

            case ITEM_NEGINT:
                if(m_len >= 4 && (m_len != 4 || m_aData[m_pos + 3] >= 0))
                {
                    if(m_len >= 8 && (m_len != 8 || m_aData[m_pos + 7] >= 0))
                        return grabBigInteger(m_pos, m_len, true);
                    else
                        return new Long(grabNegLong(m_pos, m_len));
                } else
                {
                    return new Integer((int)grabNegLong(m_pos, m_len));
                }

            case ITEM_POSNUM:
                if(m_len >= 9 && (m_len != 9 || m_aData[m_pos + 8] <= 0))
                    return grabBigDecimal(m_pos + 1, m_len - 1, m_aData[m_pos], false);
                else
                    return new Double(ListUtil.dbl2dbl(m_aData[m_pos], grabPosLong(m_pos + 1, m_len - 1)));

            case ITEM_NEGNUM:
                if(m_len >= 9 && (m_len != 9 || m_aData[m_pos + 8] >= 0))
                    return grabBigDecimal(m_pos + 1, m_len - 1, m_aData[m_pos], true);
                else
                    return new Double(ListUtil.dbl2dbl(m_aData[m_pos], grabNegLong(m_pos + 1, m_len - 1)));

            case ITEM_XUNICODE:
            case ITEM_PLACEHOLDER:
            default:
                throw new SQLException("Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xff), "S1003");
        }
    }

    /**
     * Compares only the used bytes; the cursor, charset and unicode flag are ignored.
     */
    public boolean equals(Object obj) {
        if( ! (obj instanceof SysList) ) return false;
        SysList sysList = (SysList) obj;
        if(m_iLength != sysList.m_iLength) return false;
        for(int i=0;i<m_iLength;i++) {
            if(m_aData[i] != sysList.m_aData[i]) return false;
        }
        return true;
    }

    /**
     * Renders the items as $lb(a,b,...) and, as a side effect, resets the cursor and leaves it at
     * the end. An empty list makes setReadPosition(0) throw, so the text ends with the exception
     * message instead of ')'.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("$lb(");
        try
        {
            setReadPosition(0);
            if(!isEnd())
                toStringBuffer(buffer);
            while(!isEnd()) 
            {
                buffer.append(',');
                toStringBuffer(buffer);
            }
            buffer.append(")");
        }
        catch(SQLException ex)
        {
            buffer.append("! Exception: " + ex.getMessage());
        }
        return buffer.toString();
    }

    /**
     * An ASCII payload is first tried as a nested list; when that does not parse, it is printed as
     * text in serverLocale, or in the platform charset if that name is unsupported.
     */
    private void toStringBuffer(StringBuffer buffer) throws SQLException
    {
        Object o = grabParameter();
        if(o instanceof byte[])
        {
            SysList sysList = new SysList((byte[]) o);
            StringBuffer buf = new StringBuffer("$lb(");
            try
            {
                sysList.toStringBuffer(buf);
                buf.append(')');
                buffer.append(buf);
            }
            catch(SQLException ex)
            {
                try
                {
                    buffer.append(new String((byte[]) o, serverLocale));
                }
                catch(UnsupportedEncodingException ex2)
                {
                    buffer.append(new String((byte[]) o));
                }
            }
        } else
        {
            buffer.append(o);
        }
    }

    /**
     * Walks the remaining items, counting them into the cursor index, and checks that the last one
     * ends exactly at m_iLength.
     */
    protected void moveToEnd() throws SQLException
    {
        int off = m_iLastOffset;
        for(; off < m_iLength; m_iLastIndex++)
        {
            if(m_aData[off] == ITEM_PLACEHOLDER)
            {
                if(off + 3 > m_iLength)
                    throw new SQLException("Incorrect list format: " + (off+3) + " > " + m_iLength, "S1000");
                off += (m_aData[off + 1] & 0xff | (m_aData[off + 2] & 0xff) << 8) + 3;
            } else
            {
                off += m_aData[off] & 0xff;
            }
        }

        if(off != m_iLength)
            throw new SQLException("Incorrect list format: " + off + " > " + m_iLength, "S1000");
        else
            m_iLastOffset = m_iLength;
    }


    /**
     * Returns this same list, not a copy.
     */
    protected SysList cloneMe() throws SQLException
    {
        return this;
    }

    /**
     * Moves the cursor to offset 0, which in a message list is the first header byte.
     */
    protected synchronized void reset()
    {
        m_iLastIndex = 0;
        m_iLastOffset = 0;
    }

    /**
     * Thrown when a read or positioning step runs past the last item; it carries SQLState S1002
     * and the list it came from.
     */
    static protected class NoMoreDataException extends SQLException
    {

        NoMoreDataException(SysList list)
        {
            super("Invalid column number", "S1002");
            this.list = list;
        }

        private final SysList list;
    }

}

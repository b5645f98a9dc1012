/*
 * Maps numeric SQL error codes to message text. A static table of code and message string pairs is
 * copied once, at class initialization, into a sorted map keyed by Integer, and getErrorMessage
 * looks codes up in that map. The class is abstract and has only static members, so callers use it
 * without making instances. A code missing from the table gets a generated placeholder text in
 * place of null, so a caller can print the result without checking it first.
 */
package com.selberix.jdbc;

import java.util.TreeMap;

/**
 * JDBCError maps SQL error codes to their message text.
 */
public abstract class JDBCError {
  /**
   * Each pair holds a code and a message, both as strings. Each code must parse as a decimal int,
   * because the static block turns it into an Integer key, and a non-numeric code would make class
   * initialization fail. Order here does not affect lookup: the TreeMap sorts by key, so the 0 and
   * 100 entries at the end still land between their numeric neighbours. If a code appeared twice,
   * the later pair would replace the earlier message in the map. The array is package-visible and
   * not final, but it is read only once, so editing it afterwards does not change the map.
   */
  static String[][] aSqlError = {
    // Socket Errors
    { "11002", "WinSock: Nonauthoritative host not found" },
    { "11001", "WinSock: Host not found" },
    { "10093", "WinSock: Successful WSASTARTUP not yet performed" },
    { "10092", "WinSock: WINSOCK DLL version out of range" },
    { "10091", "WinSock: Network subsystem is unavailable" },
    { "10070", "WinSock: Stale NFS file handle" },
    { "10065", "WinSock: No route to host" },
    { "10064", "WinSock: Host is down" },
    { "10061", "WinSock: Connection refused" },
    { "10060", "WinSock: Connection timed out" },
    { "10058", "WinSock: Cannot send after socket shutdown" },
    { "10057", "WinSock: Socket is not connected" },
    { "10056", "WinSock: Socket is already connected" },
    { "10055", "WinSock: No buffer space available" },
    { "10054", "WinSock: Connection reset by peer (due to timeout or reboot)" },
    { "10052", "WinSock: Net dropped connection or reset" },
    { "10051", "WinSock: Network is unreachable" },
    { "10050", "WinSock: Network is down" },

    { "500", "Fetch row count limit reached" },
    { "471", "Duplicate cursor name" },
    { "470", "Option value changed" },
    { "469", "Driver not capable" },
    { "468", "Fetch type out of range" },
    { "467", "Column type out of range" },
    { "466", "Invalid parameter number" },
    { "465", "Invalid string or buffer length" },
    { "464", "Function sequence error" },
    { "463", "Invalid column number" },
    { "462", "Memory allocation failure" },
    { "461", "Communication link failure" },
    { "460", "General error" },

    { "453", "Error in User Initialization Code" },
    { "452", "Message sequencing error" },
    { "451", "Unable to receive server message" },
    { "450", "Unable to send client message" },

    // Stored Procedure errors
    { "430", "Cannot initialize procedure context" },
    { "429", "Invalid number of input/output parameters for Stored Procedure" },
    { "428", "Stored Procedure Not Found" },
    { "427", "Invalid Stored Procedure Name" },
    { "426", "Error preparing Stored Procedure" },
    { "425", "Error processing Stored Procedure request" },

    { "422", "SELECT request processed via 'osql3' cannot contain an INTO clause" },
    { "421", "Warning: UPDATE or DELETE statement does not contain a WHERE clause" },

    // Client/Server Negotiation Errors
    { "413", "Incompatible Client/Server Protocol" },

    // Stream Errors
    { "412", "General Stream Error" },

    // File System Errors
    { "410", "Invalid Directory" },

    // Server Errors
    { "409", "Invalid server function" },
    { "408", "Unable to start server" },

    // Connect errors
    { "407", "Unable to Write to Server Master" },
    { "406", "Unable to Write to Server" },
    { "405", "Unable to read from communication device" },

    { "403", "Fatal error occurred within the SQL filer" },
    { "402", "Invalid Username/Password" },
    { "401", "Fatal Connection error" },
    { "400", "Fatal error occurred" },

    { "371", ":HVar = CALL ... Specified for a Procedure which does not return a value" },
    { "370", "Embedded SQL CALL Statement can only be used for Method Procedures" },
    { "366", "Schema name mismatch between trigger name and table name" },
    { "365", "Trigger name not unique" },
    { "364", "Trigger with same EVENT, TIME, and ORDER already defined" },
    { "363", "Trigger not found" },
    { "362", "Method or Query not found" },
    { "361", "Method or Query name not unique" },
    { "360", "Class not found" },
    { "347", "Transaction failed to COMMIT" },
    { "346", "Transaction failed to COMMIT.  Implicit ROLLBACK also failed." },
    { "345", "Invalid condition number." },
    { "344", "Invalid Transaction Sate - Active SQL-Transaction." },
    { "343", "Not in a transaction." },
    { "342", "Transaction failed to ROLLBACK." },
    { "341", "Transaction failed to COMMIT.  Implicit ROLLBACK performed." },
    { "340", "Transaction failed to start." },
    { "333", "No such index defined" },
    { "324", "Index with this name already defined for this table" },
    { "319", "Referenced table has no primary key defined" },
    { "315", "Constraint or Key not found" },
    { "314", "Foreign key references non-unique key/column collection" },
    { "311", "Foreign key with same name already defined for this table" },
    { "310", "Foreign key references non-existent table" },
    { "307", "Primary key already defined for this table" },
    { "306", "Column with this name already exists" },
    { "305", "Attempt to make field required when the table has one or more rows where the column value is NULL" },
    { "304", "Attempt to add a NOT NULL field with no default value to a table which contains data" },
    { "300", "DDL not allowed on this table definition" },
    { "201", "Table or View name not unique" },
    { "135", "After Delete trigger failed" },
    { "134", "Before Delete trigger failed" },
    { "133", "After Update trigger failed" },
    { "132", "Before Update trigger failed" },
    { "131", "After Insert trigger failed" },
    { "130", "Before Insert trigger failed" },
    { "127", "FOREIGN KEY Constraint failed referential check upon creation of the constraint" },
    { "126", "REVOKE with RESTRICT failed." },
    { "125", "UNIQUE or PRIMARY KEY Constraint failed uniqueness check upon creation of the constraint" },
    { "124", "FOREIGN KEY Constraint failed referential check upon DELETE of row in referenced table" },
    { "123", "FOREIGN KEY Constraint failed referential check upon UPDATE of row in referenced table" },
    { "122", "FOREIGN KEY Constraint failed referential check upon UPDATE of row in referencing table" },
    { "121", "FOREIGN KEY Constraint failed referential check upon INSERT of row in referencing table" },
    { "120", "UNIQUE or PRIMARY KEY Constraint failed uniqueness check upon UPDATE" },
    { "119", "UNIQUE or PRIMARY KEY Constraint failed uniqueness check upon INSERT" },
    { "118", "Unknown or non-unique User or Role" },
    { "117", "Aggregates not supported in Views" },
    { "116", "Cardinality mismatch on INSERT/UPDATE between values list and number of table columns." },
    { "115", "Cannot INSERT/UPDATE/DELETE on a read only table" },
    { "114", "One or more matching rows is locked by another user" },
    { "113", "%THRESHOLD Violation" },
    { "112", "Access violation" },
    { "111", "Cannot INSERT into a 'Default Only' RowID or RowID based on field" },
    { "110", "Locking conflict in filing" },
    { "109", "Cannot find the row designated for UPDATE" },
    { "108", "Required field missing; INSERT or UPDATE not allowed" },
    { "107", "Cannot UPDATE RowID or RowID based on Fields" },
    { "106", "Row to DELETE not found" },
    { "105", "Field validation failed in UPDATE" },
    { "104", "Field validation failed in INSERT" },
    { "103", "Positioned UPDATE or DELETE attempted, but the cursor is not positioned on any row" },
    { "102", "Operation (FETCH/CLOSE/UPDATE/DELETE/...) attempted on an unopened cursor" },
    { "101", "Attempt to open a cursor that is already open" },
    { "99",	 "Privilege Violation" },
    { "98",	 "License Violation" },
    { "97",	 "Duplicate <select-list> names found." },
    { "96",	 "Specified <level of isolation> is not supported." },
    { "95",	 "Operation Disallowed by Operation Table" },
    { "94",	 "Unsupported usage of OUTER JOIN." },
    { "93",	 "<number of conditions> for the DIAGNOSTICS SIZE must be exact numeric." },
    { "92",	 "<level of isolation> cannot be READ UNCOMMITTED if READ WRITE specified." },
    { "91",	 "<transaction mode> cannot be specified more than once." },
    { "90",	 "Invalid view name" },
    { "89",	 "Invalid index name" },
    { "88",	 "Invalid field name" },
    { "87",	 "Invalid table name" },
    { "86",	 "Invalid field definition, no datatype defined" },
    { "85",	 "Multiple table %ROUTINE definitions found" },
    { "84",  "Multiple table %NUMROWS definitions found" },
    { "83",  "Multiple table %FILE definitions found" },
    { "82",  "Multiple table %DESCRIPTION definitions found" },
    { "81",  "Column Constraint expected" },
    { "80",  "Integer expected" },
    { "79",  "Referencing key and referenced key must be the same size" },
    { "78",  "Invalid transaction state." },
    { "77",  "Qualified column reference not allowed in this JOIN context." },
    { "76",  "Cardinality mismatch between the SELECT-list and INTO-list." },
    { "75",  "<trim spec> and/or <trim char> required before FROM in TRIM function." },
    { "74",  "Duplicate <select-list> alias names found." },
    { "73",  "Aggregates not supported in ORDER BY clause." },
    { "72",  "Multi-Line Field not valid in ORDER BY clause." },
    { "71",  "Multi-Line Field must be the Left operand of the Comparison." },
    { "70",  "Multi-Line Field only valid for LIKE, Contains ([), or NULL Comparison." },
    { "69",  "SET <field> = <value expression> not allowed with WHERE CURRENT OF <cursor>" },
    { "68",  "DISTINCT not valid in subquery of FROM clause" },
    { "67",  "Aggregate not valid in subquery of FROM clause" },
    { "66",  "Redundant Fields Found in SELECT list" },
    { "65",  "Positive integer constant or variable expected" },
    { "64",  "Incompatible SELECT list is used in INSERT" },
    { "63",  "Data Exception - invalid escape character" },
    { "62",  "Additional new values expected for INSERT/UPDATE" },
    { "61",  "Cursor not updatable" },
    { "60",  "An action (%ALTER, SELECT, UPDATE, etc.) expected" },
    { "59",  "Cannot have more than one field" },
    { "58",  "Duplicate field found in trigger UPDATE OF <fieldlist> clause" },
    { "57",  "Trigger specifies WHEN clause when trigger language not SQL" },
    { "56",  "GRANT/REVOKE Action not applicable to an object of this type" },
    { "55",  "Invalid GRANT <role> TO or REVOKE <role> FROM" },
    { "54",  "Array designator (last subscript omitted) expected after VALUES" },
    { "53",  "Constant or variable expected as new value" },
    { "52",  "Cursor (Already/Was Not) DECLAREd" },
    { "51",  "SQL statement expected" },
    { "50",  "Trigger specifies UPDATE OF <fieldlist> clause when trigger language not SQL" },
    { "49",  "Trigger REFERENCING clause cannot be specified when trigger language not SQL" },
    { "48",  "Invalid trigger REFERENCING clause for the trigger's event" },
    { "47",  "Invalid method or query characteristic" },
    { "46",  "Required method missing in Cache' ObjectScript query body" },
    { "45",  "Duplicate method in Cache' ObjectScript query body" },
    { "44",  "Duplicate method or query characteristic" },
    { "43",  "Table is ambiguous within #IMPORT schema name list" },
    { "42",  "Closing quotes (\"\") missing following pattern match" },
    { "41",  "An extrinsic function call must have the form '$$tag^routine(...)'" },
    { "40",  "ODBC escape extension not supported\"" },
    { "39",  "No RowID field for table" },
    { "38",  "No master map for table" },
    { "34",  "%INORDER: FROM order inconsistent with outer join order" },
    { "33",  "No field(s) found for table" },
    { "32",  "Outer-join symbol ( =* or *= ) must be between two fields" },
    { "31",  "Field not (Found/Unique) in Table(s)" },
    { "30",  "Table or View not found" },
    { "29",  "Field ambiguous/not found" },
    { "28",  "Host variable name must begin with either % or a letter" },
    { "27",  "Ambiguous labels for field" },
    { "26",  "Missing FROM clause" },
    { "25",  "Input encountered after end of query" },
    { "23",  "Label is not listed in FROM" },
    { "22",  "ORDER must specify column names, not numbers, when after 'SELECT *'" },
    { "20",  "Name conflict in the FROM list over label" },
    { "19",  "An aggregate function cannot be used in a WHERE clause" },
    { "18",  "IS (or IS NOT) NULL predicate can be applied only to a field" },
    { "17",  "A for-condition expected after the ( in the for-expression" },
    { "16",  "A qualifier SOME or ALL expected after the FOR in the for-expression" },
    { "15",  "A condition expected after NOT" },
    { "14",  "A comparison operator is required here" },
    { "13",  "An expression other than a subquery expected here" },
    { "12",  "A term expected, beginning with one of the following: identifier, constant, aggregate, $$, :, (, +, -, %ALPHAUP, %EXACT, %SQLSTRING, %SQLUPPER, %STRING, or %UPPER" },
    { "11",  "A scalar expression expected, not a condition" },
    { "10",  "The SELECT list of the subquery must have exactly one item" },
    { "9",   "Incompatible SELECT lists used in UNION" },
    { "8",   "Invalid DATEPART code for DATEPART(), DATENAME(), DATEADD(), or DATEDIFF()" },
    { "7",   "ORDER column is not in the SELECT list" },
    { "6",   "ORDER must specify column number, not names, when after UNION" },
    { "5",   "Column number specified in ORDER does not match SELECT list" },
    { "4",   "A term expected, beginning with one of the following: identifier, constant, aggregate, %ALPHAUP, %EXACT, %SQLSTRING, %SQLUPPER, %STRING, %UPPER, $$, :, +, -, (, NOT, EXISTS, or FOR" },
    { "3",   "Closing quote (\") missing" },
    { "2",   "Exponent digits missing after 'E'" },
    { "1",   "Invalid SQL statement" },

    { "0",   "Successful Completion" },
    { "100", "No (more) data" } };

  // SQL Error Table for conversion
  public static TreeMap tmSqlErrorTable = new TreeMap();

  static {
    // Runs once, when the JVM initializes the class, so the map is full before any call to
    // getErrorMessage goes through this class. Every pair in the array is copied, from index 0 to
    // the last. An empty array would leave the map empty, and every lookup would then return the
    // placeholder text.
    for (int i = 0; i < aSqlError.length; i++) {
      // The code string becomes an Integer key and the message its value. For example, "461"
      // becomes the key 461, mapped to "Communication link failure". A malformed code string would
      // throw NumberFormatException here, during class initialization. Because keys compare as
      // numbers and not as text, 100 sorts after 99 and not after 10, and 11002 sorts after 500.
      // The message string is stored as given, with no trimming or other change.
      tmSqlErrorTable.put(new Integer(aSqlError[i][0]), aSqlError[i][1]);
    }
  }

  /**
   * Get the error message for the error id specified
   * @param errorId the SQL error code
   * @return Error text, specific to the error id.
   */
  public static String getErrorMessage(int errorId) {
    // Looks the code up twice, once to test for it and once to fetch it, each a logarithmic
    // TreeMap search on a new Integer. For 402 it returns "Invalid Username/Password", and for 0
    // it returns "Successful Completion". For 999, which is absent from the table, it returns
    // "#999 is not documented", and a negative code such as -5 gives "#-5 is not documented". The
    // cast relies on the map's values being Strings, as the static block puts them.
    return (tmSqlErrorTable.containsKey(new Integer(errorId))) ? (String) tmSqlErrorTable.get(new Integer(errorId)) : "#" + errorId + " is not documented";
  }
}

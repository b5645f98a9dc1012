/*
 * Rewrites one SQL statement for a prepared-statement driver. A hand-written scanner walks the
 * source with a shared cursor, and the leading token picks the statement type. Literals and
 * question marks are replaced by numbered :%qpar(n) markers, and their values are collected as
 * SQLToken objects. fetchToken drives the scan, leaves each token in the ttype and tval fields,
 * and echoes skipped blanks straight into output. preparse must run once after construction; the
 * getters then read what it filled. Calls in {call} or {?=call} form keep only the procedure name
 * as output, while SET OPTION, ALTER, DROP, CREATE, GRANT, REVOKE and statements led by any token
 * not handled keep the source text unchanged.
 */
package com.selberix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Holds the scanning state for one statement; nothing resets curpos or output, so each instance
 * serves a single preparse.
 */
final class Preparser
{

	private String source;
	/**
	 * Rewritten SQL, built up as tokens are fetched; some paths replace it wholesale with the
	 * source text or with the procedure name.
	 */
	private StringBuffer output;
	/**
	 * When true, a double-quoted run is a delimited identifier kept with its quotes as a word;
	 * otherwise it is a string literal, like a single-quoted one.
	 */
	private boolean delimitedIds = false;
	/**
	 * When true, a SELECT gets " %ID, " inserted right after its keyword.
	 */
	private boolean addRowID = false;

	/**
	 * Blanks collected during a lookahead, written out only once the lookahead is accepted.
	 */
	private StringBuffer stemp;
	/**
	 * Cursor just past a minus sign, restored when no number follows it.
	 */
	private int    oldpos;

	/**
	 * True when the previous token leaves room for a signed number, as after '(', ',', '=' or an
	 * operator; then "-5" scans as one negative literal, while after a word, ')' or a literal the
	 * minus stays a separate token.
	 */
	private boolean isPartOfNumber = false;
	/**
	 * True only while the last token was '('; preparseCycle reads it before the next fetch to spot
	 * a literal alone in parens.
	 */
	private boolean isOParen = false;

	private int curpos;
	/**
	 * Inclusive bound: maxpos is the last index, so an empty source gives -1 and the first fetch
	 * reports TT_EOF.
	 */
	private int maxpos;
	/**
	 * Current character, shared with scanWord and skipToEndOfLine, which overwrite it.
	 */
	private char c;

	/**
	 * Last token: ttype holds a TT_ code, tval its text, and the numeric fields hold the parsed
	 * value that matches that code.
	 */
	private int ttype;
	private String tval;
	private double tdblval;
	private int tintval;
	private BigDecimal tbigval;

	protected static final int TT_EOF 	           = -1;
	protected static final int TT_QUOTED           = -2;
	protected static final int TT_WORD 	           = -3;
	protected static final int TT_QUESTION         = -4;
	protected static final int TT_INTEGERNUMBER    = -5;
	protected static final int TT_REALNUMBER	   = -6;
	protected static final int TT_TIME		       = -7;
	protected static final int TT_DATE		       = -8;
	protected static final int TT_TIMESTAMP        = -9;
	protected static final int TT_COMMENT	       = -10;
	protected static final int TT_BIGDECIMAL	   = -11;

	/**
	 * Statement kinds reported by getStatementType; UNKNOWN remains when the leading token is not
	 * recognized or SET is not followed by OPTION.
	 */
	static final int UNKNOWN	                   = 0;
	static final int SELECT                        = 1;
	static final int UPDATE		                   = 2;
	static final int DELETE 			           = 3;
	static final int INSERT 			           = 4;
	static final int CALL					       = 5;
	static final int CALLWITHRESULT		           = 6;
	static final int SET_OPTION_SINGLE             = 7;
	static final int SET_OPTION_MULTIPLE           = 8;
	static final int DDL_ALTER_DROP                = 9;
	static final int DDL_OTHER                     = 10;

	/**
	 * Parameter tokens in marker order: the marker :%qpar(n) refers to element n-1.
	 */
	private Vector parameters;
	private int     statementType = UNKNOWN;
	private String optionName = "";
	private String optionValue = "";
	private Vector optionValues = null;

	String getOptionName()
	{
		// The name is stored even when '=' or the value is missing, but it is only returned once
		// the value part set one of the SET_OPTION types.
		if(statementType==SET_OPTION_SINGLE || statementType==SET_OPTION_MULTIPLE)
			return optionName;
		else
			return null;
	}

	String getOptionValue()
	{
		if(statementType==SET_OPTION_SINGLE)
			return optionValue;
		else
			return null;
	}

	Vector getOptionValues()
	{
		if(statementType==SET_OPTION_MULTIPLE)
			return optionValues;
		else
			return null;
	}


	SQLToken getParameter(int pos)
	{
		// pos is zero-based, so :%qpar(1) is getParameter(0); an index out of range makes Vector
		// throw ArrayIndexOutOfBoundsException.
		return (SQLToken)parameters.elementAt(pos);
	}
	
	int getParametersCount()
	{
		return parameters.size();
	}
	
	String getPreparsedSQL()
	{
		// Depending on statementType this is the rewritten SQL with markers, the bare procedure
		// name of a call, or the untouched source.
		return output.toString();
	}
	
	int getStatementType()
	{
		return statementType;
	}

	/**
	 * s must not be null, since its length sets maxpos; nothing is scanned until preparse is
	 * called.
	 */
	Preparser(String s, boolean delimitedIds, boolean addRowID)
	{
		this.source = s;
		this.delimitedIds = delimitedIds;
		curpos = 0;
		maxpos = source.length()-1;
		output = new StringBuffer(512);
		parameters = new Vector(32);
		this.addRowID = addRowID;
	}
	
	//checks if the next non-blank character is a closing paren;
	//if so it is consumed and the skipped blanks are kept in stemp
	private boolean peekCParen()
	{
		// On failure the cursor is restored so the blanks are read, and echoed, again by the next
		// skipWhitespaces; on success nothing was written, so the caller must append stemp itself.
		int savedpos = curpos;
				
		stemp = new StringBuffer();
		// skip whitespaces
		while((curpos<=maxpos)&&(Character.isWhitespace(source.charAt(curpos)))) {
			stemp.append(' ');
			curpos++;
		}
		if(curpos<=maxpos && source.charAt(curpos)==')'){
			curpos++;
			return true;
		}
		curpos=savedpos;
		return false;
	}


	/**
	 * The order of tests matters: letters, '%' and '^' start words, then single punctuation,
	 * quotes, digits and '.', two-character operators, '$' words, comments and signed numbers are
	 * tried, and any other character becomes a one-character word. Example: after '=' has set
	 * isPartOfNumber, "-12" yields TT_INTEGERNUMBER with tintval -12.
	 */
	private void fetchToken()
	{
		// Cleared on every fetch, so isOParen is true only right after a '(' token.
		isOParen = false;
		skipWhitespaces();
		// At end of input tval is empty, and a later '-' can't be taken as a sign.
		if(curpos>maxpos) {ttype=TT_EOF;tval="";isPartOfNumber=false;return;}
		c = source.charAt(curpos);

		// word token
		if(Character.isLetter(c) || (c=='%')||(c=='^')) {
			ttype=TT_WORD;
			scanWord();
			isPartOfNumber = false;
			return;
		}
		
		//other chars
		switch(c) 
		{
			// '{', ',', '*', '+' and '(' let a following '-' start a signed number; '}' and ')' do
			// not.
			case '{':
			case ',': 
			case '*':
			case '+': ttype = TT_WORD; tval = new StringBuffer().append(c).toString(); curpos++; isPartOfNumber=true;return;
			case '}': ttype = TT_WORD; tval = new StringBuffer().append(c).toString();curpos++;isPartOfNumber=false;return;
			case '(': ttype = TT_WORD; tval = new StringBuffer().append(c).toString();curpos++;isOParen=true; isPartOfNumber=true;return;
			case ')': ttype = TT_WORD; tval = new StringBuffer().append(c).toString();curpos++;isPartOfNumber=false;return;
			case '?':
				ttype = TT_QUESTION;
				tval = "?"; curpos++;	
				isPartOfNumber = false;
				return;
				
			// A double quote forms an identifier only with delimitedIds; a single quote is always
			// a string literal, returned without its quotes.
			case '"':
			case '\'':
				if(c=='"'&&delimitedIds) {
					ttype = TT_WORD;
					scanQuotedAsWord();
				}
				else {
					scanQuotedAsParam();
					ttype = TT_QUOTED;
				}
				isPartOfNumber = false;
				return;
		}
		// now if it is a digit it is integer or real
		if(Character.isDigit(c)||(c=='.')) {
			isPartOfNumber=false;
			scanNumber();
			// A lone '.' with no digits, as in "t.col", comes back as the word ".".
			if(ttype==TT_WORD){
				return;
			}
			
			// try to check if the token is an integer
			if(ttype==TT_INTEGERNUMBER) {
				try { tintval=Integer.parseInt(tval); ttype=TT_INTEGERNUMBER;return;}
				catch(NumberFormatException e) { }
			}
			try { tbigval = new BigDecimal(tval); ttype=TT_BIGDECIMAL; return; }
			catch(NumberFormatException e) { }
			
			try { tdblval=Double.parseDouble(tval); ttype=TT_REALNUMBER;return;}
			catch(NumberFormatException e) { ttype=TT_WORD; return; }
			
		}
		
		// look for two-character operators
		try { tval = source.substring(curpos,curpos+2);} catch(IndexOutOfBoundsException e){ tval = source.substring(curpos); }
		
		// At the last character substring(curpos, curpos+2) overflows, so the single remaining
		// character is compared instead.
		if(tval.equals("->") || tval.equals("<>") || tval.equals("<=") || tval.equals(">=") ||
		   tval.equals("||") || tval.equals("!=") || tval.equals("*=") || tval.equals("=*")) {
			curpos+=2;
			ttype = TT_WORD;
			isPartOfNumber=true;
			return;
		}
			
		//$$Word commands
		if(tval.equals("$$")) {
			curpos+=2;
			scanWord();
			tval = new StringBuffer("$$").append(tval).toString();
			ttype = TT_WORD;
			isPartOfNumber = false;
			return;
		}

		if(c=='$') {
			curpos++;
			scanWord();
			tval = new StringBuffer().append('$').append(tval).toString();
			ttype = TT_WORD;
			isPartOfNumber = false;
			return;
		}
		
		if(tval.equals("/*")) {
			skipComment();
			ttype=TT_COMMENT;
			return;
		}

		if(tval.equals("--")) {
			skipToEndOfLine();
			ttype=TT_COMMENT;
			return;
		}
		
		// we have recognized minus sign.
		if((c=='-') && (isPartOfNumber)){ 
			curpos++; //skip minus sign. 
			stemp = new StringBuffer();
			oldpos = curpos;
			// skip whitespaces
			while((curpos<=maxpos)&&(Character.isWhitespace(source.charAt(curpos)))) {
				stemp.append(' ');
				curpos++;
			}
			if(curpos>maxpos) { curpos=oldpos;tval = new StringBuffer().append(c).toString(); ttype = TT_WORD; 
				isPartOfNumber=false;return;
			}
			c = source.charAt(curpos);
			isPartOfNumber=false;
			if(Character.isDigit(c)||c=='.'){
				scanNumber();
				if(ttype==TT_WORD){
					curpos=oldpos; //return minus sign
					tval="-";
					return;
				}
				tval = new StringBuffer().append("-").append(tval).toString();
				output.append(stemp.toString());
				if(ttype==TT_INTEGERNUMBER) {
					try { tintval=Integer.parseInt(tval); ttype=TT_INTEGERNUMBER;return;}
					catch(NumberFormatException e) { }
				}
				try { tbigval = new BigDecimal(tval); ttype=TT_BIGDECIMAL; return; }
				catch(NumberFormatException e) { }
				try { tdblval=Double.parseDouble(tval); ttype=TT_REALNUMBER;return;}
				catch(NumberFormatException e) { ttype=TT_WORD; return; }				
			}else {
				curpos=oldpos; //return minus sign
				tval=new StringBuffer().append('-').toString();
				ttype = TT_WORD;
				isPartOfNumber=true;
				return;
			}//else
		}

		// Any other character, such as '=', ';' or a '-' used as an operator, becomes a
		// one-character word after which a sign may follow.
		curpos++;
		isPartOfNumber=true;
		tval=new StringBuffer().append(c).toString();
		ttype=TT_WORD;
		return;
	}
	
	private void skipWhitespaces()
	{
		// Each blank, tabs and line breaks included, is echoed as one space, so output keeps the
		// width of the spacing but not the line breaks.
		while((curpos<=maxpos)&&(Character.isWhitespace(source.charAt(curpos)))) {
			output.append(' ');
			curpos++;
		}		
	}
	
	//assumed, that curpos points at the opening /*
	public void skipComment()
	{
		if(curpos>maxpos) return;
	
		int thefirst = source.indexOf("*/", curpos);
		
		if(thefirst==-1) {
			curpos+=2; 
			return;
		}
		
		curpos = thefirst+2;
	
	}
	
	//assumed, that curpos points at the opening --
	public void skipToEndOfLine()
	{
		// Consumes the comment and its line end: '\n' optionally followed by '\r', or a lone '\r'.
		// With "\r\n" only the '\r' is consumed, so the '\n' is echoed later as a blank.
		boolean foundeol=false, foundcrafteleof=false;
		
		while( curpos<=maxpos ) {
			c = source.charAt(curpos);			
			if(!foundeol) {
				if(c=='\n') { foundeol=true; foundcrafteleof=true; }
				else if(c=='\r') { foundeol=true; }
			}
			else if(foundcrafteleof && c=='\r') { foundcrafteleof=false; }
			else {break;}			
			curpos++;
		}// while
		
	}

	/**
	 * Reads digits, an optional fraction and an optional exponent from curpos into tval with a
	 * provisional ttype that fetchToken refines. Each digit run reads at most 100 digits, so a
	 * longer run ends the token there. Example: "2.5E-3" passes through the fraction, the exponent
	 * letter and the signed exponent, giving tval "2.5E-3".
	 */
	final void scanNumber()
	{
		StringBuffer buf = new StringBuffer(32);
		int  i;
		boolean hasnumber = false;
		char c;
		// Stays TT_WORD unless at least one digit is seen.
		ttype=TT_WORD;

		c = source.charAt(curpos);

		switch(c)
		{
			case '-':
			case '+' :
				buf.append(c);
				curpos++;
				if(curpos>maxpos) {
					tval = buf.toString();
					if(!hasnumber) ttype = TT_WORD;
					return;
				}
				break;
		}

		// integer part
		for(i=0;i<100;i++) {
			if(curpos>maxpos) {
				tval = buf.toString();
				if(!hasnumber) ttype = TT_WORD;
				return;
			}

			c = source.charAt(curpos);

			if(c>='0' && c<='9') {
				buf.append(c);
				curpos++;
				hasnumber = true;
				ttype = TT_INTEGERNUMBER;
			}
			else {
				break;
			}
		}
		switch(c) 
		{
			case 'E':
			case 'e':
				break;
			case '.':
				ttype=TT_REALNUMBER;
				buf.append('.');
				curpos++;
				for(i=0;i<100;i++) {
					if(curpos>maxpos) {
						tval = buf.toString();
						if(!hasnumber) ttype = TT_WORD;
						return;
					}
					c = source.charAt(curpos);
					
					if(c>='0' && c<='9') {
						buf.append(c);
						curpos++;
						hasnumber = true;
					}
					else break;
				}
				// An exponent needs digits before it, so ".e" is a word; ttype is set to
				// TT_INTEGERNUMBER here, so fetchToken's int parse fails and the text moves on to
				// BigDecimal.
				if(c=='e' || c=='E') {
					if(!hasnumber) {
						ttype = TT_WORD;
						tval = buf.toString();
						return; 
					}
					ttype = TT_INTEGERNUMBER;
					break;
				}
				
				tval = buf.toString();
				if(!hasnumber) ttype = TT_WORD;
				return;
			default:
				if(!hasnumber) ttype = TT_WORD;
				tval = buf.toString();
				return;
		}// switch
		// Appends the exponent letter; a letter at end of input, as in "12e", makes the whole
		// token a word.
		buf.append(c);
		curpos++;

		if(curpos>maxpos) {
			ttype = TT_WORD;
			tval = buf.toString();
			return;
		}

		c = source.charAt(curpos);
		// A minus after the exponent letter sets TT_REALNUMBER; a plus leaves the type as it was.
		if(c=='-') {
			ttype = TT_REALNUMBER;
			buf.append(c);
			++curpos;
			if(curpos>maxpos) {
				ttype= TT_WORD;
				tval = buf.toString();
				return;
			}
			c=source.charAt(curpos);
		}
		else if(c=='+') {
			buf.append(c);
			++curpos;
			if(curpos>maxpos) {
				ttype= TT_WORD;
				tval = buf.toString();
				return;
			}
			c = source.charAt(curpos);
		}

		for(i=0;i<100;++i) {
			if(curpos>maxpos) {
				tval = buf.toString();
				return;
			}

			c = source.charAt(curpos);
			if(c>='0'&&c<='9') {
				buf.append(c);
				curpos++;
			}
			else {
				break;
			}
		}
		tval = buf.toString();
		return;
	}


	/**
	 * Copies the quoted run, both quotes included, into tval, starting at the opening quote under
	 * curpos.
	 */
	public final void scanQuotedAsWord()
	{
		StringBuffer theBuffer = new StringBuffer();
		char  fc,c2;

		fc = source.charAt(curpos++);

		theBuffer.append(fc);

		// scan to closing quote
		while(curpos <=maxpos) {
			c = source.charAt(curpos);

			try { c2 = source.charAt(curpos+1); } catch(IndexOutOfBoundsException e) { c2 = ' '; }
			
			
			
			// A doubled quote character stays doubled, as the SQL text needs it. The scan stops at
			// the first single one. An unterminated string takes the rest of the input.
			if(c == fc) {
				if(c2!=fc) {
					theBuffer.append(source.charAt(curpos++));
					break;
				}
				theBuffer.append(source.charAt(curpos++));
			}
			
			theBuffer.append(source.charAt(curpos++));
		}

		tval = theBuffer.toString();
	}
	
	
	/**
	 * Returns the content without its outer quotes and with each doubled quote collapsed to one:
	 * 'it''s' gives it's. An unterminated literal takes the rest of the input.
	 */
	public final void scanQuotedAsParam()
	{
		StringBuffer theBuffer = new StringBuffer();
		char  fc,c2;

		fc = source.charAt(curpos++);

		// scan to closing quote
		while(curpos <=maxpos) {
			c = source.charAt(curpos);

			try { c2 = source.charAt(curpos+1); } catch(IndexOutOfBoundsException e) { c2 = ' '; }
			
			if(c == fc) {
				if(c2!=fc) {
					curpos++;
					break;
				}
				// Skips the first quote of a doubled pair; the second one is appended below.
				curpos++;
			}

			theBuffer.append(source.charAt(curpos++));
		}

		tval = theBuffer.toString();
	}

	//assumed, that curpos points at the first character of the word
	public void scanWord()
	{
		// A word may start with one '%' and then runs over letters, digits, '_' and '^'; '.' ends
		// it, so "a.b" is three tokens.
		StringBuffer wordbuff = new StringBuffer(32);

		// At end of input tval keeps its previous value.
		if(curpos>maxpos) return;

		if((c=source.charAt(curpos))=='%'){
			wordbuff.append(c);
			++curpos;
		}

		while(curpos<=maxpos) {
			c=source.charAt(curpos);
			if(c=='_'||c=='^'||Character.isLetterOrDigit(c)) {
				wordbuff.append(c);
				curpos++;
			}
			else break;
		}
		tval = wordbuff.toString();
	}
	
	/**
	 * Copies the text of every remaining token to output unchanged, so literals after this point
	 * get no markers.
	 */
	private void flush()
	{
		fetchToken();
		while(ttype!=TT_EOF){
			output.append(tval);
			fetchToken();
		}// while		
	}



	/**
	 * Only SELECT, INSERT, UPDATE, DELETE, a '{' not followed by a call, SET without OPTION and
	 * blank input reach preparseCycle, with the first token still in tval.
	 */
	public void preparse() throws SQLException
	{
		fetchToken();
		
		if(ttype==TT_EOF) {
			preparseCycle();
			return;
		}
		
		if(tval.equalsIgnoreCase("SELECT")) statementType = SELECT;
		else if(tval.equalsIgnoreCase("INSERT")) statementType = INSERT;
		else if(tval.equalsIgnoreCase("UPDATE")) statementType = UPDATE;
		else if(tval.equalsIgnoreCase("DELETE")) statementType = DELETE;
		else if(tval.equals("{")) {
			// Tokens read while testing for a call are written out, so a brace statement that is
			// not a call keeps them.
			output.append(tval);
			fetchToken();
			if(tval.equalsIgnoreCase("CALL")) {
				statementType = CALL;
				preparseCall();
				return;
			}
			else if(tval.equals("?")){
				output.append(tval);
				fetchToken();
				if(tval.equals("=")){
					output.append(tval);
					fetchToken();
					if(tval.equalsIgnoreCase("CALL")) {
						statementType = CALLWITHRESULT;
						preparseCall();
						return;
					}//if
				}//if
			}//else if
		}//else if
		else if(tval.equalsIgnoreCase("SET")){
			output.append(tval);
			fetchToken();
			if(tval.equalsIgnoreCase("OPTION")){
				preparseSetOption();
				// The option fields keep the parsed values, while the statement text is passed on
				// unchanged.
				output = new StringBuffer(source);
				return;
			}//if
		}
		else if(tval.equalsIgnoreCase("ALTER")||tval.equalsIgnoreCase("DROP")) {
			statementType = DDL_ALTER_DROP;
			// The source replaces anything echoed so far, and no parameters are collected.
			output = new StringBuffer(source);
			return;
		}
		else if(tval.equalsIgnoreCase("CREATE")||tval.equalsIgnoreCase("GRANT")||tval.equalsIgnoreCase("REVOKE")) {
			statementType = DDL_OTHER;
			output = new StringBuffer(source);
			return;
		}
		else {
			output = new StringBuffer(source);
			return;// unknown statementType
		}
		preparseCycle();
	}
	
	private void preparseCycle()
	{
		// Records whether the token before the current fetch was '(', captured before fetchToken
		// clears isOParen.
		boolean isNsParen = false;
	    
	    boolean isQuestion = false;

		output.append(tval);
		// Example: "SELECT a" becomes "SELECT %ID,  a": the inserted text, then the echoed blank
		// before a.
		if(statementType==SELECT&&addRowID) 
			output.append(" %ID, ");
		while(ttype!=TT_EOF) {
		    
			isNsParen = false;
		    if(isOParen) {
		        isNsParen = true;
		    }
		    
			fetchToken();
			if(ttype == TT_WORD) {
				output.append(tval);
				if(tval.equalsIgnoreCase("ORDER")) {
					// Fetching the next token may echo blanks into output, so both the cursor and
					// the length are saved for the rollback.
					int savedpos = curpos, savedlength = output.length();
					fetchToken();
					if(tval.equalsIgnoreCase("BY")) {
						output.append(tval);
						// Everything after ORDER BY is copied as is, so "ORDER BY 2" keeps its
						// literal column number.
						flush();
						return;
					}
					// Not ORDER BY: the token after ORDER is read again by the loop, as it follows a word.
					curpos = savedpos;
					output.setLength(savedlength);
					isPartOfNumber = isOParen = false;
				}
			    continue;		
			}
			
			// A '?' also gets a marker, holding an STWord whose text is "?".
			if(ttype == TT_QUESTION) {
				putParameter(new STWord(tval));
				continue;
			}
			
			// a literal directly enclosed in parens is kept in place
			if(isNsParen && peekCParen()) {
				// Example: "IN (7)" keeps the 7 in the text, while "= 7" becomes a marker; stemp
				// restores the blanks peekCParen skipped before ')'. Words and '?' are handled
				// above, so only literals reach this point.
				if(ttype==TT_QUOTED) {
					// Quotes inside the value are doubled again, as the SQL text needs them.
					output.append('\'').append(tval.replace("'", "''")).append('\'').append(stemp).append(")");
					continue;
				}
				else {
					output.append(tval).append(stemp).append(")");
					continue;
				}
			}
			
			// Each literal becomes the next numbered marker, with a typed token whose
			// getParameterValue yields the Java value.
			if(ttype == TT_INTEGERNUMBER){
				putParameter(new STIntegerNumber(tval,tintval));
				continue;
			}
			
			if(ttype == TT_BIGDECIMAL) {
				putParameter(new STBigDecimal(tval, tbigval));
				continue;
			}
			
			if(ttype == TT_REALNUMBER) {
				putParameter(new STRealNumber(tval,tdblval));
				continue;
			}

			// Quoted content is stored without quotes; TT_COMMENT tokens match none of these
			// branches and are left out of output.
			if(ttype == TT_QUOTED) {
				putParameter(new STQuoted(tval));
				continue;
			}
		}//while(ttype!=TT_EOF)
	
	}// preparseCycle()
	

	/**
	 * Glues the procedure name tokens into buf without blanks, then parses the argument list into
	 * parameters. Example: "{call s.p(1, 'x')}" gives output "s.p" and the parameters
	 * STIntegerNumber 1 and STQuoted x.
	 */
	private void preparseCall() throws SQLException
	{
		if(statementType==CALLWITHRESULT) {
			// The return value slot comes first, so argument k sits at index k.
			parameters.add(new STWord("?"));
		}
		StringBuffer buf = new StringBuffer(128);
		boolean proceed = true;
		
		while(proceed) {
			fetchToken();
			// "{call p}" or a call without parentheses skips argument parsing without error.
			if(ttype == TT_EOF || (tval.equals("(") || tval.equals("}"))) proceed = false;
			else buf.append(tval);				
		}
		
		if(ttype!=TT_EOF && !tval.equals("}")) {
			proceed = true;
			while(proceed) {
				fetchToken();
				if(ttype==TT_EOF) proceed=false;
				else if(ttype==TT_WORD){
					// A comma where an argument is expected marks an omitted one; continue skips
					// the separator check, since the comma was the separator. "p()" yields one
					// STDefault, and "p(1,,2)" yields three parameters.
					if(tval.equals(",")) {
						parameters.add(new STDefault());
						continue;
					}
					else if(tval.equals(")")) {
						parameters.add(new STDefault());
						proceed=false;
						continue;
					}
					else if(tval.equals("{")) {
						// Escapes {ts '...'}, {t '...'} and {d '...'} need lower-case keywords and
						// a closing brace; the value's format is checked by the Timestamp, Time or
						// Date parser.
						fetchToken();
						if(tval.equals("ts")) {
							fetchToken();
							parameters.add(new STTimestamp(tval));
						}
						else if(tval.equals("t")){
							fetchToken();
							parameters.add(new STTime(tval));
						}
						else if(tval.equals("d")){
							fetchToken();
							parameters.add(new STDate(tval));
						}
						else
							throw new SQLException("Syntax error", "37000", 37000);
						fetchToken();
						if(!tval.equals("}"))
							throw new SQLException("Syntax error", "37000", 37000);
					}
					else 
						parameters.add(new STWord(tval));
				}
				else if(ttype==TT_INTEGERNUMBER){
					parameters.add(new STIntegerNumber(tval,tintval));
				}
				else if(ttype==TT_REALNUMBER){
					parameters.add(new STRealNumber(tval,tdblval));
				}
				else if(ttype==TT_BIGDECIMAL) {
					parameters.add(new STBigDecimal(tval, tbigval));
				}
				else if(ttype==TT_QUOTED) {
					parameters.add(new STQuoted(tval));
				}
				else {
					// Any other token, such as '?', becomes an STWord.
					parameters.add(new STWord(tval));
				}
				
				// Each argument must be followed by ',' or ')'; running out of input also throws
				// here, since tval is then empty.
				fetchToken();
				if(tval.equals(",")) continue;
				else if(!tval.equals(")")) throw new SQLException("Syntax error", "37000", 37000);
				proceed = false;
			}// while(proceed)
			
			// The closing brace is required after ')'.
			fetchToken();
			if(!tval.equals("}"))
						throw new SQLException("Syntax error", "37000", 37000);
		}// if(ttype!=TT_EOF && !tval.equals("}"))
		// Blanks echoed into output during the scan are discarded here.
		output = buf;
	}

	private void preparseSetOption()
	{
		// For "SET OPTION name = value" stores the name and the value; a missing '=' or value
		// leaves statementType as it was, so the option getters return null.
		fetchToken();
		optionName = tval;
		fetchToken();
		if(!tval.equals("=")||ttype==TT_EOF) return;
		fetchToken();
		if(ttype==TT_EOF) return;
		optionValue = tval;
		fetchToken();
		if(ttype==TT_EOF) {
			optionValues = null;
			statementType = SET_OPTION_SINGLE;
			return;
		}
		// A second token switches to the multiple form: optionValue is cleared, and that token and
		// every later one, separators included, go into optionValues.
		statementType = SET_OPTION_MULTIPLE;
		optionValue = "";
		optionValues = new Vector();
		optionValues.add(new SQLToken(tval));
		fetchToken();
		while(ttype!=TT_EOF) {
			optionValues.add(new SQLToken(tval));
			fetchToken();
		}
	}

	private void putParameter(Object o)
	{
		// Marker numbers are 1-based: the first parameter becomes ":%qpar(1)".
		output.append(":%qpar(");
		parameters.add(o);
		output.append(parameters.size());
		output.append(')');
	}

	/**
	 * Prints each token to standard output. It moves the same cursor and echoes blanks into output
	 * as preparse does, so it consumes the input.
	 */
	public void ParseAndShow()
	{
		String tokentypename;

		// Any value other than TT_EOF, so the loop fetches at least once.
		ttype = -99;

		while(ttype!=TT_EOF) {
			fetchToken();
			System.out.print("ttype=");
			
			switch (ttype) {
				case TT_BIGDECIMAL:{tokentypename = "TT_BIGDECIMAL"; break;}
				case TT_COMMENT:{tokentypename = "TT_COMMENT"; break;}
				case TT_TIMESTAMP:{tokentypename = "TT_TIMESTAMP"; break;}
				case TT_DATE:{tokentypename = "TT_DATE"; break;}
				case TT_TIME:{tokentypename = "TT_TIME"; break;}
				case TT_REALNUMBER:{tokentypename = "TT_REALNUMBER"; break;}
				case TT_INTEGERNUMBER:{tokentypename = "TT_INTEGERNUMBER"; break;}
				case TT_QUESTION:{tokentypename = "TT_QUESTION"; break;}
				case TT_WORD:{tokentypename = "TT_WORD"; break;}
				case TT_QUOTED:{tokentypename = "TT_QUOTED"; break;}
				case TT_EOF:{tokentypename = "TT_EOF"; break;}
				default:{tokentypename = "<ERROR>"; break;}
			}

			System.out.println(new StringBuffer().append("ttype=").append(tokentypename).append(" tokenval=").append(tval).toString());
		}
	}
// ------------------------------ INNER CLASSES ------------------------------------
// ---------------------------------------------------------------------

	final class STDefault extends SQLToken
	{
		/**
		 * Marks an omitted call argument; its text is empty, and getParameterValue returns that
		 * empty string.
		 */
		STDefault()
		{
			super("");
		}
	}
	
	final class STDate extends SQLToken
	{
		private Date d;
		
		STDate(String s)
		{
			super(s);
			// Date.valueOf needs yyyy-[m]m-[d]d and otherwise throws IllegalArgumentException,
			// which leaves preparse as it is.
			d=Date.valueOf(s);
		}
		
		final Date getDate()
		{
			return d;
		}
	}
	
	final class STTime extends SQLToken
	{
		private Time t;
		
		STTime(String s)
		{
			super(s);
			// Digits after the last dot are a fraction of a second, of which milliseconds are kept:
			// "10:20:30.5" adds 500 ms.
			int dotpos = s.lastIndexOf('.');
			if(dotpos>0) {
				String beforedot = s.substring(0, dotpos);
				String afterdot = s.substring(dotpos + 1);
			
				t = Time.valueOf(beforedot);

				// Digits past the third are cut: ".123456" keeps 123 ms.
				long msec = Long.parseLong((afterdot + "00").substring(0, 3));
				t.setTime(t.getTime() + msec);
		
			}
			else
				t=Time.valueOf(s);
		}
		
		final Time getTime()
		{
			return t;
		}
	}
	
	final class STTimestamp extends SQLToken
	{
	    private Timestamp ts;
	    
	    STTimestamp(String s)
	    {
	        super(s);
	        // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
	        // IllegalArgumentException otherwise.
	        ts=Timestamp.valueOf(s);
	    }
	    
	    final Timestamp getTimestamp()
	    {
	        return ts;
	    }
	}
	
	final class STWord extends SQLToken
	{
		/**
		 * Holds a '?' placeholder or any word argument; getParameterValue maps the text NULL, in
		 * any case, to null.
		 */
		STWord(String s)
		{
			super(s);
		}
	}
	
	final class STBigDecimal extends SQLToken
	{
		private BigDecimal value;
		
		STBigDecimal(String s,BigDecimal bd){
			super(s);
			// Keeps both the literal text and its parsed value, so the scale written in the SQL,
			// as in 1.50, is preserved.
			value=bd;
		}
		final BigDecimal getBigDecimal(){
			return value;
		} 
	}
	final class STRealNumber extends SQLToken
	{
		private double value = 0.0;

		STRealNumber(String s, double d)
		{
            super(s);
			value=d;
		}
		
		final double getDouble()
		{
			return value;
		}
	}
	
	final class STQuoted extends SQLToken
	{
		STQuoted(String s)
		{
		    // The text is the literal's content without quotes; getParameterValue returns it even
		    // when it spells null.
		    super(s);		    
		}
	}

	final class STIntegerNumber extends SQLToken
	{
		private int value = 0;
		
		STIntegerNumber(String s, int i)
		{
	        super(s);
			value=i;
		}
		
		int getInt()
		{
			return value;
		}
	}
	

	class SQLToken
	{

		private String text = "";
		
		SQLToken(String s)
		{
			// Instances of this inner class are bound to the Preparser that created them.
			text = s;
		}
		
		final boolean isQuestionMark()
		{
			// Only an STWord whose text is exactly "?" counts; a quoted '?' argument is an STQuoted.
			if(!(this instanceof STWord)) return false;
			if(text.equals("?")) return true;
			return false;
		}
		
		final boolean isDefault()
		{
			if(this instanceof STDefault) return true;
			return false;
		}
		
		final boolean matches(String s)
		{
			return text.equalsIgnoreCase(s);
		}
		
		final String getText()
		{
			return text;
		}
		
		final Object getParameterValue()
		{
			// Order matters: typed tokens return their parsed value first, so only STWord and
			// STDefault text reaches the null check, and a quoted 'null' stays a string.
			if(this instanceof STIntegerNumber) return new Integer(((STIntegerNumber)this).getInt());
			if(this instanceof STRealNumber) return new Double(((STRealNumber)this).getDouble());
			if(this instanceof STQuoted) return text;
			if(this instanceof STTimestamp) return ((STTimestamp)this).getTimestamp();
			if(this instanceof STTime) return ((STTime)this).getTime();
			if(this instanceof STDate) return ((STDate)this).getDate();
			if(this instanceof STBigDecimal) return ((STBigDecimal)this).getBigDecimal();
			if(text.equalsIgnoreCase("null")) return null;
			return text;
		}

	}// inner class SQLToken


}

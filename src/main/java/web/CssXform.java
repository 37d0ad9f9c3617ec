package web;

import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.MethodeURL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Translate css to use css class names and selectors instead of ids.
 *<br><br>
 * Convert css ruleset (&lt;style&gt;...&lt;/style&gt;) text to use
 * css classes in place of css ids.<br>
 * It also can convert ruleset text through the style converter
 * (see convertRules() and convertColor()).<br>
 * 
 */
public class CssXform{
//----------------------------------------------------------------------
	/**
	 * Class Constant.
	 * The log4j logger for this class - "cssxform".
	 */
	private static final Logger log =  Logger.getLogger("cssxform");
//----------------------------------------------------------------------
	/**
		Class Constant.	Number of characters unread. */
	private final static int ungetLen=1;
//----------------------------------------------------------------------
	/**
		Input reader.	*/
	private Reader reader;
//----------------------------------------------------------------------
	/**
		Eof reached. */
	private boolean closed;
//----------------------------------------------------------------------
	/**
		Bulk processing (input read from a reader). */
	private boolean isExternal;
//----------------------------------------------------------------------
	/**
		Indicates the buffer has been logged. */
	private boolean bufferLogged;
//----------------------------------------------------------------------
	/**
		Stringbuffer receives css file content.	*/
	private StringBuffer out;
//----------------------------------------------------------------------
	/**
		Input buffer. */
	private char[] buf;
//----------------------------------------------------------------------
	/**
		Start point in input buffer. */
	private int start;
//----------------------------------------------------------------------
	/**
		End of input buffer. */
	private int end;
//----------------------------------------------------------------------
	/**
		Current file line number. */
	private int line;
//----------------------------------------------------------------------
	/**
		Indicates first half of a surrogate pair was read.	*/
	private boolean returnedFirstHalf;
//----------------------------------------------------------------------
	/**
		Set of html element names. */
	private static HashMap htmlElements = new HashMap ();
//----------------------------------------------------------------------
	/**
		Rulesets loaded by load(), keyed by id. */
	private HashMap rules = new HashMap ();
//----------------------------------------------------------------------
	/**
		Id of the ruleset currently parsed by load(). */
	private String idKey;
//----------------------------------------------------------------------
	/**
		EOM content access. */
	private EomDb eomDb;
//----------------------------------------------------------------------
	/**
		Style converter. */
	private StyleConverterForWeb sconv;

	static{
		// Element names in this set are written as given. Any other leading identifier in a
		// selector is taken as an id and gets a '.' prefix, turning it into a class.
		htmlElements.put("img","");
		htmlElements.put("a","");
		htmlElements.put("ul","");
		htmlElements.put("dl","");
		htmlElements.put("ol","");
		htmlElements.put("li","");
		htmlElements.put("dt","");
		htmlElements.put("dd","");
		htmlElements.put("table","");
		htmlElements.put("caption","");
		htmlElements.put("col","");
		htmlElements.put("colgroup","");
		htmlElements.put("thead","");
		htmlElements.put("tfoot","");
		htmlElements.put("tbody","");
		htmlElements.put("tr","");
		htmlElements.put("th","");
		htmlElements.put("td","");
	}
//----------------------------------------------------------------------
/**
 * For translating &lt;style&gt; tag css id to css class.
 *
 */
	public CssXform(){
	}
//----------------------------------------------------------------------
/**
 * As needed processing of EOM content.
 * @param eomDb EOM content access
 * @param sconv style converter for css rules
 */
	public CssXform(EomDb eomDb,StyleConverterForWeb sconv){
		// Either argument may be null. Without eomDb every url is read relative to baseUrl, and
		// without sconv the content is parsed unconverted.
		this.eomDb=eomDb;
		this.sconv =sconv;
	}
//----------------------------------------------------------------------
/**
 * Files use css id specifiers instead of css class to define style.
 * This method converts the rules to rules using css classes.<br>
 * @param baseUrl base URL for resolving a non EOM url
 * @param url URL of css file.
 * @param enc character encoding
 * @return String Text representing converted css.
 */
	public String toClass(
		String baseUrl,
		String url,
		String enc)
	{
		// Returns "" for an empty url, for missing EOM content and for any read or parse failure.
		// Errors are only logged.
		if(url==null||url.length()==0)
			return "";
		if(enc==null)
			enc="ISO-8859-1";	// default.
		reader=null;
		try{
			// Only a path starting with '/' is looked up in EOM. Anything else is resolved against
			// baseUrl, which must then form a valid URL, or the result is "".
			if(url.charAt(0)=='/'&&eomDb!=null){
				byte b[]=eomDb.getContentByPath(url);
				// apply the style converter
				if(sconv!=null&&b!=null){
					// The bytes are decoded and re-encoded with the same encoding around the
					// converter. If the converter throws, the unconverted bytes are parsed
					// instead.
					String s=new String(b,enc);
					char[] chars=new char[s.length()];
					s.getChars(0,chars.length,chars,0);
					try{
						chars=sconv.convert(chars);
						s=new String(chars);
						b=s.getBytes(enc);
					}
					catch(Exception ex){
						log.error("style converter: "+ex);
					}
				}
				if(b!=null)
					reader=new InputStreamReader(new ByteArrayInputStream(b),enc);
			}
			else
				reader=new InputStreamReader((
					new URL((new URL(baseUrl))
					,url)).openStream(),enc);
			if(reader!=null)
				return toClass(reader);
			log.error("css not found, url: "+url);
		}
		catch(Exception e){
			log.error("CssXForm err, url: "+url+" enc: "+enc,e);
		}
		finally{
			try{
				if(reader!=null)
					reader.close();
			}
			catch(IOException e){
			}
		}
		return "";
	}
//----------------------------------------------------------------------
/**
 * Convert css content given as bytes.
 * @param b byte array to convert
 * @param enc encoding
 * @return converted css, or "" on error
 */
	public String toClass(
		byte b[],
		String enc)
	{
		// This is the same conversion as the url variant, without the EOM lookup. A null array
		// ends in an exception, so the result is "".
		if(enc==null)
			enc="ISO-8859-1";	// default.
		try{
			// apply the style converter
			if(sconv!=null){
				String s=new String(b,enc);
				char[] chars=new char[s.length()];
				s.getChars(0,chars.length,chars,0);
				try{
					chars=sconv.convert(chars);
					s=new String(chars);
					b=s.getBytes(enc);
				}
				catch(Exception ex){
					log.error("style converter: "+ex);
				}
			}
			return toClass(new InputStreamReader(new ByteArrayInputStream(b),enc));
		}
		catch(Exception e){
			log.error("to class: "+e);
			return "";
		}
	}
//----------------------------------------------------------------------
/**
 *	Does the work.
 *	@param r     java.io.Reader
 *	@return      String
 *	@exception   java.lang.Exception
 */
	public String toClass(Reader r)
		throws Exception
	{
		// All parser state lives in fields and is reset here. One instance can be reused for
		// several sheets, but not by two threads at once.
		reader=r;
		isExternal=true;			// bulk processing when active.
		closed=false;				// end of input.
		// Input goes through this fixed buffer in chunks. fillbuf keeps one consumed char in
		// front, so a single ungetc still works after a refill.
		buf=new char [16000];		// input buffer.
		out=new StringBuffer();		// output.
		start=0;					// input buffer (buf) start.
		end=0;						// input buffer (buf) end.
		line=1;						// init file line number.
		returnedFirstHalf=false;
		bufferLogged=false;
/*
		stylesheet
		: [charset];
		: [ S | CDO | CDC ]* [ import [ S | CDO | CDC ]* ]*
			[ [ ruleset | media | page ] [ S | CDO | CDC ]* ]*
		;
*/
		ws();
		// A ruleset that cannot be parsed is skipped up to and including its closing '}'. Output
		// already written for it stays in the result.
		while (!eof()){
			if(!ruleset()){
				fatal("rulesetExpected");
				resync('}');
				getc();
			}
			ws();
		}
		return out.toString();
	}
//----------------------------------------------------------------------
/**
 *	Modify rules through the style converter.
 *	Returns the rules unchanged on error.
 *
 *	<p>This routine does not do bulk processing on input css.
 *	@param rules
 *	@return converted rules
 */
	public String convertRules(String rules){
		// An empty string is returned without calling the converter. Any failure, including no
		// converter being set, returns the input unchanged.
		if(rules.length()>0){
			try{
				char[] chars = rules.toCharArray();
				chars=sconv.convertRules(chars);
				return new String(chars);
			}
			catch (Exception ex){
				log.error("convertRules: "+ex);
				return rules;
			}
		}
		return rules;
	}
//----------------------------------------------------------------------
/**
 *	Convert a color through the style converter.
 *	Returns the color unchanged on error.
 * <br><br>
 *	<p>This routine does not do bulk processing on input css.
 *	@param color
 *	@return converted color
 */
	public String convertColor(String color){
		// This follows the same rules as convertRules: empty input and any converter failure
		// return the color unchanged.
		if(color.length()>0){
			try{
				char[] chars = color.toCharArray();
				chars=sconv.convertColor(chars);
				return new String(chars);
			}
			catch (Exception ex){
				log.error("convertColor: "+ex);
				return color;
			}
		}
		return color;
	}
//----------------------------------------------------------------------
/**
 *	Ruleset BNF.
 *	@return false if no selector was found
 */
	boolean ruleset(){
		// Selectors are rewritten into out. The declaration block is copied verbatim, except that
		// comments are dropped.
		if(!selector())
			return false;
		while(peekc(',')){
			out.append(',');
			ws();
			if(!selector()){
				fatal("selectorExpected");
				resync('{');
				break;
			}
		}
		match('{',"lbraExpected");
		out.append('{');
		char c=getc();
		// getc returns '\0' at end of input, so an unterminated block logs rbraExpected and gets
		// no closing brace.
		for(;c!='\0'&&c!='}';c=getc()){
			if(c=='/'){			// look for interior comment.
				ungetc();
				if(comment())
					continue;	// don't include comment.
				c=getc();
			}
			out.append(c);
		}
		if(c!='}')
			fatal("rbraExpected");
		else{
			out.append(c);
			out.append('\n');
		}
		ws();
		return true;
	}
//----------------------------------------------------------------------
	/**
		Selector BNF.
		@return      boolean
	 */
	boolean selector(){
	/*
	; A selector is a chain of one or more sequences of simple selectors
	; separated by combinators.
		selector
		: simple_selector [ combinator simple_selector ]*
		;
	*/
		if(!simpleSelector())
			return false;
		while(combinator()){
			if(!simpleSelector()){
				fatal("simpleSelectorExpected");
				resync('{');
				break;
			}
		}
		return true;
	}
//----------------------------------------------------------------------
	/**
		For Dreamweaver css id transform: escapes dots with a backslash.
		@param sb StringBuffer
		@return StringBuffer
	 */
	StringBuffer escapeDots(StringBuffer sb){
		// Puts a backslash before every '.', e.g. "a.b" becomes "a\.b", so a dotted name stays a
		// single class name.
		char[] ca=new char[sb.length()];
		sb.getChars(0, ca.length, ca, 0);
		sb.setLength(0);
		for(int j=0;j<ca.length;j++){
			if(ca[j]=='.')
				sb.append('\\');
			sb.append(ca[j]);
		}
		return sb;
	}
//----------------------------------------------------------------------
	/**
		Simple selector BNF.
		@return   boolean
	 */
	boolean simpleSelector(){
/*
		simple_selector
		: element_name? specifier* [ pseudo_element | pseudo_class ]?
		;
*/
		boolean found=false;
		// Returns true only if something selecting was copied: an identifier, '*', a '#', '.' or
		// ':' part, or an attribute test with a value.
		char c=getc();
		if(isNmStart(c)){
			// 	Hack for Dreamweaver css id transform.
			//	It uses the characters \._- in names. Ok for id, but not for class.
			//	Many other css style generators do the same.
			//	We need to prefix the period and escape others in name start with backslash.
			StringBuffer name=getIdent(c);
			// The lookup is case sensitive. Example: "header" becomes ".header", "td" stays "td",
			// and "nav\.top" (escape decoded by getIdent) becomes ".nav\.top".
			if(!htmlElements.containsKey(name.toString()))
				out.append('.');			// change id to class name
			out.append(escapeDots(name));	// escape .
			c=getc();
			found=true;
		}
		else if(c=='*'){
			out.append(c);
			c=getc();
			found=true;
		}
		for(;c!='\0';c=getc()){
			switch(c){
			case '#':
			case '.':
			case ':':
				out.append(c);
				c=getc();
				// The name after '#', '.' or ':' must start with a letter. Otherwise the selector
				// is abandoned up to '{'.
				if(Character.isLetter(c)){
					out.append(getName(c));
					found=true;
					break;
				}
				fatal("identExpected after: "+c);
				resync('{');
				return false;
			case '[':
				out.append(c);
				ws();
				c=getc();
				if(Character.isLetter(c))
					out.append(getName(c));
				else{
					fatal("attributeNameExpected");
					resync('{');
					return false;
				}
				ws();
				c=getc();
				// Handles "=", "~=" and "|=". A bare '~' or '|' is copied without an '='.
				if(c=='='||c=='~'||c=='|'){
/*
* Represents an element with the att attribute whose value is exactly "value".
*/
					out.append(c);
					if(c!='='){
						c=getc();
						if(c=='='){
							out.append(c);
							ws();
						}
						else
							ungetc();
					}
					StringBuffer value;	// write as given.
					c=getc();			// doesn't matter what quotes are used.
					if(c=='"'||c=='\'')
						value=stringLiteral(c);
					else
						value=getName(c);
					out.append(value);
					found=true;
					ws();
				}
				else
					ungetc();
				match(']',"rsqbraExpected");
				out.append(']');
				break;
			default:
				/*
					Either there is a 'space' combinator and this is part of
					the selector,	or it's the combinator (peekc())
				*/
				ungetc();
				// '\0' here only ends the loop. The character that stopped the selector was pushed
				// back for combinator() or the caller.
				c='\0';
				break;
			}
			if(c=='\0')
				break;
		}
		// Trailing whitespace is consumed here, so combinator() never sees it and writes a space
		// for any other following character.
		ws();
		return found;
	}
//----------------------------------------------------------------------
	/**
		Combinator BNF.
		@return            boolean
	 */
	boolean combinator(){
/*
		combinator
		: S+ [ '+' S* | '>' S* ]?
		;
*/
		char c=getc();
		// A '+' or '>' is written followed by a space. ',' and '{' are pushed back and end the
		// selector. Anything else counts as the descendant combinator, written as one space.
		switch(c){
		case '+':
		case '>':
			out.append(c);
			out.append(' ');
			ws();
			break;
		case ',':
		case '{':
			ungetc();
			return false;
		default:
/*
		Either there is a 'space' combinator and this is part of
		the selector,	or a comma/left_brace has been reached.
*/
			out.append(' ');
			ungetc();
			break;
		}
		return true;
	}
//----------------------------------------------------------------------
	/**  Skip to stopc, skipping string literals. */
	void resync(char stopc){
		// Stops in front of stopc and leaves it for the caller to consume. Quoted text is skipped
		// whole, so a stopc inside a string does not end the scan. At end of input the ungetc does
		// nothing.
		char c;
		while((c=getc())!='\0'&&c!=stopc){
			if(c=='"'||c=='\''){
				stringLiteral(c);
				ws();
			}
		}
		ungetc();
	}
//----------------------------------------------------------------------
	/**
		Basic char matcher.
		@param       character
		@param       err
	 */
	void match(char character,String err){
		// On a mismatch the wrong character stays consumed, and input is skipped through the
		// expected one.
		if(getc()!=character){
			fatal(err);
			resync(character);
			getc();
		}
	}
//----------------------------------------------------------------------
	/**
		Consume white space and comments.
		@return      boolean
	 */
	boolean ws(){
		boolean f;
		// Alternates until neither whitespace nor a comment is found, since the two can follow
		// each other in any order.
		while(f=(whitespace()||comment())){}
		return f;
	}
//----------------------------------------------------------------------
	/**
		Consume comment.
		@return      boolean
	 */
	boolean comment(){
		char c;
		if(!peek("/*",2))
			return false;
		while(!eof()){
			if((c=getc())!='*')
				continue;
			if((c=getc())=='/')
				break;
			while(c=='*'&&(c=getc())!='/'){}
			if(c=='/')
				break;
		}
		return true;
	}
//----------------------------------------------------------------------
	/**
		Consume white space.
		@return      boolean
	 */
	boolean whitespace(){
		// Reads the buffer directly, bypassing getc, so lines are counted here. CR LF counts as
		// one line, and a lone CR or LF counts as one each.
		boolean found=false;
		boolean cr=false;
		char c;
		while(true){
			if(end<=start)
				fillbuf();
			if(end<=start)
				return found;
			c=buf[start++];
			if(c!=' '&&c!='\t'&&c!='\n'&&c!='\r'){
				start--;
				return found;
			}
			found=true;
			if(c=='\n'||c=='\r'){
				if(c!='\n'||!cr)
					line++;
				if(c=='\r'){
					cr=true;
					continue;
				}
			}
			cr=false;
		}
	}
//----------------------------------------------------------------------
	/**
		Consume element identifier name.
		The first char is taken as given; letters, digits, '.', '-'
		and '_' are allowed after.
		@param       firstChar
		@return      StringBuffer
	 */
	StringBuffer getName(char firstChar){
		StringBuffer s=new StringBuffer();
		s.append(firstChar);
		char c;
		while((c=getNameChar())!='\0')
			s.append(c);
		return s;
	}
//----------------------------------------------------------------------
	/** isNameChar w/o colon. */
	char getNameChar(){
		if(end<=start)
			fillbuf();
		if(end>start){
			char c=buf[start++];
			// The colon is excluded so that "#x:hover" yields the name "x" and leaves the
			// pseudo-class.
			if(isNameChar(c)&&c!=':')
				return c;
			start--;
		}
		return '\0';
	}
//----------------------------------------------------------------------
	/**
		Consume string enclosed in quotes.
		@param       quote
		@return      StringBuffer
	 */
	StringBuffer stringLiteral(char quote){
		// The result keeps both quotes. A backslash-newline is dropped, an escaped quote is kept
		// with its backslash, and "\a" or "\A" becomes a newline char. Other escapes are kept
		// as written. An unterminated literal runs to end of input and still gets a closing quote.
		StringBuffer lit=new StringBuffer();
		lit.append(quote);
		for(char c=getc();c!='\0'&&c!=quote;c=getc()){
			if(c=='\\'){
				switch((c=getc())){
				case '\n':
					break;
				case '"':
				case '\'':
					lit.append('\\');
					lit.append(c);
					break;
				case 'a':
				case 'A':
					lit.append('\n');
					break;
				default:
					lit.append('\\');
					lit.append(c);
					break;
				}
			}
			else
				lit.append(c);
		}
		lit.append(quote);
		return lit;
	}
//----------------------------------------------------------------------
	/**
		Look for a single character.
		If looking at the character, skip it and return true.
		@return      boolean
		@param       c
	 */
	boolean peekc(char c){
		// Consumes the character only on a match.
		if(end<=start)
			fillbuf();
		if(end<=start)
			return false;
		else if(buf[start]==c){
			start++;
			return true;
		}
		return false;
	}
//----------------------------------------------------------------------
	/**
		Compare look ahead.
		@return            boolean
		@param   	s
		@param   	len
	 */
	boolean peek(String s,int len){
		// All or nothing: the len chars are consumed only if every one matches. Fewer than len
		// chars left means no match.
		if(end<=start||end-start<len)
			fillbuf();
		if(end<=start||end-start<len)
			return false;
		for(int i=0;i<len;i++)
			if(buf[start+i]!=s.charAt(i))
				return false;
		start+=len;
		return true;
	}
//----------------------------------------------------------------------
	/** Fetch function.
		@return char
	 */
	char getc(){
		// A NUL in the input is rejected as badChar, so a '\0' returned here always means end of
		// input.
		char c;
		if(end<=start)
			fillbuf();
		if(end<=start){
			start=end+1;		// guard against getc() repeated.
			return '\0';
		}
		c=buf[start++];
		if(returnedFirstHalf){
			// After a high surrogate, the next char must be a low surrogate (DC00-DFFF). Otherwise
			// the rest of the line is skipped.
			if(c >= (char)0xdc00 && c <= (char)0xdfff){
				returnedFirstHalf=false;
				return c;
			}
			returnedFirstHalf=false;
			fatal("badSecondHalf");
			resync('\n');
			return getc();
		}
		// Accepted chars are tab, CR, LF, 0x20-0xD7FF, surrogate pairs and 0xE000-0xFFFD. CR and
		// CR LF both come back as one LF. Any other char is logged and the rest of its line is
		// skipped.
		if(c<(char)0x20||c>(char)0xd7ff){
			if(c!=(char)0x9&&
				(c<(char)0xe000||c>(char)0xfffd)){
				if(c==(char)0xd||c==(char)0xa){
					if(c==(char)0xd)
						peekc((char)0xa);
					line++;
					return (char)0xa;
				}
				if(c >= (char)0xd800 && c < (char)0xdc00){
					returnedFirstHalf=true;
					return c;
				}
				fatal("badChar");
				resync('\n');
			}
			else
				return c;
			return getc();
		}
		return c;
	}
//----------------------------------------------------------------------
	/** ungetc function.	*/
	void ungetc(){
		// Across a refill only one char can be pushed back, since fillbuf keeps just one. After
		// end of input this does nothing. Backing over a newline takes back the line count.
		if(start>end)
			return;
		else if(start==0){
			fatal("ungetcNotPossible");		// unexpected.
			return;
		}
		start--;
		if(buf[start]==(char)0xa||buf[start]==(char)0xd){
			line--;
		}
		else if(returnedFirstHalf){
			returnedFirstHalf=false;
		}
	}
//----------------------------------------------------------------------
	/** Fill fetch buffer.	*/
	void fillbuf(){
		// In load() mode the buffer already holds the whole string, so running out only marks the
		// end.
		if(!isExternal){
			closed=true;
			return;
		}
		if(closed)
			return;
		int len;
		// The last consumed char is kept at index 0 so a following ungetc can step back over it.
		// Unread chars move to the front.
		int ung = (start > 0) ? 1 : 0;
		start -= ung;
		len=end-start;
		if(len > 0)
			System.arraycopy(buf,start,buf,0,len);
		start=0;
		end=len;
		len=buf.length-len;
		try{
			len=reader.read(buf,end,len);
			bufferLogged=false;
		}
		catch(IOException e){
			log.error("fillbuf ioerr: "+e.toString());
			// A read error is logged and counted as no data. Only a -1 from read ends the input.
			len=0;
		}
		if(len>=0)
			end+=len;
		else
			close();
		start += ung;
	}
//----------------------------------------------------------------------
	/**
		* Is it the end of the (current) file.
		* @return           boolean
	 */
	boolean eof(){
		// May refill the buffer, so this can block on the reader.
		if(start>=end){
			fillbuf();
			return (start >= end);
		}
		return false;
	}
//----------------------------------------------------------------------
	/** close the input stream. */
	void close(){
		closed=true;
	}
//----------------------------------------------------------------------
	/**
		Is char part of element name.
		@param       c
		@return      boolean
	 */
	boolean isNameChar(char c){
		if(Character.isLetterOrDigit(c)
			||c=='.'||c=='-'||c=='_'||c==':')
			return true;
		return false;
	}
//----------------------------------------------------------------------
	/**
	 * Report bad news.
	 * @param s
	 */
	void fatal(String s){
		log.error("CssXform fatal err: line: "+line+" reason: "+s);
		// The buffer is dumped once per fill, not once per error.
		if(!bufferLogged){
			bufferLogged=true;
			log.error("buffer: "+new String(buf));
		}
	}
//----------------------------------------------------------------------
	/**
	* Is char first char of css ident.
	* First char of name can't be a hyphen - following char can.
	* Exceptions allowed by backslash.
	* @param       c
	* @return      boolean
	*/
	private boolean isNmStart(char c){
	//	nmstart  [_a-z]|{latin1}|{escape}
		return (c >= 'a' && c <= 'z')
			|| (c >= 'A' && c <= 'Z')
			|| (c == '_')
			|| (c >= '\241')
			|| (c == '\\');
	}
//----------------------------------------------------------------------
	/**
	* Accepts backslash used for escapes. This accepts more than
	* is allowed, but we'll assume that we're only followed by a
	* dot or colon.<p>
	* This is hack for Dreamweaver css style generation that uses
	* the CSS identifier "." to use ascii identifiers. They're intended to
	* be within an &lt;id&gt;, and we change them to class names.<p>
	* @see #getNmChar()
	* @param  firstChar
	* @return StringBuffer
	*/
	private StringBuffer getIdent(char firstChar){
		// A leading backslash is pushed back so getNmChar decodes it as an escape. E.g. "\.x"
		// gives the name ".x", written out as ".\.x".
		StringBuffer s=new StringBuffer();
		// If it not a \onsomething, add first char to buffer.
		if(firstChar!='\\')
			s.append(firstChar);
		else
			ungetc();
		char c;
		while((c=getNmChar())!='\0')
			s.append(c);
		return s;
	}
//----------------------------------------------------------------------
	/**
	* Recognizes escapes.
	* @see                 #getc()
	* @return              char
	*/
	private char getNmChar(){
		// Refills the buffer when it runs out. A hex escape decoding to 0 returns
		// '\0', which also ends the name.
		if(end<=start)
			fillbuf();
		if(start<end){
			char c=buf[start++];
			// A-Z standard ascii a-z, 0-9.
			if((c >= 'a' && c <= 'z')||(c >= 'A' && c <= 'Z')||
				(c >= '0' && c <= '9')||(c == '-')||
				(c == '_')||	// underscore
				(c >= '\241'))	// latin1 and above
					return c;
			else if(c=='\\')	// DreamWeaver hack.
				return getcEscaped(false);
			start--;
		}
		return '\0';
	}
//----------------------------------------------------------------------
	/**
	* Decode an escape following a backslash.
	* @return decoded char, or '\0' for an escaped newline inside a literal
	* @param insideLiteral
	*/
	private char getcEscaped(boolean insideLiteral){
		// Reads up to six hex digits. A single whitespace ending a shorter escape is consumed,
		// e.g. "\2e x" gives '.' and leaves "x". Values above 0xFFFD are clamped to 0xFFFD.
		char c=getc();
		if((c >= '0' && c <= '9')||(c >= 'a' && c <= 'f')||
			(c >= 'A' && c <= 'F')){
			int unichar=0;
			for(int j=0;j<6;j++){
				if(c >= '0' && c <= '9'){
					unichar=(unichar<<4)+c-'0';
				}
				else if(c >= 'a' && c <= 'f'){
					unichar=(unichar<<4)+c-'a'+10;
				}
				else if(c >= 'A' && c <= 'F'){
					unichar=(unichar<<4)+c-'A'+10;
				}
				else{
					if(!(c==' '||c=='\t'||c=='\n'||c=='\r'||c=='\f'))
						break;
					else{
						if(c=='\r'){
							if(getc()!='\n')
								ungetc();
						}
						getc();
						break;
					}
				}
				c=getc();
			}
			ungetc();
			if(unichar>0xfffd)
				unichar=0xfffd;
			return (char)unichar;
		}
		else if(insideLiteral&&(c=='\n'||c=='\r'||c=='\f')){
			if(c=='\r'){
				if(getc()!='\n')	// CR-LF or CR
					ungetc();
			}
			line++;
			return '\0';
		}
		return c;
	}
//----------------------------------------------------------------------
	/**
	* Fetch a ruleset loaded by load().
	* @return the ruleset, or "" if none.
	*/
	public String getRuleset(String id){
		// Returns "" for a null or unknown id.
		String v;
		return (id==null||
			(v=(String)rules.get(id))
			==null)?"":v;
	}
//----------------------------------------------------------------------
	/**
	* Fetch keys of loaded cs sheet.
	* @return String[]
	*/
	public String[] getIds(){
		// The order follows the HashMap and is unspecified.
		Set ks=rules.keySet();
		return (String[])((String[])ks.toArray(new String[ks.size()]));
	}
//----------------------------------------------------------------------
	/**
	* Loads css text for individual id fetch.
	*<p>
	* This uses getName(), so it reduces doctype css constructs.<br>
	* &#35;underscore {<br>
	* &nbsp;&nbsp; font-size: 10px;<br>
	* }	 becomes #underscore{font-size:10px;}<br>
	* as final output.
	*<p>
	* Named ruleset are collapsed with spaces compressed except
	* within enclosed quotes.
	* @param css
	*/
	public void load(String css){
		// Only "#name { ... }" rulesets are kept, keyed by name. Any other ruleset is skipped
		// through its '}'. Rules accumulate across calls, and a repeated id replaces the earlier
		// text.
		if(css==null||css.length()==0)
			return;
		// With isExternal false, fillbuf never reads from the reader, so the string is the whole
		// input.
		isExternal=false;
		out=new StringBuffer();
		buf=css.toCharArray();
		bufferLogged=false;
		start=0;
		end=buf.length;
		line=1;						// init file line number.
		returnedFirstHalf=false;
		// Any exception stops loading; rulesets stored before it are kept.
		try{
			ws();
			while(!eof()){
				out.setLength(0);	// empty output buffer }\n parser
				if(idRuleset()){
					int j;
					// V little error recovery.
					if((j=out.length())>0&&out.charAt(j-1)!=';'){
						// Example: "#a { color:red }" is stored as " color:red ;". "#a{ }" is
						// stored as " ;", and only "#a{}" is left out.
						out.append(';');
						j++;
					}
					if(j>0)
						rules.put(idKey,out.toString());
				}
				else{
					resync('}');
					getc();
				}
				ws();
			}
		}
		catch(Exception e){
		// Errors are ignored.
		}
	}
//----------------------------------------------------------------------
	boolean idRuleset(){
	/*
	ruleset
	: selector [ ',' S* selector ]*
			'{' S* declaration [ ';' S* declaration ]* '}' S*
	;
	*/
		if(!idSelector())
			return false;
		// Returns true even when input ends before '}', so a truncated block is still stored.
		ws();
		match('{',"lbraExpected");
		char c;
		while(true){
			// Each run of whitespace, including line breaks, is written as one space.
			if(whitespace())	// single space
				out.append(' ');
			if(comment())		// delete
				continue;
			if(end<=start){
				fatal("} expected");
				return true;
			}
			// Reads the buffer directly; load() has the whole text buffered, so no refill is
			// needed.
			c=buf[start++];		// pre-incremented input counter
			if(c=='}')
				return true;
			// don't collapse string literals
			if(c=='\''||c=='"')
				out.append(stringLiteral(c).toString());
			else
				out.append(c);
		}
	}
//----------------------------------------------------------------------
	boolean idSelector(){
	/*
	;	A selector is a chain of one or more sequences of simple selectors
	; separated by combinators.
	selector
		: simple_selector [ combinator simple_selector ]*
		;
	*/
		char c=getc();
		// Accepts only a single "#name" followed by '{'. Grouped or other selectors return false,
		// so load skips the block. The '{' is pushed back for match() in idRuleset.
		if(c!='#')
			return false;
		c=getc();		// class names not supported.
		if(Character.isLetter(c)){
			idKey=getName(c).toString();
			ws();
			if(peekc('{')){
				ungetc();
				return true;
			}
			return false;
		}
		fatal("identExpected after: "+c);
		return false;
	}
//----------------------------------------------------------------------
	/**
	 * Resolve with no prefix provided.
	 * @param url
	 * @return
	 */
	public String resolveUrl(String url){
		return resolve(url,"");
	}
//----------------------------------------------------------------------
	/**
	 * Resolve with no prefix provided; the other arguments are ignored.
	 * @param url
	 * @param destName
	 * @param retainPath
	 * @return
	 */
	public String resolve(
		String url, 
		String destName,
		boolean retainPath)
	{
		return resolve(url,"");
	}
//----------------------------------------------------------------------
	/**
	 * Resolve with no prefix provided; the other arguments are ignored.
	 * @param url
	 * @param destName
	 * @param retainPath
	 * @param queueForPublication
	 * @return
	 */
	public String resolve(
		String url,
		String destName,
		boolean retainPath,
		boolean queueForPublication)
	{
		return resolve(url,"");
	}
//----------------------------------------------------------------------
	/**
	* @param url
	* @param prefix
	* @return
	*/
	public static String resolve(
		String url,
		String prefix)
	{
		int i;
		String s=url.trim();
		// If absolute, pass through.
		// Generates prefix for external resource.
		if(((i=s.indexOf("://"))>0&&
			s.indexOf('/')>i)||
			((i=s.indexOf("."))>0&&
			i==3&&
			s.substring(0,i).compareTo("www")==0))
		{
			return s;
		}
		// Other urls are built from the untrimmed argument and set to the low-res format alias
		// before the prefix is added.
		MethodeURL u=new MethodeURL(url);
		u.setLowresFormatAlias();
		return prefix+u.toString();
	}
//----------------------------------------------------------------------
}

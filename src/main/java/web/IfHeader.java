/*
 * Parses a WebDAV If header into lists of state tokens and entity tags, then answers whether a
 * lock token is allowed for a resource. The constructor runs Parser, which fills noTagList for
 * bare parenthesized lists, or taggedList for lists that follow an angle-bracketed resource tag.
 * Each list is an Ll of Ln nodes holding Entry objects, and matchStateToken searches them.
 */
package web;

import com.evmefen.wa.graph.Ll;
import com.evmefen.wa.graph.Ln;

import org.apache.log4j.Logger;

class IfHeader {

	static final Logger log	= Logger.getLogger("ifh");

	Ll noTagList, taggedList;
	static class TaggedList {
		String resource;
		Ll list; // Ln objs are Ll of Entry
		TaggedList(String resource, Ll list) {
			this.resource	=	resource;
			this.list		=	list;
        }
	}

	static class Entry {
		boolean not, isState;
		String stateOrEntityTag;
	}

	/**
	 * A parse error is only logged. A tagged list keeps the groups parsed before the error, and an
	 * untagged one is left empty, so no token matches. A header starting with neither "(" nor "<"
	 * leaves both null, so every token matches.
	 */
	IfHeader(String ifh) {
		Parser p = new Parser(ifh);
		try {
			p.parse();
		}
		catch(Exception ex) {
			log.error("parse If header: " + ifh + "\n", ex);
		}
	}

	/**
	 * Returns on the first state entry equal to token: true, or false if it had Not. Entity tags
	 * are skipped, and if no entry matches the result is false. Example: for (<urn:a> [e]) (Not
	 * <urn:b>), urn:a gives true and urn:b gives false.
	 */
	protected boolean matchStateToken(Ll entryListList, String token) {
		Ln c = entryListList.first;
		while(c != null) {
			Ln n = ((Ll) c.obj).first;
			while(n != null) {
				Entry entry = (Entry) n.obj;
				if(entry.isState && entry.stateOrEntityTag.equals(token)) {
					return !entry.not;
				}
				n = n.next;
            }
			c = c.next;
        }
		return false;
	}
	/**
	 * Only the first group whose resource equals resource exactly is searched. A resource with no
	 * group, or a header with neither kind of list, allows any token.
	 */
	public boolean matchStateToken(String resource, String token) {
		if(taggedList != null) {
			Ln l = taggedList.first;
			while(l != null) {
				TaggedList tl = (TaggedList) l.obj;
				if(tl.resource.equals(resource)) {
					return matchStateToken(tl.list, token);
                }
				l = l.next;
            }
			return true;
        } else if(noTagList != null) {
			return matchStateToken(noTagList, token);
        }
		return true;
    }

	class Parser {
		int pos = 0, end;
		char[]			buf;
	
		Parser(String ifh) {
			this.buf = ifh.toCharArray();
			end = buf.length;
        }

		/**
		 * The opening ( or < is consumed here, so lists and list start inside it. After a tagged
		 * group only another < may follow; anything else throws, and the groups already added are
		 * kept.
		 */
		void parse() throws Exception {
			char 			c;
			ws();
			c = getc();
			if(c == '(') {
				noTagList = new Ll();
				noTagList = lists();
			}
			else if(c == '<') {
				taggedList = new Ll();
				do {
					String codedurl = matchString('>');
					ws();
					c = getc();
					if(c != '(') throw new Exception();
					taggedList.add(new Ln(new TaggedList(codedurl, lists())));
					if(pos == end) return;
					c = getc();
				} while(c == '<');
				throw new Exception();
            }
        }
	
		/**
		 * Reads groups until the text ends or the next non-blank character is not (. A ( with
		 * nothing after it throws.
		 */
		Ll lists() throws Exception {
			Ll lists = new Ll();
			while(pos < end)
			{
				ws();
				lists.add(new Ln(list()));
				ws();
				if(pos == end || peekc() != '(') return lists;
				getc();
	        }
			throw new Exception();
        }
	
		/**
		 * Reads entries up to ). Each entry is an optional Not, then a <state token> or an [entity
		 * tag], stored without its delimiters. A missing ) throws.
		 */
		Ll list() throws Exception {
			Ll ntl = new Ll();
			while(pos < end)
			{
				ws();
				char c = getc();
				if(c == ')') return ntl;
				Entry entry = new Entry();
				if(c == 'N') {
					not();
					ws();
					c = getc();
					entry.not = true;
	            }
				if(c == '<') {
					entry.isState = true;
					entry.stateOrEntityTag = matchString('>');
				}
				else if(c == '[') {
					entry.isState = false;
					entry.stateOrEntityTag = matchString(']');
		        }
		        else throw new Exception();
				ntl.add(new Ln(entry));
	        }
			throw new Exception();
        }
	
		void ws() {
			char c;
			while(pos < end && ((c=buf[pos]) == ' ' || c == '\t' || c == '\r' || c == '\n')) pos++;
        }
	
		void not() throws Exception {
			char c;
			if((c = getc()) != 'o' || (c = getc()) != 't') throw new Exception();
        }
	
		/**
		 * Returns the text from pos up to the delimiter and leaves pos after it. If no delimiter
		 * comes before the end, it throws.
		 */
		String matchString(char delimiter) throws Exception {
			int start = pos;
			while(pos < end)
			{
				int c;
				if((c = buf[pos++]) == delimiter) return new String(buf, start, pos - start - 1);
		    }
			throw new Exception();
	    }
	
		char getc() throws Exception {
			if(pos < end) return buf[pos++];
			throw new Exception();
        }
	
		char peekc() throws Exception {
			if(pos < end) return buf[pos];
			throw new Exception();
        }
	
		void ungetc() throws Exception {
			if(pos > 0) pos--;
			else throw new Exception();
	    }
    }
}

/*
 * Finds every match of a word-search pattern in the text of an XML document and wraps each matched
 * run in a marker element, while all other text stays unchanged. mark first flattens the text
 * under the root element into chars, with a pair of entries in indexes for each character: its
 * offset in its text node and that node's position in textNodes. preprocessPattern then builds a
 * case-insensitive Perl5 regex. The match loop maps each match back through indexes and rebuilds
 * each affected text node as a DocumentFragment. The buffers are instance fields reset by every
 * mark call.
 */
package web;

import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Highlights matching substring in DOM Document. 
 * After this is used, Document should preferably be thrown away. 
 * Relies on text nodes with original order of characters in document (text may be split but no entity reference interruptions). 
 * All highlighted parts are placed in span elements that have the specified attribute (eg: class="hl_1") and may be highlighted in css by eg span.hl_1 {background-color:#ff0}
 */
public class HL implements EntityResolver {

	private static final Logger log = Logger.getLogger("hl");
	private static final boolean TRACE = false;

	/**
	 * Because mark(byte[]) installs this resolver, every external DTD or entity is read as empty
	 * input instead of being fetched.
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return new InputSource(new java.io.ByteArrayInputStream(new byte[0]));
	}

	/**
	 * Names are compared exactly with getNodeName, so case matters. Any element not listed, such
	 * as p or div, is a block, and preprocess puts boundary zeros around its content.
	 */
	private static final HashSet	inlineElements	= new HashSet();	// those that should be considered inline, all others are considered block

	static {
		// what we want to handle:
		inlineElements.add("b"); inlineElements.add("i"); inlineElements.add("strong"); inlineElements.add("em");inlineElements.add("span");
	}

	static boolean getIsBlock(Node n) {
		return !inlineElements.contains(n.getNodeName());
	}

	/* these arrays contain info on each character of the full text of the xml */

	char[]  chars; 	// chars[i]
	CharacterData[] textNodes;	// textNodes[indexes[i*2 + 1]]
	ArrayList tn_al;
	/**
	 * Positions never written, such as block markers and slots past charIndex, keep offset 0 and
	 * node 0. The match loop uses offset 0 to find where a text node starts or ends.
	 */
	int[]  indexes; // indexes[i*2], indexes[i*2+1]
	ArrayList ranges;
	int     charIndex;
	int     nodeIndex;

	/**
	 * Optional. Each mapped character is replaced in chars by its array, which may be longer or
	 * empty.
	 */
	Map<Character, char[]> transliterationMap;
	Pattern pattern;
	boolean highlightStemmedWords;
	/*
	 * to highlight words with suffixes however wide the suffix is * stands for any number of word characters 
	 */
	
	private String markElementName = "span";
	private String markAttributeName = "class";
	private String markAttributeValue = "hl_";
	
	public HL(Map transliterationMap, boolean highlightStemmedWords) {
		this.transliterationMap = transliterationMap;
		this.highlightStemmedWords = highlightStemmedWords;
	}
	public HL(Map<Character, char[]> transliterationMap, boolean highlightStemmedWords, String markElementName,
			String markAttributeName, String markAttributeValue) {
		this.transliterationMap = transliterationMap;
		this.highlightStemmedWords = highlightStemmedWords;
		if(markElementName != null && markElementName.length() > 0) this.markElementName = markElementName;
		if(markAttributeName != null && markAttributeName.length() > 0) this.markAttributeName = markAttributeName;
		if(markAttributeValue != null && markAttributeValue.length() > 0) this.markAttributeValue = markAttributeValue;
	}
	
	/**
	 * Builds one alternative per space-separated word, each wrapped in \b, joined by |, so any one
	 * word matches. Inside a word, * becomes \w* and ? becomes \w?; a lone * or ?* between spaces
	 * adds nothing. Stemmed mode adds \w* before each closing \b. Other characters are copied
	 * unchanged, so they keep any regex meaning. Example, unstemmed: foo * ba? gives
	 * \bfoo\b|\bba\w?\b.
	 */
	void preprocessPattern(String sourcePattern) {
		char[] chars = sourcePattern.toCharArray();
		int len = chars.length;
		StringBuffer sb = new StringBuffer(chars.length * 2);
		sb.append("\\b");
		boolean apc = false;
		for (int j = 0; j < len; j++) {
			char c;
			if ((c = chars[j]) == '*') {
				/* a standalone wildcard between words is skipped */
				if (((j > 0 && chars[j - 1] == ' ') || j == 0) &&
				        ((j < len - 1 && chars[j + 1] == ' ') || j == len - 1)) {
					if (j > 0 && chars[j - 1] == ' ' && j < len - 1 && chars[j + 1] == ' ') {
						// swallow next space
						j++;
					}
				}
				else {
					sb.append("\\w*");
				}
			} else
			if (c == '?') {
				/* a standalone wildcard between words is skipped */
				if ((j < len - 1 && chars[j + 1] == '*') &&
				        (((j + 1 == len - 1) || chars[j + 2] == ' ') &&
				        ((j == 0) || chars[j - 1] == ' '))) {
					if (j > 0 && chars[j - 1] == ' ' && j < len - 1 && chars[j + 1] == ' ') {
						// swallow next space
						j++;
					}
				}
				else {
					sb.append("\\w?");
				}
			} else
			if (c == ' ') {
				if (apc) {
					if (highlightStemmedWords) {
						sb.append("\\w*");
					}
					sb.append("\\b|\\b");
					apc = false;
				}
			} else {
				sb.append(c);
				apc = true;
			}
		}
		/* remove trailing duplicate separators */
		int j;
		// A trailing space leaves a separator at the end. The loop steps back over whole
		// separators (8 characters stemmed, 5 otherwise) and cuts after the last real one, so
		// \bfoo\b|\b becomes \bfoo.
		if (highlightStemmedWords) {
			for (j = sb.length() - 8; j >= 0; j -= 8) {
				if (sb.charAt(j) != '\\' || sb.charAt(j + 1) != 'w' || sb.charAt(j + 2) != '*' ||
				        sb.charAt(j + 3) != '\\' || sb.charAt(j + 4) != 'b' ||
				        sb.charAt(j + 5) != '|' || sb.charAt(j + 6) != '\\' || sb.charAt(j + 7) != 'b') {
					break;
				}
			}
			sb.setLength(j + 8);
		} else {
			for (j = sb.length() - 5; j >= 0; j -= 5) {
				if (sb.charAt(j) != '\\' || sb.charAt(j + 1) != 'b' ||
				        sb.charAt(j + 2) != '|' || sb.charAt(j + 3) != '\\' || sb.charAt(j + 4) != 'b') {
					break;
				}
			}
			sb.setLength(j + 5);
		}
		
		// If only the leading \b is left, the search had no literal characters, and the fixed
		// pattern $^ is compiled instead.
		if (sb.length() > 2) {
			if (highlightStemmedWords) {
				sb.append("\\w*");
			}
			sb.append("\\b");
		} else {
			sb.setLength(0);
			sb.append("$^");
		}
		String regex = sb.toString();
		PatternCompiler compiler = new Perl5Compiler();
		try {
			// On a compile error, pattern is set to null.
			pattern = compiler.compile(regex, Perl5Compiler.CASE_INSENSITIVE_MASK);
		} catch (MalformedPatternException ex) {
			log.error("preprocessPattern: " + regex, ex);
			pattern = null;
		}
	}

	/**
	 * Walks c and its later siblings depth first. Each non-empty text or CDATA node is added to
	 * tn_al and its characters to chars at charIndex. A hyphen is stored as a space, so hyphenated
	 * parts match as separate words; the DOM text is not changed. A block element with children
	 * gets a zero before and after its content, a non-word character that stops words from joining
	 * across blocks. Writes are not bounds-checked, so mark must size the arrays first.
	 */
	void preprocess(Node c) {
		int     type;
		CharacterData cd;
		do {
			if ((type = c.getNodeType()) == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				cd = (CharacterData) c;
				String s = cd.getData();
				int len = s.length();
				if (len > 0) {
					tn_al.add(cd);
					int jo = charIndex, jt = charIndex * 2;	/* add to non transliterated chars */
					int k = 0;	// counts characters in text node
					if (transliterationMap == null) {
						s.getChars(0, len, chars, charIndex);
						for (int j = jo, jlimit = charIndex + len; j < jlimit; j++, k++) {
							char ch = chars[j];
							if (ch == '-') {
								ch = ' ';
							}
							chars[jo++] = ch;
							indexes[jt++] = k;
							indexes[jt++] = nodeIndex;
						}
					} else {
						char[] schars = s.toCharArray();
						for (int j = 0; j < schars.length; j++) {
							char ch = schars[j];
							if (ch == '-') {
								ch = ' ';
							}
							// Every position produced from one source character carries the same
							// offset k, so a match on any of them maps back to that character.
							char[] ca = transliterationMap.get(ch);
							if (ca != null) {
								for (int i = 0; i < ca.length; i++) {
									chars[jo++] = ca[i];
									indexes[jt++] = k;
									indexes[jt++] = nodeIndex;
								}
							} else {
								chars[jo++] = ch;
								indexes[jt++] = k;
								indexes[jt++] = nodeIndex;
							}
							k++;
						}
					}
					charIndex = jo;
					nodeIndex++;
				}
			} else
			if (type == Node.ELEMENT_NODE) {
				Node cc = c.getFirstChild();
				if (cc != null) {
					boolean isBlock = getIsBlock(c);
					if (isBlock) {
						chars[charIndex++] = 0;
					}
					preprocess(cc);
					if (isBlock) {
						chars[charIndex++] = 0;
					}
				}
			}
		} while ((c = c.getNextSibling()) != null);
	}

	/**
	 * Adds to total the text length under n, plus 2 for n and for each descendant element, to
	 * cover block markers. Example: <p>ab<b>c</b></p> gives 2+2+2+1 = 7.
	 */
	int countCharacters(Node n, int total) {
		total += 2;/* 'for' block chars */
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			int     type;
			if ((type = c.getNodeType()) == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				total += ((CharacterData) c).getLength();
			} else if (type == Node.ELEMENT_NODE) {
				total = countCharacters(c, total);
			}
		}
		return total;
	}

	/**
	 * If any parse, marking or serialization exception occurs, it is logged and the input array is
	 * returned unchanged, as it is for a null or empty pattern.
	 */
	public byte[] mark(byte[] xmlBuf, String sourcePattern) {
		if(sourcePattern == null || sourcePattern.length() == 0) {
			return xmlBuf;
		}
		try {
			DocumentBuilder		db	=	Dom.getDocumentBuilderFactory().newDocumentBuilder();
			db.setEntityResolver(this);
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(xmlBuf)));
			mark(doc, sourcePattern);
			return com.evmefen.wa.util.Xml.toByteArray(doc, null, false);
		} catch (Exception ex) {
			log.error("mark: ", ex);
		}
		return xmlBuf;
	}

	public void mark(Document doc, String sourcePattern) {
		if(sourcePattern == null || sourcePattern.length() == 0) {
			return;
		}
		if(doc != null) {
			Element del = doc.getDocumentElement();
			if (del != null) {
				// The factor of four covers transliteration that expands characters, and the spare
				// 1000 slots allow reading positions past the last match.
				int     charsCount = countCharacters(del, 0) * 4;
				charsCount += 1000; // for scanning index 
				chars = new char[charsCount];
				indexes = new int[chars.length * 2];
				tn_al = new ArrayList();
				ranges = new ArrayList();
				charIndex = nodeIndex = 0;

				Node rdn = del.getFirstChild();
				if (rdn != null) {
					preprocess(rdn);
				}

				textNodes = new CharacterData[tn_al.size()];
				tn_al.toArray(textNodes);

				preprocessPattern(sourcePattern);
				if (pattern == null) {
					return;
				}
				// n is the text node being rebuilt and df its new content. kprev is the indexes
				// position of the first character of n not yet copied into df.
				PatternMatcherInput	mi	=	new PatternMatcherInput(chars, 0, charIndex);
				Perl5Matcher		m	=	new Perl5Matcher();
				CharacterData n = null;	/* current text node */
				DocumentFragment df = null;	/* current fragment, to be inserted into n, replacing n */
				int kprev = 0;
				while (m.contains(mi, pattern)) {
					MatchResult mr = m.getMatch();
					int start = mr.beginOffset(0);
					if(start >= charIndex) {
						continue;
					}
					// Example: the node text say foo-bar is scanned as say foo bar. The match 4..7
					// gives k 8 and ke 14, and kprev walks back to 0. Say and its space are copied
					// as plain text and foo goes into a marker. After the loop, -bar is copied;
					// the hyphen survives because substringData reads the DOM text.
					int     k = start * 2;
					int     ke = mr.endOffset(0) * 2;
					// When a match starts in a new text node, the rest of the old node, up to the
					// next offset-0 position, is copied. The old fragment then replaces that node,
					// and kprev walks back to the new node's first position.
					if (n != textNodes[indexes[k + 1]]) {
						if (n != null) {
							String s;
							int kprev0 = kprev;
							for (; indexes[kprev] != 0; kprev += 2) ;
							if (kprev != kprev0) {
								int count = indexes[kprev - 2] + 1 - indexes[kprev0];	// kprev - 2 not included, but unhighlighted text could
																						// have been found
								if (count > 0) {
									s = n.substringData(indexes[kprev0], count);
									df.appendChild(doc.createTextNode(s));
								}
							}
							Node pn = n.getParentNode();
							if (pn != null) {
								pn.replaceChild(df, n);
							}
						}
						df = doc.createDocumentFragment();
						n = textNodes[indexes[k + 1]];
						for (kprev = k; indexes[kprev] != 0; kprev--) ;
					}
					String s;
					if (k > kprev) {
						int count = indexes[k] - indexes[kprev];
						if (count > 0) {
							s = n.substringData(indexes[kprev], count);
							df.appendChild(doc.createTextNode(s));
						}
						kprev = k;
					}
					k += 2;
					// A match that crosses into the next text node is closed at the previous
					// character and swapped in. It then continues in the new node, so each node
					// gets its own marker.
					for (; k < ke; k += 2) {
						if (n != textNodes[indexes[k + 1]]) {
							int count = indexes[k - 2] + 1 - indexes[kprev];
							if (count > 0) {
								Element el = doc.createElement(markElementName);
								el.setAttribute(markAttributeName, markAttributeValue);
								s = n.substringData(indexes[kprev], count);
								el.appendChild(doc.createTextNode(s));
								df.appendChild(el);
							}
							n.getParentNode().replaceChild(df, n);
							df = doc.createDocumentFragment();
							n = textNodes[indexes[k + 1]];
							kprev = k;
						}
					}
					int     count;
					// If the position after the match is still inside n, its offset ends the
					// marker. Otherwise the match ran to the end of n, and the last offset plus
					// one is used.
					if (n == textNodes[indexes[k + 1]] && indexes[k] > 0) {
						count = indexes[k] - indexes[kprev];
					} else {
						count = indexes[k - 2] + 1 - indexes[kprev];
					}
					if (count > 0) {
						Element el = doc.createElement(markElementName);
						el.setAttribute(markAttributeName, markAttributeValue);
						s = n.substringData(indexes[kprev], count);
						el.appendChild(doc.createTextNode(s));
						df.appendChild(el);
					}
					kprev = k;
				}
				// Copies the tail of the last node that held a match. Nodes without a match are
				// never replaced.
				if (n != null) {
					int k = kprev, ke = indexes.length;
					if (indexes[k] != 0) {
						for (; k < ke && indexes[k] != 0; k += 2) ;
						int count = indexes[k - 2] + 1 - indexes[kprev];
						if (count > 0) {
							String s = n.substringData(indexes[kprev], count);
							df.appendChild(doc.createTextNode(s));
						}
					}
					if (df.getFirstChild() != null) {
						n.getParentNode().replaceChild(df, n);
					}
				}
			}
		}
	}
}

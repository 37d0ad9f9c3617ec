/*
 * Holds the per-session state of a story preview and turns the story into HTML and CSS for it.
 * resolveContent merges the story's channel variants into one DOM, builds the merged internal CSS,
 * appends database metadata and optional word highlighting. It caches the CSS string and document
 * under contentkey, then runs the XSL file and caches the CSS string and HTML under htmlkey.
 * getConvertedInternalCss and getHtml only read the htmlcache entry for the last computed htmlkey,
 * so they return text only after resolveContent has succeeded. The CSS getters use cssid to pick a
 * Style out of stylemap and serve that stylesheet's file.
 */
package com.evmefen.wa.render;

import EOM.FileHelper;
import EOM.FileSystemAdmin;

import com.evmefen.css.CssStylesheet;
import com.evmefen.css.InternalStyles;
import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.eom.story.Story;
import com.evmefen.eom.story.StoryMerger;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.PropertyCache;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.xsl.XslProcessor;
import com.evmefen.xsl.XslProcessorFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import web.CssXform;
import web.HL;
import web.Xform;

public class StoryPreviewImpl2
{

static final boolean TRACE = false;

static final boolean USE_STYLE_ATTRIBUTE = false;

static final Logger log = Logger.getLogger(StoryPreviewImpl2.class);

/**
 * Pattern of HTTP header dates such as If-Modified-Since; it is always used with Locale.US so that
 * day and month names parse and print in English.
 */
static final String DATE_FORMAT_HTTP = "EEE, dd MMM yyyy HH:mm:ss zzz";

/**
 * One stylesheet reference; href and title are set by the code that builds it, and the remaining
 * fields are filled by computeHtmlHref.
 */
public static class Style
{
	String href;
	String title;

	String loid;

	EOM.File file;

	String htmlhref;

	Date lastmodified;

	/**
	 * The id handed to pages is the preview URL, not the loid; it is empty until computeHtmlHref
	 * has succeeded.
	 */
	public String getId()
	{
		if (htmlhref != null)
			return htmlhref;
		return "";
	}

	public String getTitle()
	{
		if (title != null)
			return title;
		return "";
	}

	/**
	 * Resolves href through the file system admin, narrows the result to a file and builds a URL
	 * that routes back to this preview, e.g. requesturi "/ctx/p.jsp" and loid "L1" give
	 * "/ctx/p.jsp?cssid=L1". A null href does nothing; on any error it logs, and fields assigned
	 * before the failure keep their values.
	 */
	void computeHtmlHref(FileSystemAdmin fsa, StoryPreviewImpl2 spi)
	{
		if (href != null)
		{
			try
			{
				org.omg.CORBA.Object objref = fsa.get_object_with_uri(href);
				file = FileHelper.narrow(objref);
				loid = file.get_loid_string();

				htmlhref = spi.requesturi + "?cssid=" + loid;
				lastmodified = EomDb.infoTimeToDate(file.get_modification_time());
			} catch (Exception ex)
			{
				log.error("error loading loid, href: " + href + " : " + EomDb.getError(ex));
			}
		}
	}
}

/**
 * One channel offered in the preview, with its edition names and the stylesheets that can be
 * applied to it.
 */
public static class Chan
{

	String name;
	String[] editions;
	Style[] styles;

	public Style[] getStyles()
	{
		return styles;
	}

	public String getName()
	{
		return name;
	}

	public String[] getEditions()
	{
		return editions;
	}

}

SiteConfig siteconfig;
Property[] channels;
Chan[] chans;
Chan selectedchan;
/**
 * Pseudo-channel for stylesheets declared in the story content itself; getSelectedChannel falls
 * back to it.
 */
Chan filechan;

String channelname;
String edition;
String stylegroup;

/**
 * Cache keys built by resolveContent; htmlkey extends contentkey with the settings that only
 * affect the XSL step.
 */
String contentkey;
String htmlkey;

String template;
String workfolder;

WebObject wo;

Story story;

EomDb db;
SystemMetadata smeta;
String contextpath;
String requesturi;
PageAccessories pgacc;
Xform.Resolver resolver;

/**
 * Maps a stylesheet loid to its Style; the CSS getters look cssid up here.
 */
Map stylemap = new HashMap();

String cssid;
/**
 * Flags are kept as the strings "true"/"false" because they are compared as strings, passed as XSL
 * parameters and joined into cache keys.
 */
String showbars = "false";
String filterAlternates = "false";
String strikeout = "false";

/**
 * Raw If-Modified-Since header value, or null when the request had none.
 */
String cssifmodifiedsince;

String encoding;

String baseuri;

public String getCssId()
{
	if (cssid != null)
		return cssid;
	else
		return "";
}

/**
 * Returns true when no If-Modified-Since value is present; otherwise it parses it, adds one second
 * and reports whether the file changed after that. E.g. header 10:00:00 and file time 10:00:00.700
 * give 10:00:01, which is not before the file time, so false. Unknown cssid or any exception also
 * gives false.
 */
public boolean getCssModified()
{
	if (cssid != null)
	{

		Style st = (Style) stylemap.get(cssid);
		if (st != null)
		{
			try
			{
				if (cssifmodifiedsince == null)
					return true;
				// A new formatter per call, since SimpleDateFormat instances are not thread-safe.
				DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
				Date ims = df.parse(cssifmodifiedsince);
				// HTTP dates have second precision
				ims.setTime(ims.getTime() + 1000);

				boolean mod = ims.before(st.lastmodified);
				return mod;
			} catch (Exception exx)
			{
				log.error("getCssModified: " + exx);
			}
		}
	}
	return false;
}

public String getCssModificationDate()
{
	if (cssid != null)
	{

		Style st = (Style) stylemap.get(cssid);
		if (st != null)
		{
			try
			{
				DateFormat df = new SimpleDateFormat(DATE_FORMAT_HTTP, Locale.US);
				// Formats in GMT, as HTTP date headers require; "" when no matching Style exists
				// or formatting fails.
				df.setTimeZone(TimeZone.getTimeZone("GMT"));

				return df.format(st.lastmodified);
			} catch (Exception exx)
			{
				log.error("getCssModified: " + exx);
			}
		}
	}
	return "";
}

/**
 * Reads the whole stylesheet file, decodes it as ISO-8859-1 and converts it to web CSS through
 * CssXform; returns "" for an empty file, a null result or any error.
 */
public String getConvertedCss()
{
	if (cssid != null)
	{

		Style st = (Style) stylemap.get(cssid);
		if (st != null)
		{
			try
			{
				byte[] buf;
				// File reads are serialised on this object's monitor.
				synchronized(this)
				{
					buf = st.file.read_all();
				}
				
				if (buf != null && buf.length > 0)
				{
					String s = (new CssXform(db, new StyleConverterForWeb(pgacc)).toClass(buf, "iso-8859-1"));
					if (s != null)
					{
						log.debug("css: " + st.href);
						return s;
					}
				}
			} catch (Exception exx)
			{
				log.error("css: " + exx);
			}
		}
	}
	return "";
}

public Chan getSelectedChannel()
{
	if (selectedchan != null)
		return selectedchan;
	else
		return filechan;
}

public String getSelectedEdition()
{
	if (edition != null)
		return edition;
	else
		return "";
}

public String getSelectedStyle()
{
	if (stylegroup != null)
		return stylegroup;
	else
		return "";
}

/**
 * These return the HTML checkbox attribute text "checked" or nothing, for the current flag values.
 */
public String getCheckedFilterAlternates()
{
	if ("true".equals(filterAlternates))
		return "checked";
	else
		return "";
}

public String getCheckedShowBars()
{
	if ("true".equals(showbars))
		return "checked";
	else
		return "";
}

public String getCheckedStrikeout()
{
	if ("true".equals(strikeout))
		return "checked";
	else
		return "";
}

public Chan[] getChannels()
{
	return chans;
}

public String getContextPath()
{
	return contextpath;
}

public String getRequestURI()
{
	return requesturi;
}

String xslfile;

XslProcessorFactory xslprocessorfactory;

ServletContext sc;

/**
 * htmlcache maps htmlkey to {css, html}; contentcache maps contentkey to {css, merged document}.
 */
private HashMap<String, String[]> htmlcache = new HashMap<>();
private HashMap<String, Object[]> contentcache = new HashMap<>();

String highlightwords;
Map transliterationmap;
boolean highlightStemmedWords;

private PropertyCache propcache = new PropertyCache();

/**
 * A non-null xslParams forces a new XSL run even on an htmlcache hit, since those parameters are
 * not part of the key; the merged document still comes from contentcache when present.
 */
public void resolveContent(Map<String, Object> xslParams)
{

	PubChannel pubChannel = new PubChannel(channelname, edition, stylegroup);
	// Keys are plain concatenations, e.g. a channel string followed by "false" and "true" for
	// filterAlternates and strikeout.
	contentkey = pubChannel.toString()+filterAlternates+strikeout;
	htmlkey = contentkey+showbars+xslfile+encoding;

	String[] pair = htmlcache.get(htmlkey);
	if (pair == null || xslParams != null)
	{

		try
		{
			String cssstr = null;
			org.w3c.dom.Document doc = null;
			Object[] cached = contentcache.get(contentkey);
			if (cached == null)
			{

				// select pub channel, if any
				Story sc = story.selectStoryChannel(new PubChannel(channelname, edition), false);
				// Without a matching channel variant, the whole story is merged.
				if (sc == null)
					sc = story;

				StoryMerger merger = new StoryMerger(sc, true, false);
				// Not filtering alternates admits more specific channels; the second merge flag is
				// true only when not filtering and no channel is selected, and strikeout adds the
				// "strikethrough_" prefix.
				final boolean acceptMoreSpecificChannels=	"false".equals(filterAlternates);
				merger.mergeChannels(new PubChannel[]{pubChannel}, "false".equals(filterAlternates) && channelname==null, acceptMoreSpecificChannels, "true".equals(strikeout) ? "strikethrough_" : null, false);
				
				doc = merger.getMergedDocument();

				InternalStyles styles = merger.getInternalStyles();
				// load CSL styles; the standard styles location comes from the
				// page accessories, if any
				styles.loadCslStyles(doc, propcache, db, (pgacc != null ? pgacc.getStandardStylesCsl() : null));

				CssStylesheet css = styles.getMergedCss(new PubChannel[]{pubChannel}, acceptMoreSpecificChannels);
				if (css != null)
				{
					cssstr = css.serialise(new StringBuffer()).toString();
					if (cssstr.length()>0)
					{
						cssstr=new String( new StyleConverterForWeb(pgacc).convert(cssstr.toCharArray() ));
					}
				}

				// add metadata
				org.w3c.dom.Document dbmeta = EomDb.buildDbMetadata(story.getEomDbObject().getInfo(),
						sc.getEomDbObject().getPath(), sc.getSystemMetadata(), null, story.getEomDbObject().getEomObject());
				org.w3c.dom.Element docel = dbmeta.getDocumentElement();
				// The metadata root is moved into doc; if adoption returns null it is deep-copied
				// with importNode instead, then appended under the root element, or under the
				// document when it has none.
				org.w3c.dom.Node adopted = doc.adoptNode(docel);
				org.w3c.dom.Node imported = null;
				if (adopted != null)
					imported = adopted;
				else
					imported = doc.importNode(docel, true);

				org.w3c.dom.Node parent = doc.getDocumentElement();
				if (parent == null)
					parent = doc;

				parent.appendChild(imported);

				// highlight
				if (highlightwords != null)
				{
					HL hl = new HL(transliterationmap, highlightStemmedWords);
					hl.mark(doc, highlightwords);
				}

				// Later calls with the same contentkey reuse this CSS and document without merging
				// again.
				contentcache.put(contentkey, new Object[]{cssstr, doc});
			}else
			{
				cssstr = (String) cached[0];
				doc = (Document) cached[1];
			}

			// Gives the stylesheet a file: URI as its system id.
			InputSource xslis = new InputSource((new File(xslfile)).toURI().toString());

			XslProcessor xsl = xslprocessorfactory.createXslProcessor(resolver, resolver, xslis, "unknown",
					0);
			if (xslParams!=null)
			{
				for (Iterator it=xslParams.entrySet().iterator();it.hasNext();)
				{
					Map.Entry entry=(Map.Entry)it.next();
					xsl.setParameter((String)entry.getKey(), entry.getValue());
				}
			}
			// These fixed parameters are set after the caller's, so they replace any caller values
			// with the same names.
			xsl.setParameter("ext", new CssXform(db, new StyleConverterForWeb(pgacc)));
			xsl.setParameter("baseuri", baseuri);
			xsl.setParameter("ctxpath", contextpath);
			xsl.setParameter("showbars", showbars);
			xsl.setParameter("strikeout", strikeout);

			ByteArrayOutputStream xformos = new ByteArrayOutputStream();
			xsl.transform(new DOMSource(doc), xformos, null);

			// Output bytes are decoded with encoding; an unknown charset name throws, is logged
			// below, and leaves no cache entry.
			String html = xformos.toString(encoding);

			// On any exception nothing is cached, so the getters below return "".
			htmlcache.put(htmlkey, pair = new String[]{cssstr, html});
		} catch (Exception ex)
		{
			log.error("resolveContent: ", ex);
		}
	}
}

public String getConvertedInternalCss()
{
	// Looks up the entry for the htmlkey of the last resolveContent call; "" before any call or
	// after a failed one.
	String[] pair = htmlcache.get(htmlkey);
	if (pair != null)
	{
		return pair[0];
	}
	return "";
}

public String getHtml()
{
	String[] pair = htmlcache.get(htmlkey);
	if (pair != null)
	{
		return pair[1];
	}
	return "";
}

public WebObject getWebObject()
{
	return wo;
}

}

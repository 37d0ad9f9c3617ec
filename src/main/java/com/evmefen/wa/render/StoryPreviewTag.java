/*
 * JSP tag that creates or reuses a session-scoped StoryPreviewImpl for previewing a story. When a
 * render context is present in request scope, it builds the preview: site configuration channels,
 * system metadata, page accessories, XSL settings, text/css stylesheet instructions and template
 * name read from the content's prolog, then every stylesheet resolved to a loid. After that it
 * stores the preview in the session. Requests without a render context take the preview from the
 * session and apply the channel, edition and cssid parameters and the If-Modified-Since header.
 * All updates happen while holding the preview's monitor and the database's exclusive access;
 * every path returns SKIP_BODY.
 */
package com.evmefen.wa.render;

import EOM.FileSystemAdmin;

import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.print.ProductInfo;
import com.evmefen.print.ProductInfoImpl;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.render.StoryPreviewImpl.Chan;
import com.evmefen.wa.render.StoryPreviewImpl.Style;
import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.xsl.XslProcessorFactoryXalan;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import web.ContextData;
import web.CssXform;
import web.PreviewJspHelper;
import web.Xform;

public class StoryPreviewTag extends TagSupport
{

	static final boolean TRACE = false;

	/**
	 * Session attribute under which the preview is kept between requests.
	 */
	static final String WORK_KEY = "_storywork";

	static final Logger log = Logger.getLogger("storypreviewtag");

	String varname;
	/**
	 * Optional session attribute name under which the current repository object is also stored on
	 * the first request.
	 */
	String sessionScopeObj;

	String encoding;
	String xslfile;

	public void setVar(String varname)
	{
		this.varname = varname;
	}

	public void setSessionScopeObj(String sessionScopeObj)
	{
		this.sessionScopeObj = sessionScopeObj;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setXslFile(String xslfile)
	{
		this.xslfile = xslfile;
	}

	/**
	 * Logs parse problems with their location; only fatal errors are rethrown, so errors and
	 * warnings do not stop processing.
	 */
	static class Errorh implements ErrorHandler
	{
		public void error(final SAXParseException ex) throws SAXException
		{
			log.error(getLocationInfo(ex) + " : " + ex.getMessage());
		}
		public void fatalError(final SAXParseException ex) throws SAXException
		{
			log.error(getLocationInfo(ex) + " : " + ex.getMessage());
			throw ex;
		}
		public void warning(final SAXParseException ex) throws SAXException
		{
			log.warn(getLocationInfo(ex) + " : " + ex.getMessage());
		}
		/**
		 * Builds "systemId:line:column", leaving out the system id when it is null, e.g. ":12:5".
		 */
		public static String getLocationInfo(final SAXParseException ex)
		{
			StringBuffer sb = new StringBuffer();
			String s;
			if ((s = ex.getSystemId()) != null)
			{
				sb.append(s);
			}
			sb.append(':');
			sb.append(ex.getLineNumber());
			sb.append(':');
			sb.append(ex.getColumnNumber());
			return sb.toString();
		}
	}

	/**
	 * Collects text/css stylesheet references and the template name from processing instructions
	 * seen before the root element.
	 */
	static class PIh extends DefaultHandler
	{
		List stlist = new ArrayList();
		String templateName;
		/**
		 * Finds key, treats the next character as the quote and returns the text up to the
		 * matching quote, e.g. data href='a.css' with key "href=" gives "a.css". Null when key is
		 * absent; a key at the end or a missing closing quote makes charAt or substring throw.
		 */
		static String get(String data, String key)
		{

			String s = null;

			int pos;
			if ((pos = data.indexOf(key)) >= 0)
			{
				pos += key.length();

				char c = data.charAt(pos++);

				int pos1 = data.indexOf(c, pos);
				s = data.substring(pos, pos1);
			}

			return s;
		}
		public void processingInstruction(String target, String data) throws SAXException
		{
			String s;
			if (target.equals("xml-stylesheet")
					&& (s = get(data, "type=")) != null && s.equals("text/css"))
			{
				String href = get(data, "href=");
				String title = get(data, "title=");
				// Empty hrefs and hrefs starting with '#' are skipped, so only references to
				// separate stylesheets are kept.
				if (href != null && href.length() > 0 && href.charAt(0) != '#')
				{
					Style st = new Style();
					st.href = href;
					st.title = title;

					stlist.add(st);
				}
			} else if (target.equalsIgnoreCase("EM-templateName"))
			{
				// The template name instruction is matched ignoring case and its trimmed data
				// overrides the metadata template later.
				templateName = data.trim();
			}
		}
		public void startElement(final String uri, final String name, final String qName,
				final Attributes atts) throws SAXException
		{
			// stop at the root element: only the prolog's processing instructions are needed
			throw new SAXException("");
		}
	}

	public int doStartTag() throws JspException
	{
		StoryPreviewImpl preview;

		boolean firsttime = false;
		String channelname = null;
		String edition = null;

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		// A render context in request scope marks the first request, which builds a new preview;
		// otherwise the session copy is reused.
		RequestContext rc = (RequestContext) pageContext.getAttribute("com.evmefen.wa.render.renderContext",
				PageContext.REQUEST_SCOPE);
		WebObject wo = null;
		if (rc != null)
		{
			// first time
			firsttime = true;
			preview = new StoryPreviewImpl();
			wo = rc.getCurrentObject();
			preview.obj = wo.getEomDbObject();
			preview.db = preview.obj.getEomDb();
			if (preview.db == null)
				return SKIP_BODY;
			if (sessionScopeObj != null)
				pageContext.setAttribute(sessionScopeObj, wo.getEomDbObject(), PageContext.SESSION_SCOPE);
		} else
		{
			preview = (StoryPreviewImpl) pageContext.getAttribute(WORK_KEY, PageContext.SESSION_SCOPE);
			if (preview == null)
				return SKIP_BODY;

			channelname = request.getParameter("channel");
			edition = request.getParameter("edition");
		}
		if (varname != null)
			pageContext.setAttribute(varname, preview, PageContext.PAGE_SCOPE);

		// Requests in one session share the preview object, so all changes to it are made under
		// its monitor.
		synchronized (preview)
		{
			// A missing cssid parameter sets cssid to null, so the CSS getters then return empty
			// results.
			if (!firsttime)
				preview.cssid = request.getParameter("cssid");
			// "_none" clears the selection, and an absent parameter keeps the previous value.
			if (channelname != null && !channelname.equals("_none"))
				preview.channelname = channelname;
			else if (channelname != null)
				preview.channelname = null;

			if (edition != null && !edition.equals("_none"))
				preview.edition = edition;
			else if (edition != null)
				preview.edition = null;

			preview.contextpath = request.getContextPath();
			preview.requesturi = request.getRequestURI();

			// Released in finally, also on the early SKIP_BODY returns inside.
			preview.db.beginExclusiveDbAccess();
			try
			{

				if (firsttime)
				{
					String xslprocessor = null;
					// Highlighting settings and the XSL processor name are read only when an hl
					// parameter is present; otherwise the processor name stays null.
					preview.highlightwords = request.getParameter("hl");
					if (preview.highlightwords != null)
					{
						log.debug("highlight words: " + preview.highlightwords);
						Configuration conf = rc.getConfiguration();
						if (conf instanceof PreviewJspHelper)
						{
							PreviewJspHelper ph = (PreviewJspHelper) conf;
							preview.transliterationmap = ph.getTransliterationMap();
							preview.highlightStemmedWords = ph.getHighlightStemmedWords();
							xslprocessor = ph.getXslProcessor();
						}
					}

					preview.siteconfig = ContextData.getSiteConfig(preview.db);
					if (preview.siteconfig == null)
					{
						log.error("no siteconfig");
						return SKIP_BODY;
					}
					preview.channels = preview.siteconfig.getOutputChannels();
					if (preview.channels == null || preview.channels.length == 0)
					{
						log.error("no channels");
						return SKIP_BODY;
					}

					preview.smeta = new SystemMetadata(preview.obj.getInfo().system_attributes);
					preview.template = preview.smeta.getTemplateName();
					log.debug("template: " + preview.template);

					preview.workfolder = preview.smeta.getWorkFolder();
					log.debug("workfolder: " + preview.workfolder);

					ProductInfo pi = new ProductInfoImpl(preview.smeta);
					// The product info name gives the initially selected channel.
					preview.channelname = pi.getName();
					log.debug("channel: " + preview.channelname);

					preview.pgacc = ContextData.getPageAccessories(preview.smeta, preview.db);
					preview.sconv = new StyleConverterForWeb(preview.pgacc);
					if (preview.pgacc == null)
						log.warn("pageAccessories not found, internal CSS properties not properly converted for web");
					preview.cssxform = new CssXform(preview.db, preview.sconv);

					preview.baseuri = HttpServlet.replaceURLPath(request, preview.obj.getPath());

					preview.sc = pageContext.getServletContext();

					// The tag attribute is a web-app path, mapped to a file system path; without
					// it preview.xslfile stays unset.
					if (xslfile != null)
						preview.xslfile = preview.sc.getRealPath(xslfile);
					if (encoding != null)
						preview.encoding = encoding;
					else
					{
						preview.encoding = "ISO-8859-1";
					}

					preview.resolver = new Xform.Resolver(preview.sc, preview.db, true);

					preview.content = wo.getContent();

					// Named "_none" so that the "_none" channel value, which clears channelname,
					// leads back to this channel.
					preview.filechan = new Chan();
					preview.filechan.name = "_none";

					if (preview.content != null && preview.content.length > 0)
					{
						PIh pih = new PIh();

						try
						{
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser saxp = spf.newSAXParser();
							// External DTDs and entities are switched off so parsing reads only
							// the content bytes.
							saxp.getXMLReader().setFeature(
									"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							saxp.getXMLReader().setFeature(
									"http://xml.org/sax/features/external-general-entities", false);
							saxp.getXMLReader().setFeature(
									"http://xml.org/sax/features/external-parameter-entities", false);
							saxp.parse(new InputSource(new ByteArrayInputStream(preview.content)), pih);
						} catch (SAXException ex)
						{
							// expected: the handler aborts at the root element
						} catch (Exception ex)
						{
							log.error(ex);
						}

						// Takes whatever was collected before the handler stopped or an error
						// occurred; filechan.styles stays null when the content is empty.
						pih.stlist.toArray(preview.filechan.styles = new Style[pih.stlist.size()]);

						if (pih.templateName != null)
						{
							preview.template = pih.templateName;
							log.debug("template(from content): " + preview.template);
						}
					}

					preview.xslprocessorfactory = new XslProcessorFactoryXalan(
							new StoryPreviewTag.Errorh(), false, xslprocessor);

					// Channels without stylesheets do not advance count, so the next channel
					// overwrites their slot; e.g. A (styles), B (none), C (styles) leave [A, C]
					// after trimming.
					Chan[] chans = new Chan[preview.channels.length];
					int count = 0;
					for (int i = 0; i < preview.channels.length; i++)
					{
						final Property channel = preview.channels[i];
						final String s = channel.getAttribute("name");
						final Chan chan = chans[count] = new Chan();

						chan.name = s;
						if (chan.name == null)
							chan.name = "";

						Property p = channel.getProperty("editions");
						if (p != null)
						{
							Property[] editions = p.getProperties("edition");
							chan.editions = new String[editions.length];
							for (int j = 0; j < editions.length; j++)
							{
								chan.editions[j] = editions[j].getAttribute("name");
							}
						} else
							chan.editions = new String[0];

						// Stylesheets are looked up by channel name and template.
						Property[] styles = preview.siteconfig.getCssStylesheets(s, preview.template);
						if (styles != null)
						{
							count++;
							chan.styles = new Style[styles.length];
							for (int j = 0; j < styles.length; j++)
							{
								Style st = chan.styles[j] = new Style();
								st.href = styles[j].getAttribute("href");
								st.title = styles[j].getAttribute("title");
							}
						} else
							chan.styles = new Style[0];
					}

					if (count < preview.channels.length)
					{
						Chan[] chans1 = new Chan[count];
						if (count > 0)
							System.arraycopy(chans, 0, chans1, 0, count);
						chans = chans1;
					}
					preview.chans = chans;

					FileSystemAdmin fsa = preview.db.getFileSystemAdmin();
					// Every resolved stylesheet is registered by loid so a later cssid parameter
					// finds it; if two share a loid, the later one, channel styles over file
					// styles, replaces the earlier.
					for (int j = 0; preview.filechan != null && preview.filechan.styles != null
							&& j < preview.filechan.styles.length; j++)
					{
						preview.filechan.styles[j].computeHtmlHref(fsa,preview);
						if (preview.filechan.styles[j].loid != null)
							preview.stylemap.put(preview.filechan.styles[j].loid,
									preview.filechan.styles[j]);
					}
					for (int i = 0; i < preview.chans.length; i++)
					{
						Chan chan = preview.chans[i];
						for (int j = 0; chan != null && chan.styles != null && j < chan.styles.length; j++)
						{
							chan.styles[j].computeHtmlHref(fsa,preview);
							if (chan.styles[j].loid != null)
								preview.stylemap.put(chan.styles[j].loid, chan.styles[j]);
						}
					}

					// Stored only after the full build, so an early return leaves no session
					// preview and later requests skip.
					pageContext.setAttribute(WORK_KEY, preview, PageContext.SESSION_SCOPE);
				} // end firsttime

				// The selected channel is recomputed by name on each request, falling back to
				// filechan when no channel matches.
				preview.selectedchan = null;
				if (preview.channelname != null)
					for (int i = 0; i < preview.chans.length; i++)
					{
						if (preview.chans[i].name != null && preview.chans[i].name.equals(preview.channelname))
						{
							preview.selectedchan = preview.chans[i];
							break;
						}
					}
				if (preview.selectedchan == null)
					preview.selectedchan = preview.filechan;

				if (preview.cssid != null)
				{
					// The header is read only when a stylesheet is requested, which is when
					// getCssModified uses it.
					preview.cssifmodifiedsince = request.getHeader("if-modified-since");
				}
			} catch (Exception ex)
			{
				log.error("do start tag: ", ex);
				return SKIP_BODY;
			} finally
			{
				preview.db.endExclusiveDbAccess();
			}
		}

		return SKIP_BODY;
	}
}

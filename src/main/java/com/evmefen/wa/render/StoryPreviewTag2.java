/*
 * Prepares a story preview work object (StoryPreviewImpl2) as a JSP tag, and at the end tag has it
 * resolve the story content with any parameters passed in through setParam. On a first request, a
 * render context in request scope supplies the current object. doStartTag then builds the story,
 * parses its content and reads the site configuration, computes the stylesheet lists for each
 * channel, and stores the work object in the session under WORK_KEY. Follow-up requests that carry
 * no render context take that session object and update its channel, edition, style group and
 * display flags from request parameters. Every change to the work object runs synchronized on it
 * and inside the database's exclusive access bracket, and doEndTag uses the same bracket around
 * resolveContent.
 */
package com.evmefen.wa.render;

import EOM.FileSystemAdmin;

import com.evmefen.eom.story.StoryImpl;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.HttpServlet;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.xsl.XslProcessorFactoryXalan;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

import web.ContextData;
import web.Get;
import web.PreviewJspHelper;
import web.Xform;

/**
 * Implements Transformer, so parameters can be handed to this tag through setParam between
 * doStartTag and doEndTag.
 */
public class StoryPreviewTag2 extends TagSupport implements Transformer
{
    static final boolean TRACE = false;
    /**
     * Session attribute name that holds the work object between the first request and follow-up
     * requests.
     */
    static final String WORK_KEY = "_storywork";
    
    static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(
            StoryPreviewTag2.class);

    /**
     * Work object that doEndTag resolves. It is set at the end of doStartTag only when no cssid
     * parameter was given; otherwise it stays null and doEndTag does nothing.
     */
    private StoryPreviewImpl2 storyPreviewImpl;
    /**
     * Parameters collected through setParam, with the map created on the first call. doStartTag
     * resets it to null, and doEndTag passes it as is (possibly null) to resolveContent.
     */
    private java.util.Map<String, Object> params;

    String varname;
    String sessionScopeObj;
    String encoding;
    String xslfile;
    /**
     * Flag strings copied into the work object on first requests only; follow-up requests take
     * these flags from request parameters instead.
     */
    String filterAlternates = "false";
    String showChannelBars = "false";
    String strikeout = "false";
    
    public StoryPreviewTag2()
    {
    }
    
    /**
     * Name of a page-scope attribute that receives the work object.
     */
    public void setVar(String varname)
    {
        this.varname = varname;
    }

    /**
     * When set, the session attribute of this name receives the current object's database object
     * on first requests.
     */
    public void setSessionScopeObj(String sessionScopeObj)
    {
        this.sessionScopeObj = sessionScopeObj;
    }



    /**
     * When unset, doStartTag uses ISO-8859-1.
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * Path inside the web application, which doStartTag maps to a file path through getRealPath.
     */
    public void setXslFile(String xslfile)
    {
        this.xslfile = xslfile;
    }


    public void setFilterAlternates(String filterAlternates)
    {
        this.filterAlternates = filterAlternates;
    }

    public void setShowChannelBars(String showChannelBars)
    {
        this.showChannelBars = showChannelBars;
    }

    public void setStrikeout(String strikeout)
    {
        this.strikeout = strikeout;
    }
    
    /**
     * SAX error handler given to the XSL processor factory. It logs errors and warnings with their
     * location, and rethrows only fatal errors, so only those stop processing.
     */
    static class Errorh implements org.xml.sax.ErrorHandler
    {
        @Override
        public void error(org.xml.sax.SAXParseException ex)
                throws org.xml.sax.SAXException
        {
            log.error(getLocationInfo(ex) + " : " + ex.getMessage());
        }
        @Override
        public void fatalError(org.xml.sax.SAXParseException ex)
                throws org.xml.sax.SAXException
        {
            log.error(getLocationInfo(ex) + " : " + ex.getMessage());
            throw ex;
        }
        @Override
        public void warning(org.xml.sax.SAXParseException ex)
                throws org.xml.sax.SAXException
        {
            log.warn(getLocationInfo(ex) + " : " + ex.getMessage());
        }
        /**
         * Builds "systemId:line:column", leaving out the system id when it is null, for example
         * ":12:5".
         */
        public static String getLocationInfo(org.xml.sax.SAXParseException ex)
        {
            StringBuffer sb = new StringBuffer();
            String s = ex.getSystemId();
            if (s != null)
                sb.append(s);
            sb.append(':');
            sb.append(ex.getLineNumber());
            sb.append(':');
            sb.append(ex.getColumnNumber());
            return sb.toString();
        }
    }
    
    /**
     * Returns SKIP_BODY when there is no work object, database, site config or output channel, or
     * when setup throws. Otherwise it returns EVAL_BODY_INCLUDE.
     */
    public int doStartTag() throws JspException
    {
        boolean firsttime = false;
        String channelname = null;
        String edition = null;
        String stylegroup = null;
        // Clears the results of an earlier use of this handler, because the container may reuse
        // tag instances.
        storyPreviewImpl = null;
        params = null;

        HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();

        final StoryPreviewImpl2 w;
        // The render context is present only on a first request, and its presence selects the full
        // setup branch.
        final RequestContext rc = (RequestContext) this.pageContext.getAttribute(
                "com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
        
        if (rc != null)
        {
            firsttime = true;
            w = new StoryPreviewImpl2();
            w.wo = rc.getCurrentObject();

            Configuration config = rc.getConfiguration();
            Get.Work worig = null;
            // With a PreviewJspHelper configuration whose original work entry has a file version,
            // the story is built from that entry's database object and its descendants are loaded
            // as of its modified time; otherwise the story comes from the current object.
            if (config instanceof PreviewJspHelper)
            {
                PreviewJspHelper pjh = (PreviewJspHelper) config;
                worig = pjh.getWorig();
            }
            if (worig != null && worig.fileVersion != null)
            {
                StoryImpl storyImpl;
                w.story = storyImpl = new StoryImpl(
                        new EomDbObject(worig.db, worig.o.obj, worig.objInfo));

                try
                {
                    // A failure here is logged and setup goes on without the descendants.
                    storyImpl.getRootStory().getDescendents(worig.info.modified);
                }
                catch(Exception ex)
                {
                    log.error("getDescendents", ex);
                }
            }

            else
            {
                w.story = new StoryImpl(w.wo.getEomDbObject());
            }
            try
            {
                // Parses the raw content bytes into the story's content document; a parse failure
                // is only logged, so no document is set.
                DocumentBuilderFactory dbf = Dom.getDocumentBuilderFactory();
                DocumentBuilder parser = dbf.newDocumentBuilder();
                Document document = parser.parse(
                        new ByteArrayInputStream(w.wo.getContent()));
                w.story.setContentDocument(document);
                
            }
            catch(Exception ex)
            {
                log.error("content document: ", ex);
            }
            
            // The database is taken from the story's database object and is later used for
            // exclusive access.
            w.db = w.story.getEomDbObject().getEomDb();
        
            // Tag attributes override the work object's flags only when they are non-null.
            if (showChannelBars != null)
                w.showbars = showChannelBars;
        
            if (filterAlternates != null)
                w.filterAlternates = filterAlternates;
        
            if (strikeout != null)
                w.strikeout = strikeout;
        
            // Without a database there is no exclusive access to take, so the body is skipped.
            if (w.db == null)
                return Tag.SKIP_BODY;
        
            // Exposes the current object's database object in the session for other pages.
            if (sessionScopeObj != null)
            {
                this.pageContext.setAttribute(sessionScopeObj, 
                        w.wo.getEomDbObject(), PageContext.SESSION_SCOPE);
            }

        }
        
        else
        {
            // Follow-up requests reuse the work object stored in the session by an earlier first
            // request. If none was stored, the body is skipped.
            w = (StoryPreviewImpl2) this.pageContext.getAttribute(
                    WORK_KEY, PageContext.SESSION_SCOPE);
            if (w == null)
                return Tag.SKIP_BODY;
            
            // A value of "_none" in these parameters clears the matching selection below, while an
            // absent parameter leaves it unchanged.
            channelname = request.getParameter("channel");
            edition = request.getParameter("edition");
            stylegroup = request.getParameter("style");
        }

        if (varname != null)
            this.pageContext.setAttribute(varname, w, PageContext.PAGE_SCOPE);

        // Locks the work object because the session object can be shared by concurrent requests of
        // the same session.
        synchronized(w)
        {
            if (!firsttime)
            {
                // On follow-up requests an absent flag parameter resets that flag to "false"
                // rather than keeping its earlier value.
                w.cssid = request.getParameter("cssid");

                w.showbars = request.getParameter("showbars");
                if (w.showbars == null)
                    w.showbars = "false";

                w.filterAlternates = request.getParameter("alternates");
                if (w.filterAlternates == null)
                    w.filterAlternates = "false";

                w.strikeout = request.getParameter("strikeout");
                if (w.strikeout == null)
                    w.strikeout = "false";
            }

            // For example, channel=_none sets channelname to null and channel=Web sets it to
            // "Web".
            if (channelname != null)
            {
                if (!channelname.equals("_none"))
                {
                    w.channelname = channelname;
                }
                else if (channelname != null)
                    w.channelname = null;
            }

            if (edition != null)
            {
                if (!edition.equals("_none"))
                {
                    w.edition = edition;
                }
                else if (edition != null)
                    w.edition = null;
            }

            if (stylegroup != null)
            {
                if (!stylegroup.equals("_none"))
                {
                    w.stylegroup = stylegroup;
                }
                else if (stylegroup != null)
                    w.stylegroup = null;
            }

            w.contextpath = request.getContextPath();
            w.requesturi = request.getRequestURI();

            
            // Exclusive access is ended in the finally block, including on the early SKIP_BODY
            // returns inside.
            w.db.beginExclusiveDbAccess();
            try
            {
        
            if (firsttime)
            {

                PreviewJspHelper conf;
                if (rc.getConfiguration() instanceof PreviewJspHelper)
                    conf = (PreviewJspHelper) rc.getConfiguration();
                else
                    conf = null;

                // A non-empty team product set later limits stylesheets to the channels named in
                // it.
                Set<String> teamprods;
                boolean hasteamprods;
                if (conf != null)
                {
                    teamprods = conf.getTeamProducts(w.db);
                    hasteamprods = teamprods.size() > 0;
                }
                else 
                {
                    teamprods = null;
                    hasteamprods = false;
                }

                
                String xslprocessor = null;
                // Highlight settings and the XSL processor name are read only when the hl
                // parameter is present; otherwise xslprocessor stays null and the factory gets
                // null.
                w.highlightwords = request.getParameter("hl");
                if (w.highlightwords != null)
                {
                    log.debug("highlight words: "+w.highlightwords);
                
                    if (conf != null)
                    {
                        w.transliterationmap  = conf.getTransliterationMap();
                        w.highlightStemmedWords  = conf.getHighlightStemmedWords();
                        xslprocessor = conf.getXslProcessor();
                    }
                }
        
                w.siteconfig = ContextData.getSiteConfig(w.db);
                if (w.siteconfig == null)
                {
                    log.error("no siteconfig");
                    return Tag.SKIP_BODY;
                }
        
                w.channels = w.siteconfig.getOutputChannels();
                if (w.channels == null || w.channels.length == 0)
                {
                    log.error("no channels");
                    return Tag.SKIP_BODY;
                }
        
                // System metadata supplies the default template and work folder.
                w.smeta = w.story.getSystemMetadata();
                w.template = w.smeta.getTemplateName();
                log.debug("template: "+w.template);
                w.workfolder = w.smeta.getWorkFolder();
                log.debug("workfolder: "+w.workfolder);

                // The story's own publication channel sets the initial channel, and its edition is
                // stored with the star suffix appended.
                PubChannel pc = w.story.getPubChannel();
                if (pc != null)
                {
                    w.channelname = pc.getProduct();
                    w.edition = pc.getEdition() + pc.getStarSuffix();
                }
                else
                    w.channelname = null;
                log.debug("channel: "+w.channelname);

                w.pgacc = ContextData.getPageAccessories(w.smeta, w.db);
                if (w.pgacc == null)
                {
                    log.warn("pageAccessories not found, internal CSS properties not properly converted for web");
                }
        
                // Base URI built from the request, with its path replaced by the story's
                // repository path.
                w.baseuri = HttpServlet.replaceURLPath(
                        request, 
                        w.story.getEomDbObject().getPath());
                
                
                
                w.sc = this.pageContext.getServletContext();
                w.resolver = new Xform.Resolver(w.sc, w.db, true);

                // A pseudo-channel named "_none" holds the stylesheets declared in the content and
                // is selected when no channel matches.
                w.filechan = new StoryPreviewImpl2.Chan();
                w.filechan.name = "_none";


                Document sourceDoc = w.story.getContentDocument();
                Element docel;
                // The scan runs only when the content parsed into a document with a root element;
                // the later href loop checks for null styles.
                if (sourceDoc != null
                        && (docel = sourceDoc.getDocumentElement()) != null)
                {

                String templateName = null;
                List stlist = new ArrayList();

                // Stylesheets and template name declared by processing instructions in the content
                for (Node node = sourceDoc.getFirstChild(); node != null;
                        node = node.getNextSibling())
                {

                    // Only processing instructions among the document's top-level children count.
                    // For example, <?xml-stylesheet type="text/css" href="a.css" title="Main"?>
                    // adds style a.css titled Main, while an empty href or one starting with '#'
                    // is skipped. EM-templateName, matched ignoring case, overrides the template.
                    if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                    {
                        ProcessingInstruction pi = (ProcessingInstruction) node;
                        String target = pi.getTarget();
                        String data = pi.getData();
                        String type;

                        if (target.equals("xml-stylesheet")
                                && (type = getStyleParam(data, "type="))   != null
                                && type.equals("text/css"))
                        {
                            String href = getStyleParam(data, "href=");
                            String title = getStyleParam(data, "title=");

                            if (href != null && href.length() > 0
                                    && href.charAt(0) != '#') 
                            {
                                StoryPreviewImpl2.Style st = 
                                        new StoryPreviewImpl2.Style();
                                st.href = href;
                                st.title = title;
                                stlist.add(st);
                            }
                        }
                        else if (target.equalsIgnoreCase("EM-templateName"))
                            templateName = data.trim();
                    }

                }

                stlist.toArray(
                        (w.filechan.styles = new StoryPreviewImpl2.Style[stlist.size()]));

                if (templateName != null)
                {
                    w.template = templateName;
                    log.debug("template(from content): "+w.template);
                }

                }

                // An empty template name falls back to the first template that the site
                // configuration lists for the current channel, or to null if there is none.
                if (w.template.length() == 0)
                {
                    String [] templates = w.siteconfig.getTemplatesByChannel(w.channelname);
                    if (templates != null && templates.length > 0)
                        w.template = templates[0];
                    else
                        w.template = null;
                }
        
        

                w.xslprocessorfactory =
                        new XslProcessorFactoryXalan(new Errorh(), false, 
                        xslprocessor);

                
                // Sized for all channels, then cut down to the channels that got stylesheets.
                StoryPreviewImpl2.Chan [] ca 
                        = new StoryPreviewImpl2.Chan[w.channels.length];
                int n = 0;
                Map<String, List<PubChannel>> starMap = w.story.getEditionStarMap();
                 
                // Only channels with stylesheets advance n; the others get overwritten by the next one
                for (int j = 0; j < w.channels.length; j++)
                {
                    Property p = w.channels[j];
                    final String channelName = p.getAttribute("name");
                    StoryPreviewImpl2.Chan c = ca[n] = new StoryPreviewImpl2.Chan();
                    c.name = channelName;
                    if (c.name == null)
                        c.name = "";

                    // Declared editions are kept in order without duplicates. After each edition
                    // come its variants with the star suffix of each PubChannel found in the
                    // story's star map under "channel/edition".
                    Property editions = p.getProperty("editions");
                    if (editions != null)
                    {
                        Property [] eda = editions.getProperties("edition"); 
                        List<String> edlist = new ArrayList<String>();
                        Set<String> visited = new HashSet<String>();
                        for (int l = 0; l < eda.length; ++l)
                        {
                            String ed = eda[l].getAttribute("name");
                            if (visited.add(ed))
                                edlist.add(ed);
                            List<PubChannel> pclist = starMap.get(c.name + '/' + ed);
                            if (pclist != null)
                            {
                                for (PubChannel pubc : pclist)
                                {
                                    String edsuf;
                                    if (visited.add(edsuf = ed + pubc.getStarSuffix()))
                                        edlist.add(edsuf);
                                }
                            }
                        }
                        c.editions = new String [edlist.size()];
                        edlist.toArray(c.editions);
                    }
                    else
                    {
                        c.editions = new String[0];
                    }

                    // The empty branch means a channel outside the team products gets no
                    // stylesheets, so it is dropped from the kept channels.
                    if (hasteamprods && !teamprods.contains(channelName))
                        ;
                    else
                    {
                        Property [] cssa = w.siteconfig.getCssStylesheets(channelName, w.template);
                        if (cssa != null)
                        {
                            List<StoryPreviewImpl2.Style> slist = 
                                    new ArrayList<StoryPreviewImpl2.Style>();
                            for (int l = 0; l < cssa.length; l++)
                            {
                                // Entries with display="none" are left out.
                                String display = cssa[l].getAttribute("display");
                                if (!"none".equals(display))
                                {
                                    StoryPreviewImpl2.Style st = new StoryPreviewImpl2.Style();
                                    st.href = cssa[l].getAttribute("href");
                                    st.title = cssa[l].getAttribute("title");

                                    slist.add(st);
                                }
                            }
                            if (slist.size() > 0)
                            {
                                ++n;
                                c.styles = slist.toArray(
                                        new StoryPreviewImpl2.Style[slist.size()]);
                            }
                        }
                    }
                    if (c.styles == null)
                        c.styles = new StoryPreviewImpl2.Style[0];
                }
                // For example, with three channels of which two got stylesheets, n is 2 and the
                // array keeps its first two entries.
                if (n < w.channels.length)
                {
                    StoryPreviewImpl2.Chan [] na = new StoryPreviewImpl2.Chan[n];
                    if (n > 0)
                        System.arraycopy(ca, 0, na, 0, n);
                    ca = na;
                }
                w.chans = ca;
            
                // Computes an HTML href for each kept style and indexes every style that has a
                // loid in stylemap. File styles are indexed first, so a channel style with the
                // same loid replaces one of them.
                FileSystemAdmin fsa = w.db.getFileSystemAdmin();
                for (int j = 0; w.filechan != null && w.filechan.styles != null 
                        && j < w.filechan.styles.length; j++)
                {
                    w.filechan.styles[j].computeHtmlHref(fsa, w);
                    if (w.filechan.styles[j].loid != null)
                        w.stylemap.put(w.filechan.styles[j].loid, w.filechan.styles[j]);
                }
            
                for (int i = 0; i < w.chans.length; i++)
                {
                    StoryPreviewImpl2.Chan chan = w.chans[i];
                    for (int j = 0; chan != null && chan.styles != null 
                            && j < chan.styles.length; j++)
                    {

                        chan.styles[j].computeHtmlHref(fsa, w);

                        if (chan.styles[j].loid != null)
                            w.stylemap.put(chan.styles[j].loid, chan.styles[j]);

                    }
                }
            
                // Stored only after full setup, so an early SKIP_BODY return leaves the session
                // attribute as it was.
                this.pageContext.setAttribute(WORK_KEY, w, PageContext.SESSION_SCOPE);
            }
        
            // Runs on every request, so the xslfile and encoding attributes of the current tag
            // always apply.
            if (xslfile != null)
                w.xslfile = w.sc.getRealPath(xslfile);
            else
                w.xslfile = null;
            
            if (encoding != null)
                w.encoding = encoding;
            else
                w.encoding = "ISO-8859-1";
        
            // Selects the channel by exact name, falling back to the file pseudo-channel when none
            // matches or no channel is set.
            w.selectedchan = null;
            if (w.channelname != null)
            {
                for (int j = 0; j < w.chans.length; j++)
                {
                    if (w.chans[j].name != null 
                            && w.chans[j].name.equals(w.channelname))
                    {
                        w.selectedchan = w.chans[j];
                        break;
                    }
                }
            }
            
            if (w.selectedchan == null)
            {
                w.selectedchan = w.filechan;
            }
            
            // A cssid request records the If-Modified-Since header and leaves storyPreviewImpl
            // null, so doEndTag resolves no content.
            if (w.cssid != null)
            {
                w.cssifmodifiedsince = request.getHeader("if-modified-since");
                storyPreviewImpl = null;
            }
            else
            {
                storyPreviewImpl = w;
            }
            
            }
            catch(Exception ex)
            {
                log.error("do start tag: ", ex);
                return Tag.SKIP_BODY;
            }
            finally
            {
                w.db.endExclusiveDbAccess();
            }
            
        }
        
        return Tag.EVAL_BODY_INCLUDE; 
    }
    
    /**
     * Resolves the content of the work object left by doStartTag under exclusive database access,
     * passing the parameters collected through setParam; a failure is logged and SKIP_PAGE ends
     * the rest of the page.
     */
    public int doEndTag() throws JspException
    {
        if (storyPreviewImpl != null)
        {
            storyPreviewImpl.db.beginExclusiveDbAccess();
            try
            {
                storyPreviewImpl.resolveContent(params);
            }
            catch(Exception ex)
            {
                log.error("do start tag: ", ex);
                return Tag.SKIP_PAGE;
            }
            finally
            {
                storyPreviewImpl.db.endExclusiveDbAccess();
            }
        }
            
        return Tag.EVAL_PAGE;
    }

    // Returns the quoted value that follows key in processing-instruction data
    static String getStyleParam(String data, String key)
    {
        String s = null;
        int pos;
        if ((pos = data.indexOf(key)) >= 0)
        {
            pos += key.length();
            // The character after key is taken as the quote, either ' or ", and the value runs to
            // its next occurrence: for type="text/css" href='a.css' with key href= the result is
            // a.css. It returns null when the key is absent.
            char c = data.charAt(pos++);
            int pos1 = data.indexOf(c, pos);
            s = data.substring(pos, pos1);
        }
        return s;
    }

    /**
     * Later values replace earlier ones that have the same name.
     */
    @Override
    public void setParam(String name, Object value)
    {
        if (params == null)
            params = new HashMap<String, Object>();
        params.put(name, value);
    }

}

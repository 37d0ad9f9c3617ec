/*
 * Runs a repository query for a JSP tag and exposes its results as links and web objects. The
 * query comes either from a stored query object named by dbQueryPath, which doStartTag runs, or
 * from compact query text given to doQuery(String), which is parsed to XML and run. getResultItems
 * drains the result iterator once and caches the items. getLinks and getLinked turn those cached
 * items into links and objects, and doEndTag passes the items to the nearest enclosing results
 * tag.
 */
package com.evmefen.wa.render;

import EOM.Query;
import EOM.RepositoryError;
import EOM.ResultSetItem;

import com.evmefen.eom.query.Parser;
import com.evmefen.eom.query.QueryHelper;
import com.evmefen.eom.query.ResultsIterator;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

/**
 * Manages the cluster of query nested tags.
 * Handles the alternative query tag syntaxes:
 * - embedded compact query,
 * - external eom query object.
 */
public class QueryTag extends QueryResultsTag {
	// parameters
	private int maxResultItems;
	private String dbQueryPath;
	// instance vars
	private Query eomQuery;
	/**
	 * Non-null only between running a query and first reading its items; getResultItems drains it
	 * once and then destroys it.
	 */
	private ResultsIterator resultsIterator;
	private QueryHelper queryHelper;
	
	public QueryTag() {
		super();
		log = Logger.getLogger("querytag");
	}

	private void destroyResultsIterator() {
		if(resultsIterator != null)
			try {
				resultsIterator.destroy();
			}
			catch(Exception ex) { /* ignored */ }
		resultsIterator = null;
	}
	
	/**
	 * Negative limits become 0, and 0 leaves the parsed query without a limit: for example, -5
	 * becomes 0 and setMaxResultItems is then not called on the query.
	 */
	public void setMaxResultItems(Integer maxResultItems) {
		this.maxResultItems = maxResultItems.intValue();
		if(this.maxResultItems < 0)
			this.maxResultItems = 0;
	}

	public void setDbQueryPath(String dbQueryPath) {
		this.dbQueryPath = dbQueryPath;
	}

	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();
		// State is reset because a tag instance can be reused, and the helper is rebuilt from this
		// request's database.
		eomQuery = null;
		destroyResultsIterator();
		resultsIterator = null;
		queryHelper = null;
		
		try {
			if(queryHelper == null)
				queryHelper = new QueryHelper(rctx.dbh.eomDb);
			if(dbQueryPath != null && eomQuery == null) {
				EomDbObject dbobj = new EomDbObject(rctx.dbh.eomDb, dbQueryPath);
				if((eomQuery = EOM.QueryHelper.narrow(dbobj.getEomObject())) != null)
					doQuery();
				else
					log.error("no query for: " + dbQueryPath);
			}
		}
		catch(Exception ex) {
			log.error("doStartTag: ", ex);
		}
		return Tag.EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		Tag t;
		// find parent results tag reference
		for(t = getParent(); t != null; t = t.getParent()) {
			if(t instanceof QueryResultsTag) {
				((QueryResultsTag)t).add(getResultItems());
				break;
			}
		}
		
		try {
			if(eomQuery != null && dbQueryPath == null)
				eomQuery.destroy();
		}
		catch(Exception ex) { /* ignored */ }
		destroyResultsIterator();
		
		return Tag.EVAL_PAGE;
	}

	/**
	 * Execute the query.
	 */
	 private void doQuery() {
		// Timing and the result count are measured only when debug logging is on.
		destroyResultsIterator();
		resultsIterator = null;
		try {
			long startMillis = 0;
			if(log.isDebugEnabled())
				startMillis = System.currentTimeMillis();
			resultsIterator = queryHelper.doQuery(eomQuery);
			if(log.isDebugEnabled()) {
				long dt = System.currentTimeMillis() - startMillis;
				StringBuffer sb = new StringBuffer();
				sb.append("***** query: count: ");
				sb.append(resultsIterator.size());
				sb.append(", ms: ");
				sb.append(dt);
				log.debug(sb);
			}
		}
		catch(Exception ex) {
			log.error("doQuery: ", ex);
		}
	}
	
	 /**
	  * Process the embedded query.
	  * @param compactQuery The query text.
	  */
	 public void doQuery(String compactQuery) {
		// Null input is ignored; otherwise any earlier iterator is dropped, and the embedded text
		// runs only when no stored query path is set.
		if(compactQuery != null) {
			compactQuery = compactQuery.trim();
			destroyResultsIterator();
			resultsIterator = null;
			if(dbQueryPath == null) {
				String querystr = null;
				try {
					if(log.isDebugEnabled())
						log.debug("input query string: \n" + compactQuery);
					com.evmefen.eom.query.Query q = new com.evmefen.eom.query.Query();
					Parser parser = new Parser(q);
					if(maxResultItems > 0)
						q.setMaxResultItems(maxResultItems);
					// The compact text is parsed as ISO-8859-1 bytes and serialised to UTF-8 XML
					// for the helper; if parsing fails, querystr is still null in the error logs.
					parser.parse(compactQuery.getBytes("ISO-8859-1"), null);
					querystr = q.serialise("UTF-8");
					if(log.isDebugEnabled())
						log.debug("query XML string: \n" + querystr);
					long startMillis = 0;
					if(log.isDebugEnabled())
						startMillis = System.currentTimeMillis();
					resultsIterator = queryHelper.doQuery(querystr);
					if(log.isDebugEnabled()) {
						long dt = System.currentTimeMillis() - startMillis;
						StringBuffer sb = new StringBuffer();
						sb.append("***** query: ms: ");
						sb.append(dt);
						log.debug(sb);
					}
				}
				catch(RepositoryError ex) {
					StringBuffer sb = new StringBuffer();
					sb.append("doQuery: query string:\n");
					sb.append(querystr);
					sb.append("\nRepositorError: ");
					EomDb.getRepositoryError(ex, sb);
					log.error(sb.toString(), ex);
				}
				catch(Exception ex) {
					log.error("query XML string: \n" + querystr);
					log.error("doQuery: ", ex);
				}
			}
			else {
				if(log.isDebugEnabled())
					log.debug("dbQueryPath found - embedded query skipped");
			}
		}
	}

	//
	// implementation of WebZone
	//
	
	/**
	 * Sets query tag as current.
	 */
	@Override
	public WebZone getCurrentZone() {
		return this;
	}
	
	@Override
	public int getLinksCount() {
		return getResultItems().length;
	}	

	@Override
	public WebLink[] getLinksArray() {
		return getLinks();
	}

	/**
	 * @return Array of WebLinks.
	 */
	@Override
	public WebLink[] getLinks() {
		// Links are built once and cached, numbered from 1; webObjects is filled in the same pass,
		// so a later getLinked reuses those objects.
		if(items != null)
			return items;
		getResultItems();	// warning: stores resultItems here
		items = new WebLink[resultItems.length];
		webObjects = new WebObjectImpl[resultItems.length];
		try {
			EomDbHelperImpl dbh = rctx.dbh;
			for(int j = 0; j < resultItems.length; j++) {
				items[j] = new QueryLinkImpl(j + 1, webObjects[j] = dbh.getWebObjectImpl(resultItems[j]));
			}
			return items;
		}
		catch(Exception ex) {
			log.error("getLinks: ", ex);
		}
		return items = new WebLink[0];
	}

	@Override
	protected ResultSetItem[] getResultItems(boolean all) {
		// Unless all is set, at most maxItems are read: for example, maxItems 10 with 25 results
		// keeps the first 10, and the rest are discarded when the iterator is destroyed.
		if(resultItems != null)
			return resultItems;
		if(resultsIterator != null) {
			ArrayList al = new ArrayList();
			try {
				ResultSetItem rsi;
				for(int j = 0; (all || j < maxItems) && (rsi = resultsIterator.next()) != null; j++) {
					al.add(rsi);
				}
				// destroy the iterator
				destroyResultsIterator();
				resultsIterator = null;
				return (ResultSetItem[])al.toArray(resultItems = new ResultSetItem[al.size()]);
			}
			catch(Exception ex) {
				log.error("getResultItems: ", ex);
			}
		}
		// With no iterator or a read failure, an empty array is cached, so later calls return no
		// items.
		return resultItems = new ResultSetItem[0];
	}

	/**
	 * Returns WebLinks in the query by list sequence number.
	 * @param sequence int The list sequence numbers starting by 1.
	 * @return WebLink[] The link object set.
	 */
	@Override
	public WebLink[] getLinks(int sequence) {
		// Only one list exists here, so any sequence other than 1 returns null.
		if(sequence == 1)
			return getLinks();
		return null;
	}

	@Override
	public WebObject[] getLinked() {
		if(webObjects != null)
			return webObjects;
		getResultItems();
		webObjects = new WebObjectImpl[resultItems.length];
		try {
			EomDbHelperImpl dbh = rctx.dbh;
			for(int j = 0; j < resultItems.length; j++)
				webObjects[j] = dbh.getWebObjectImpl(resultItems[j]);
			return webObjects;
		}
		catch(Exception ex) {
			log.error("getLinked: ", ex);
		}
		return webObjects = new WebObjectImpl[0];
	}
}

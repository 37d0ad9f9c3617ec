package com.evmefen.wa.util;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.PageAccessoriesImpl;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.siteconfig.WorkFolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Page accessories files read from the repository, cached by path and read again when the file's
 * modification time has changed. A work folder of the site configuration may name its own file;
 * otherwise the default path given at construction is used.
 */
public class PageAccessoriesCache {

	static final Logger log = Logger.getLogger("cfgcache");

	final String defaultPath;
	private final Map<String, PropertyCache.Entry<PageAccessories>> cache =
		new HashMap<String, PropertyCache.Entry<PageAccessories>>();

	/** defaultPath: repository path of the default page accessories file. */
	public PageAccessoriesCache(String defaultPath) {
		this.defaultPath = defaultPath;
	}

	/** The page accessories at path (null: the default path); throws when missing or bad. */
	public PageAccessories getPageAccessories(String path, EomDb db) throws Exception {
		if(path == null || path.length() == 0) {
			path = defaultPath;
		}
		int modified = PropertyCache.getModificationTime(path, db);
		synchronized(cache) {
			PropertyCache.Entry<PageAccessories> e = cache.get(path);
			if(e != null && e.modified == modified) {
				return e.value;
			}
		}
		PageAccessoriesImpl pa = new PageAccessoriesImpl();
		pa.load(path, db);
		synchronized(cache) {
			cache.put(path, new PropertyCache.Entry<PageAccessories>(modified, pa));
		}
		if(log.isDebugEnabled()) {
			log.debug("loaded " + path);
		}
		return pa;
	}

	/**
	 * The page accessories of a work folder (its name path, as kept in the system metadata
	 * "workFolder"): the file the work folder or its parents name in the site configuration, or
	 * the default one. A site configuration that cannot be read is logged and the default is used.
	 */
	public PageAccessories getPageAccessories(String workFolder, SiteConfigCache siteConfigCache, EomDb db) throws Exception {
		String path = null;
		if(workFolder != null && workFolder.length() > 0 && siteConfigCache != null) {
			try {
				SiteConfig sc = siteConfigCache.getSiteConfig(db.getUserName(), db);
				WorkFolder wf = sc.getWorkFolder(workFolder);
				if(wf != null) {
					path = wf.getPageAccessoriesPath();
				}
			}
			catch(Exception ex) {
				log.error("site configuration for work folder " + workFolder + ": " + EomDb.getError(ex));
			}
		}
		return getPageAccessories(path, db);
	}
}

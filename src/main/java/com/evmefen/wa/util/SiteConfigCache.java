package com.evmefen.wa.util;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The site configuration file, read from the repository and cached, with one resolved SiteConfig
 * per user. Everything is read again when the file's modification time has changed.
 */
public class SiteConfigCache {

	static final Logger log = Logger.getLogger("cfgcache");

	final String path;
	private int modified;
	private Property root;
	private final Map<String, SiteConfig> byUser = new HashMap<String, SiteConfig>();

	/** path: repository path of the site configuration file. */
	public SiteConfigCache(String path) {
		this.path = path;
	}

	/** The site configuration as seen by userName; throws when the file is missing or bad. */
	public SiteConfig getSiteConfig(String userName, EomDb db) throws Exception {
		int m = PropertyCache.getModificationTime(path, db);
		Property r;
		synchronized(this) {
			if(root == null || m != modified) {
				root = null;
				byUser.clear();
			}
			else {
				SiteConfig sc = byUser.get(key(userName));
				if(sc != null) {
					return sc;
				}
			}
			r = root;
		}
		if(r == null) {
			r = Property.parse(PropertyCache.readContent(path, db));
			if(log.isDebugEnabled()) {
				log.debug("loaded " + path);
			}
		}
		SiteConfig sc = new SiteConfig(r, userName);
		synchronized(this) {
			if(root == null || m != modified) {
				root = r;
				modified = m;
				byUser.clear();
			}
			byUser.put(key(userName), sc);
		}
		return sc;
	}

	private static String key(String userName) {
		return userName == null ? "" : userName;
	}
}

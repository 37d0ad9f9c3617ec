package com.evmefen.wa.util;

import com.evmefen.siteconfig.Property;

import EOM.FileSystemObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Configuration files read from the repository as Property trees, cached by path. An entry is
 * read again when the file's modification time has changed.
 */
public class PropertyCache {

	static final Logger log = Logger.getLogger("cfgcache");

	/** A cached value and the modification time of the file it was read from. */
	static class Entry<T> {
		final int modified;
		final T value;

		Entry(int modified, T value) {
			this.modified = modified;
			this.value = value;
		}
	}

	private final Map<String, Entry<Property>> cache = new HashMap<String, Entry<Property>>();

	public PropertyCache() {
	}

	/** The root element of the configuration file at path; throws when it is missing or bad. */
	public Property getProperty(String path, EomDb db) throws Exception {
		int modified = getModificationTime(path, db);
		synchronized(cache) {
			Entry<Property> e = cache.get(path);
			if(e != null && e.modified == modified) {
				return e.value;
			}
		}
		byte[] buf = readContent(path, db);
		Property p = Property.parse(buf);
		synchronized(cache) {
			cache.put(path, new Entry<Property>(modified, p));
		}
		if(log.isDebugEnabled()) {
			log.debug("loaded " + path);
		}
		return p;
	}

	/** The modification time (seconds) of the repository object at path; throws when missing. */
	static int getModificationTime(String path, EomDb db) throws Exception {
		if(path == null || path.length() == 0) {
			throw new Exception("no configuration path");
		}
		FileSystemObject fso = db.getFileSystemAdmin().get_object_with_uri(path);
		if(fso == null) {
			throw new Exception("configuration file not found: " + path);
		}
		return fso.get_object_info().modified;
	}

	static byte[] readContent(String path, EomDb db) throws Exception {
		byte[] buf = db.getContentByPath(path);
		if(buf == null) {
			throw new Exception("configuration file not found: " + path);
		}
		return buf;
	}
}

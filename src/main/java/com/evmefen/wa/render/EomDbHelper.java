package com.evmefen.wa.render;

import EOM.Session;

import com.evmefen.wa.util.EomDb;

/**
 * Session-bound access to web objects: one repository session (an EomDb) and the web types its
 * objects are rendered with.
 */
public interface EomDbHelper {
    EomDb getEomDb();
    Session getSession();
    /** The object with that uuid, or null when there is none. */
    WebObject getWebObjectByUuid(String uuid);
    /** The object with that loid ("a.b.c"), or null when there is none. */
    WebObject getWebObjectByLoid(String loid);
    /** The object at that repository path, or null when there is none. */
    WebObject getWebObjectByPath(String path);
    void setWebTypes(WebTypes webTypes);
}

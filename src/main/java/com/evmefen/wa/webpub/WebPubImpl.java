/*
 * Publishes one object from a source repository into a destination repository, along with the
 * linked, hyperlinked and family objects that have changed, or unpublishes a single object. pub
 * starts a Worker thread, which builds a graph of PubItem entries from the root, collects
 * correlations, takes in-process locks and optionally repository locks, and runs any configured
 * actions. It then copies content and container links (members of cycles first, then the rest in
 * DFS order), syncs correlations, checks the copies in and writes usage tickets whose "last" time
 * drives the next change check. All per-run state lives in one Work object shared by these steps:
 * uuidToPubItem keeps one PubItem per source object, and pubset names the items actually copied.
 * The caller waits up to the configured run time and then raises workerTimedOut, which the worker
 * polls between phases; a timeout or failure after graph building rolls back every item in pubset.
 */
package com.evmefen.wa.webpub;

import EOM.AlreadyLinked;
import EOM.CorrelationItem;
import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.DuplicatedName;
import EOM.EntityAdmin;
import EOM.EntityAdminHelper;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.FormatLinkRole;
import EOM.FormatLinkRoleHelper;
import EOM.InvalidURI;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.ObjectInfo;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ObjectTypeAdmin;
import EOM.ObjectTypeAdminHelper;
import EOM.Permission;
import EOM.PermissionDenied;
import EOM.PermissionType;
import EOM.PrincipalNameEx;
import EOM.RelationshipAdmin;
import EOM.RelationshipRole;
import EOM.RelationshipRoleHelper;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.Session;
import EOM.VersionItem;
import EOM.VersionableContent;
import EOM.VersionableContentHelper;
import EOM._Object;
import EOM._ObjectHelper;

import com.evmefen.eom.tickets.UsageTicket;
import com.evmefen.eom.tickets.UsageTickets;
import com.evmefen.eom.tickets.UsageTicketsFactory;
import com.evmefen.wa.graph.Gal;
import com.evmefen.wa.graph.Graph;
import com.evmefen.wa.graph.Gv;
import com.evmefen.wa.graph.Ll;
import com.evmefen.wa.graph.Ln;
import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.render.EomDbHelperImpl;
import com.evmefen.wa.render.Hyperlinks;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.render.WebTypes;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.EomObjectId;
import com.evmefen.wa.util.Http;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.Locker;
import com.evmefen.wa.util.SessionPool;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.omg.CORBA.ORB;
import org.w3c.dom.Document;

/**
 * Holds only the configuration across calls; every call to pub builds a fresh Work and Worker, so
 * the state of one run never sits in fields of this class.
 */
public class WebPubImpl
{
    /**
     * Single logger shared by every nested class; several methods check isDebugEnabled before
     * building long debug strings.
     */
    static final Logger log = Logger.getLogger("webpub");

                    static final boolean USE_DWP_LINKS      = true;

    public          static final boolean SIMULATE           = false;

                    static final boolean PERF               = true;
                    static final boolean TRACE_PUB          = true;
                    static final boolean TRACE_GRAPH        = false;
                    static final boolean CREATE_DOT_FILE    = false;
                    static final boolean TRACE_LL           = false;

                    static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";

                    /**
                     * Only the length of this pattern is used here (14 characters). A ticket
                     * "last" value of any other length is never parsed, and needsPublication then
                     * treats the object as fully changed.
                     */
                    static final String METADATA_DATE_FORMAT    = "yyyyMMddHHmmss";
                    /**
                     * Usage ticket type written on both the source and the destination after each
                     * copy; its "last" entry holds the publication time that needsPublication
                     * compares with the source times.
                     */
                    static final String TICKET_TYPE             = "WebCopy";
                    static final String TICKET_DATA_LAST        = "last";

                    /**
                     * Extra ticket type written on both sides only in an unpublish run, with a
                     * "time" entry and a "user" entry holding the publishing user's name.
                     */
                    static final String TICKET_TYPE_UNPUBLISHED = "WebPubUnpublished";
                    static final String TICKET_DATA_TIME        = "time";
                    static final String TICKET_DATA_USER        = "user";

    /**
     * Set once by the constructor. Worker.run copies it into Work.config so that the static
     * helpers can reach it through the Work they are given.
     */
    Config  config;

    /**
     * Guards the registration of the XPath extension functions in the constructor.
     */
    boolean xpfRegistered;

    public boolean simulationMode = false;

    /**
     * Thrown by the worker between phases once pub has set workerTimedOut; run catches it, rolls
     * back and reports "timeout".
     */
    static class TimeoutException extends Exception
    {
    }

    /**
     * Raised by checkAssertions for a failing assertion marked abortOnFailure. It carries the
     * assertion, for its message and predicate, and the item, so run can fill the abortMessage
     * template from that item's object.
     */
    static class FailedAssertion extends Exception
    {
        Config.Assertion assertion;
        PubItem pubItem;

        FailedAssertion(Config.Assertion assertion, PubItem pubItem)
        {
            super(assertion.message);
            this.assertion = assertion;
            this.pubItem = pubItem;
        }
    }

    /**
     * Raised by buildGraphUnpublish when containers still link to the object. objs lists those
     * containers, and run reports each one with the unpublishItemMessage template or an "unlink
     * from" line.
     */
    static class UnpublishException extends Exception
    {
        PubItem pubItem;
        WebObject[] objs;

        UnpublishException(PubItem pubItem, WebObject[] objs)
        {
            this.pubItem = pubItem;
            this.objs = objs;
        }
    }

    /**
     * Signals that an unpublish was requested for an object with no destination copy; run turns it
     * into an ordinary no-change message, not an error.
     */
    static class NoUnpublishNeeded extends Exception
    {
        PubItem pubItem;

        NoUnpublishNeeded(PubItem pubItem)
        {
            this.pubItem = pubItem;
        }
    }

    /**
     * A non-fatal note tied to an item. It is queued when an assertion without abortOnFailure
     * fails or a copy action skips the object, and run places these first in the returned
     * messages.
     */
    static class Message
    {
        PubItem pubItem;
        String message;

        Message(PubItem pubItem, String message)
        {
            this.pubItem = pubItem;
            this.message = message;
        }
    }

    /**
     * One entry of a singly linked stack of start times used for the performance trace; next
     * points to the enclosing mark.
     */
    static class Mark
    {
        Mark next;
        long time;

        Mark(Mark next, long time)
        {
            this.next = next;
            this.time = time;
        }
    }

    /**
     * All mutable state of one publication run, created by pub and filled by Worker.run. The item
     * methods below work on toBePublished, which exists only after graph building has turned
     * toBePublishedAL into an array.
     */
    static class Work
    {
        /**
         * Copied from config by pub. When true, each PubItem records its family uuid and
         * buildGraph follows family members one level deep.
         */
        boolean includeStoryFamilies;

        /**
         * Set by run from the unpublish assertion. It switches graph building, the action calls,
         * copyLinks, rollback and the usage tickets to the unpublish path.
         */
        boolean unpublish;
        /**
         * Written by the caller's thread in pub and read by the worker thread between phases, so
         * it must be volatile for the worker to see the change.
         */
        volatile boolean workerTimedOut;
        Config config;
        String sourceUserName;
        EomDbHelperImpl dbh;
        /**
         * Destination helper; tdb below is its EomDb. dbh above is the source side, the helper
         * passed in by the caller.
         */
        EomDbHelperImpl tdbh;
        EomDb tdb;
        RepositoryAdmin ra;
        EntityAdmin     ea;
        ObjectTypeAdmin tota;
        RelationshipAdmin trela;
        LinkAdmin       dlinka;
        FileSystemAdmin destFsa;
        String channels;
        Graph graph;
        HashSet visited; // boolean has been visited
        HashSet pubset; // boolean is to be copied (only objects in this set are copied) 
        UsageTicketsFactory usageTicketsFactory;
        /**
         * Filled in visiting order by buildGraph or buildGraphUnpublish. run copies it into
         * toBePublished and then nulls it, so no item can be added after graph building.
         */
        ArrayList toBePublishedAL = new ArrayList();
        PubItem[] toBePublished;
        HashMap uuidToPubItem = new HashMap(); // UUID.toString -> PubItem
        /**
         * Both maps are keyed by Correlation.id. buildCorrelations sets both to null on failure,
         * which makes copyCorrelations do nothing.
         */
        HashMap sourceCorrelations = new HashMap(); // id -> Correlation
        HashMap destCorrelations = new HashMap(); // id -> Correlation
        HashMap uuidToObject = new HashMap(); // UUID.toString -> _Object
        /**
         * Items whose source object dblockObjects locked itself; only these are unlocked by
         * dbunlockObjects, so locks held before the run are left alone.
         */
        HashSet dblockedObjects;
        ArrayList errors;
        ArrayList messages;

        /**
         * Text built by popMark and logged once at the end of run.
         */
        StringBuffer perf;
        Mark mark;

        /**
         * Number of correlations created or destroyed by copyCorrelations. A non-zero count lets
         * run report a correlation-only change when no object was published.
         */
        int correlationChanges;

        /**
         * Starts a timed section. Each pushMark must be matched by a popMark; a section left open
         * by an exception stays on the stack until run unwinds it in its finally block.
         */
        void pushMark()
        {
            mark = new Mark(mark, System.currentTimeMillis());
        }

        /**
         * Appends a line indented two spaces for each open mark (the one being closed included),
         * then msg and the milliseconds since the matching pushMark, and pops. Example: with the
         * run mark and one inner mark open, a 120 ms lock phase prints four spaces and
         * "lockObjects: 120".
         */
        void popMark(String msg)
        {
            long t = System.currentTimeMillis();

            perf.append('\n');

            for(Mark n = mark; n != null; n = n.next)
            {
                perf.append("  ");
            }

            perf.append(msg);
            perf.append(": ");
            perf.append(t - mark.time);

            mark = mark.next;
        }

        /**
         * The list is created on first use, so messages stays null when nothing was queued; run
         * tests for null before counting warnings.
         */
        void queueMessage(Message s)
        {
            if(messages == null)
            {
                messages = new ArrayList();
            }

            messages.add(s);
        }

        /**
         * Returns the same PubItem for a uuid for the whole run, so an object reached through
         * several links shares one set of flags such as destIsNew and contentDone. Creating it
         * reads fresh object info from the repository, which can throw.
         */
        PubItem obtainPubItem(WebObject obj) throws PermissionDenied, RepositoryError
        {
            String uuid = obj.getUuid();

            PubItem pi = (PubItem) uuidToPubItem.get(uuid);

            if(pi != null)
            {
                return pi;
            }

            pi = new PubItem(obj, uuid, this);

            uuidToPubItem.put(uuid, pi);

            return pi;
        }

        /**
         * Resolves a path in the destination file system. An InvalidURI means nothing is there and
         * gives null rather than an error.
         */
        WebObjectImpl getDestObjByPath(String path) throws Exception
        {
            try
            {
                return new WebObjectImpl(
                    tdbh, FileHelper.narrow(
                                destFsa.get_object_with_uri(path)));
            }
            catch(InvalidURI ex)
            {
                return null;
            }
        }

        /**
         * Looks the uuid up through the destination's "eom:/uuids/" URI. validateFile destroys a
         * discarded copy and returns null, so the caller treats the object as new; a non-file
         * object raises an exception.
         */
        WebObjectImpl getDestObjByUUID(String uuid) throws Exception
        {
            try
            {
                File file = FileHelper.narrow(
                                ra.get_entity_with_uri("eom:/uuids/" + uuid));

                EomDb tdb = tdbh.getEomDb();

                EomDbObject o = new EomDbObject(tdb, file);

                o = validateFile(o, uuid);

                if(o == null)
                {
                    return null;
                }

                return new WebObjectImpl(tdbh, o);
            }
            catch(InvalidURI ex)
            {
                return null;
            }
        }

        /**
         * Returns the last ticket of the given type on the object, or null when there is none or
         * reading fails. Failures are logged, never thrown, so callers fall back to creating a
         * fresh ticket.
         */
        UsageTicket getWebCopyUsageTicket(WebObject wo, String ticketType)
        {
            UsageTicket ticket = null;

            try
            {
                UsageTickets tickets;
                UsageTicket[] ta;

                if(    (tickets = usageTicketsFactory.create(
                                        wo.getObjectInfo().usage_tickets)) != null
                    && (ta = tickets.getByType(ticketType)) != null
                    && ta.length > 0) // we take the last one
                {
                    ticket = ta[ta.length - 1];
                }
            }
            catch(Exception ex)
            {
                ticket = null;
                log.error("getWebCopyUsageTicket: ", ex);
            }

            return ticket;
        }

        // replaces ${path}, ${uuid}, ${loid} and ${message} in subst
        String interpolateMessage(String subst, String message, WebObject wo)
        {
            // A null template gives null. Unknown keys, and ${message} with a null message,
            // produce nothing; an exception while reading the object is written into the text.
            // Example: "${path}: ${message}" with path "/a/b.xml" and message "x" gives "/a/b.xml:
            // x".
            if(subst == null)
            {
                return subst;
            }

            String STOK = "${";
            String ETOK = "}";
            int len = subst.length();

        int start = 0;

        StringBuffer out = new StringBuffer();

        int pos;

        // Each pass copies the text before the next "${". If no "}" follows, the literal "${" is
        // kept and scanning resumes after it. Example: "a${b" comes out as "a${b", the "b" being
        // copied by the tail step below.
        while(start < len && (pos = subst.indexOf(STOK, start)) >= start)
        {
            if(pos > start)
            {
                out.append(subst.substring(start, pos));
            }

            start = pos + STOK.length();

            if((pos = subst.indexOf(ETOK, start)) >= start)
            {
                String key = subst.substring(start, pos);

                start = pos + ETOK.length();

                try
                {
                    if(key.equals("path"))
                    {
                        out.append(wo.getPath());
                    }
                    else if(key.equals("uuid"))
                    {
                        out.append(wo.getUuid());
                    }
                    else if(key.equals("loid"))
                    {
                        out.append(wo.getLoid());
                    }
                    else if(key.equals("message") && message != null)
                    {
                        out.append(message);
                    }
                }
                catch(Exception ex)
                {
                    out.append("exception: " + ex);
                }
            }
            else
            {
                out.append(STOK);
            }
        }

        // Copies any text after the last placeholder.
        if(start < len)
        {
            out.append(subst.substring(start, len));
        }

        return out.toString();
    }

    /**
     * Locks in the source repository every object in pubset that nobody holds yet, so it cannot
     * change while it is copied. An object already locked by another user is dropped from pubset
     * and its in-process lock released. ObjectLockedByMe leaves it unrecorded, and any other error
     * aborts the run.
     */
    void dblockObjects() throws Exception
    {
        dblockedObjects = new HashSet();

        for(int j = 0; j < toBePublished.length; ++j)
        {
            PubItem pi = toBePublished[j];

            // locker is empty only for unlocked objects. Objects locked by the publishing user
            // read "SESSION_OWNER" and are not locked again.
            if( pi.sourceObjInfo.locker.length() == 0
                && pubset.contains(pi.sourceLoid))
            {
                if(log.isDebugEnabled())
                {
                    log.debug("dblock: " + pi.path);
                }

                try
                {
                    _Object o = pi.sourceObj.getEomFile();

                    o.lock();

                    // Recorded before the info refresh so a failure there still leaves the lock
                    // registered for dbunlockObjects.
                    dblockedObjects.add(pi);

                    // Re-reads the info so the locker now shows the session owner, which later
                    // locker checks let through.
                    pi.getObjectInfoFresh(this);
                }
                catch(ObjectLocked ex)
                {
                    // log and ignore, we will do our best

                    log.error("dblock: already locked: " + pi.path);

                    // Without this the object would be copied while another user holds it;
                    // clearing destIsLocked keeps unlockObjects from releasing the lock twice.
                    pubset.remove(pi.sourceLoid);

                    pi.destIsLocked = false;

                    Locker.unlock(pi.sourceLoid);
                }
                catch(ObjectLockedByMe ex)
                {
                    // don't lock, all is fine as is
                }
                catch(Exception ex)
                {
                    String s = "dblock ("
                                + pi.path + "): " + getExceptionString(ex);

                    log.error(s);

                    throw new Exception(s);
                }
            }
        }
    }

    /**
     * Releases the repository locks taken by dblockObjects, logging and moving on after each
     * failure. run calls it on success and again in its finally block only while dblockedObjects
     * is non-null, so the set is nulled after the first call.
     */
    void dbunlockObjects()
    {
        log.debug("dbunlock");

        if(dblockedObjects != null)
        {
            Iterator it = dblockedObjects.iterator();

            while(it.hasNext())
            {
                try
                {
                    PubItem pi = (PubItem) it.next();

                    _Object o = pi.sourceObj.getEomFile();

                    o.unlock();

                    // create a new timestamp. Tiny time-shift. May be good

                    if(pi.timestamp != null)
                    {
                        // Only items that had a copy step carry a timestamp. updateUsageTickets
                        // writes this later time as the "last" publication, and needsPublication
                        // compares it with the modification time next run.
                        pi.timestamp = new Date();
                    }
                    // else: it means than this method is being called after an abnormal return from pub()
                }
                catch(Exception ex)
                {
                    log.error("dbunlock: " + getExceptionString(ex));
                }
            }
        }
    }

    /**
     * Tells copy action j that a block has ended by calling beforeCopy with null. Exceptions are
     * only logged, so one action cannot stop the run here.
     */
    void endOfObjectsBlock(int j)
    {
        try
        {
            // null: special case, last block processed

            config.copyActions[j].beforeCopy(null);
        }
        catch(Exception ex)
        {
            log.error(
                "beforeCopy: (action: " + config.copyActionNames[j]
                + "): unexpected exception when calling with null: " + ex);
        }
    }

    /**
     * A cloned source session used by concurrent copy actions. sid is the session id taken from
     * the IOR of the clone's session.
     */
    class CaSession
    {
        EomDbHelperImpl dbh;
        ORB orb;
        int sid;

        CaSession(EomDbHelperImpl dbh, ORB orb) throws Exception
        {
            this.dbh = dbh;
            this.orb = orb;

            sid = new IOR(orb.object_to_string(dbh.getSession()))
                        .getEomObjectId().getSessionId();
        }

        /**
         * Rebinds an object to this session by copying its IOR with the session id replaced and
         * narrowing the result, so an action works on the same object through its own session.
         */
        WebObject getWebObject(WebObject wo) throws Exception
        {
            IOR ior = new IOR(wo.getObjectIOR());

            ior.replaceEomSessionId(sid);

            return new WebObjectImpl(
                        dbh,
                        _ObjectHelper.narrow(
                            orb.string_to_object(ior.toString())));
        }
    }

    /**
     * Calls beforeCopy of every configured copy action on each item in pubset, with actions in
     * config order and items in toBePublished order. With copyActionsConcurrency, items are spread
     * over cloned sessions and beforeCopy(null) ends each block. A SkipObjectException drops the
     * item from pubset and queues its message. The finally block closes the clones and reloads
     * every item's info, because actions may have changed the source.
     */
    void callCopyActions() throws Exception
    {
        if(log.isDebugEnabled())
        {
            log.debug("callCopyActions start");
        }

        CaSession[] caSessions = null;

        try
        {

        int maxConcurrentSessions;

        if(config.copyActionsConcurrency)
        {
            // initialise a vector of EomDbHelperImpl pubset size
            // or maxConcurrentSessions size

            maxConcurrentSessions = config.maxConcurrentSessions;

            // A limit of zero or less, or one larger than the number of items to copy, is clamped
            // to pubset.size(). Example: a limit of 8 with 3 items in pubset gives 3 sessions.
            if(    maxConcurrentSessions <= 0
                || maxConcurrentSessions > pubset.size())
            {
                maxConcurrentSessions = pubset.size();
            }

            log.debug(
                "@=== effective maxConcurrentSessions: "
                    + maxConcurrentSessions);

            caSessions = new CaSession[maxConcurrentSessions];

            ORB orb = dbh.getEomDb().getOrb();

            // copy the (Web)EomDbHelperImpl to each Session:
            // the objects are reached through their IORs
            // with the session id of the copied session

            for(int j = 0; j < caSessions.length; ++j)
            {
                // Each clone becomes its own session; clone() is cast back to the helper type the
                // rest of the method uses.
                if((caSessions[j] = new CaSession((EomDbHelperImpl)(dbh.clone()), orb)) == null)
                {
                    throw new Exception("cannot copy the source session");
                }
            }

            // associate a session to each pub item

            for(int j = 0; j < toBePublished.length; ++j)
            {
                PubItem pi = toBePublished[j];

                if(pubset.contains(pi.sourceLoid))
                {
                    // Sessions are assigned round-robin by position in toBePublished, not by
                    // position among pubset items. Example: five items with two sessions use
                    // sessions 0, 1, 0, 1, 0.
                    CaSession caSession = caSessions[j % maxConcurrentSessions];

                    pi.copyActionsDbh = caSession.dbh;

                    pi.copyActionsObj = caSession.getWebObject(pi.sourceObj);
                }
            }
        }
        else
        {
            // Without concurrency no blocks are counted, so this value only keeps the variable
            // assigned.
            maxConcurrentSessions = toBePublished.length;

            // load a reference to the existing var

            for(int j = 0; j < toBePublished.length; ++j)
            {
                PubItem pi = toBePublished[j];

                if(pubset.contains(pi.sourceLoid))
                {
                    // Without concurrency every action works through the publishing session and
                    // the original objects.
                    pi.copyActionsDbh = dbh;

                    pi.copyActionsObj = pi.sourceObj;
                }
            }
        }


        // call the action methods

        for(int j = 0; j < config.copyActions.length; ++j)
        {
            if(config.copyActions[j] != null)
            {
                int blockCount = 0;

                for(int k = 0; k < toBePublished.length; ++k)
                {
                    PubItem pi = toBePublished[k];

                    // copyActionsObj is set only for items in pubset and is cleared once an action
                    // skips the item, so later actions do not see it.
                    if(pi.copyActionsObj != null)
                    {
                        try
                        {
                            config.copyActions[j].beforeCopy(pi.copyActionsObj);
                        }
                        catch(SkipObjectException ex)
                        {
                            log.info(
                                "SkipObjectException(" + config.copyActionNames[j] + "): "
                                    + pi.path + ": " + ex.getMessage());

                            queueMessage(new Message(pi, ex.getMessage()));

                            // A skipped item leaves pubset, so it is neither copied nor rolled
                            // back; both phases follow pubset.
                            pubset.remove(pi.sourceLoid);

                            pi.copyActionsObj = null;
                        }
                        catch(Exception ex)
                        {
                            log.info("beforeCopy: (action " + config.copyActionNames[j]
                                        + "): " + pi.path
                                            + " unexpected exception: " + ex);
                        }

                        // After every maxConcurrentSessions calls, beforeCopy(null) closes a
                        // block. Example: five calls with two sessions close blocks after calls 2
                        // and 4, and the residual check below closes the fifth.
                        if(config.copyActionsConcurrency)
                        {
                            ++blockCount;

                            if(blockCount % maxConcurrentSessions == 0)
                            {
                                log.debug("@=== end of full block, count: " + blockCount);

                                endOfObjectsBlock(j);
                            }
                        }
                    }
                }


                // residual block

                if(config.copyActionsConcurrency)
                {
                    // Closes a trailing block shorter than the session count; a count that is an
                    // exact multiple was already closed inside the loop.
                    if(blockCount > 0 && blockCount % maxConcurrentSessions != 0)
                    {
                        log.debug("@=== end of partial block, count: " + blockCount);

                        endOfObjectsBlock(j);
                    }
                }
            }
        }


        }
        finally
        {
            // close concurrency sessions

            if(caSessions != null)
            {
                for(int j = 0; j < caSessions.length; ++j)
                {
                    // Closing in finally means the clones are released even when an action loop
                    // throws.
                    if(    caSessions[j] != null
                        && caSessions[j].dbh != null)
                    {
                        caSessions[j].dbh.closeSession();
                    }
                }
            }

            // clear references

            for(int j = 0; j < toBePublished.length; ++j)
            {
                PubItem pi = toBePublished[j];

                pi.copyActionsDbh = null;
                pi.copyActionsObj = null;

                // refetch the info and flush the cache
                // for next phase (copy content/links)

                pi.sourceObj.clearCache();
                // Fresh info is read after clearCache so the copy phase sees the attributes and
                // lock state the actions may have written.
                pi.getObjectInfoFresh(this);

                pi.sourceDbMetadata = null; // may have been touched by the actions
                // With the buffer cleared, copyContent reads the source file again instead of
                // writing bytes captured before the actions ran.
                pi.sourceContent = null;
                pi.sourceContentDocument = null;
            }
        }

        if(log.isDebugEnabled())
        {
            log.debug("callCopyActions end");
        }
    }

    /**
     * Gives every copy action a rollbackCopy call for each item still in pubset, so items an
     * action skipped are not rolled back. Each failure is logged and the loops go on.
     */
    void rollbackCopyActions() throws Exception
    {
        if(log.isDebugEnabled())
        {
            log.debug("rollbackCopyActions start");
        }

        for(int j = 0; j < config.copyActions.length; ++j)
        {
            if(config.copyActions[j] != null)
            {
                for(int k = 0; k < toBePublished.length; ++k)
                {
                    PubItem pi = toBePublished[k];

                    if(pubset.contains(pi.sourceLoid))
                    {
                        try
                        {
                            config.copyActions[j].rollbackCopy(pi.sourceObj);
                        }
                        catch(Exception ex)
                        {
                            log.info("rollbackCopy: (action " + config.copyActionNames[j]
                                        + "): " + pi.path
                                            + " unexpected exception: " + ex);
                        }
                    }
                }
            }
        }

        if(log.isDebugEnabled())
        {
            log.debug("rollbackCopyActions end");
        }
    }

    /**
     * Calls the configured unpublish action on every item in pubset (in an unpublish run, only the
     * root). Does nothing when no action is configured, and logs failures per item.
     */
    void callUnpublishAction() throws Exception
    {
        if(config.unpublishAction != null)
        {
            if(log.isDebugEnabled())
            {
                log.debug("callUnpublishAction start");
            }

            for(int k = 0; k < toBePublished.length; ++k)
            {
                PubItem pi = toBePublished[k];

                if(pubset.contains(pi.sourceLoid))
                {
                    try
                    {
                        config.unpublishAction.unpublish(pi.sourceObj);
                    }
                    catch(Exception ex)
                    {
                        log.info("callUnpublishAction: (action " + config.unpublishActionName
                                    + "): " + pi.path
                                        + " unexpected exception: " + ex);
                    }
                }
            }

            if(log.isDebugEnabled())
            {
                log.debug("callUnpublishAction end");
            }
        }
    }

    /**
     * Counterpart of callUnpublishAction, used by the static rollBack during an unpublish run; it
     * walks the same pubset items.
     */
    void rollbackUnpublishAction() throws Exception
    {
        if(log.isDebugEnabled())
        {
            log.debug("rollbackUnpublish start");
        }

        if(config.unpublishAction != null)
        {
            for(int k = 0; k < toBePublished.length; ++k)
            {
                PubItem pi = toBePublished[k];

                if(pubset.contains(pi.sourceLoid))
                {
                    try
                    {
                        config.unpublishAction.rollbackUnpublish(pi.sourceObj);
                    }
                    catch(Exception ex)
                    {
                        log.info("rollbackUnpublish: (action " + config.unpublishActionName
                                    + "): " + pi.path
                                        + " unexpected exception: " + ex);
                    }
                }
            }
        }

        if(log.isDebugEnabled())
        {
            log.debug("rollbackUnpublish end");
        }
    }
    }

    /**
     * One outgoing reference of a container. dwpLink holds the container link when the reference
     * is a link, and is null for a hyperlink found in content; copyLinks ignores null entries when
     * it rebuilds links.
     */
    static class Link
    {
        DwpLink dwpLink;
        PubItem pubItem;

        Link(DwpLink dwpLink, PubItem pubItem)
        {
            this.dwpLink = dwpLink;
            this.pubItem = pubItem;
        }
    }

    /**
     * Snapshot of one destination link taken before copyLinks changes it: the serialised link
     * bytes, the role name taken from the link's loid, and the target object. This is enough for
     * rollBack to recreate the link.
     */
    static class SavedLink
    {
        byte[] buf;
        String roleName;
        _Object linkedObject;

        SavedLink(byte[] buf, String roleName, _Object linkedObject)
        {
            this.buf = buf;
            this.roleName = roleName;
            this.linkedObject = linkedObject;
        }
    }

    /**
     * A correlation between two objects, identified by uuids and link names rather than object
     * references, so that source and destination entries can be matched through id.
     */
    static class Correlation
    {
        // text fields only (interned), not object references, as id

        String fromUuid;
        String fromLinkName;
        String toUuid;
        String toLinkName;
        ObjectInfo info;
        EOM.Correlation reference;
        String id; // fromUuid + fromLinkName + toUuid + toLinkName: interned

        Correlation(String fromUuid, String fromLinkName,
                    String toUuid, String toLinkName,
                    EOM.Correlation reference,
                    ObjectInfo info)
        {
            // Only the uuids and id are interned; the link names are stored as given.
            this.fromUuid = fromUuid.intern();
            this.fromLinkName = fromLinkName;
            this.toUuid = toUuid.intern();
            this.toLinkName = toLinkName;
            this.reference = reference;
            this.info = info;

            // id is the key in sourceCorrelations and destCorrelations, so two correlations with
            // the same ends and link names share one entry and the two sides match by key.
            id = (fromUuid + fromLinkName + toUuid + toLinkName).intern();
        }
    }

    /**
     * Per-object state of a run. It holds the source object with its cached info, metadata and
     * content; the destination copy once found or created; and the outgoing links found by
     * buildGraph. Its flags record what changed, what was done and which locks are held, and
     * rollBack and the final steps read them.
     */
    static class PubItem
    {
        /**
         * Relationship type of the role on a container that holds one link; copyLinks names each
         * such role after the target's destination loid.
         */
        static final String RT_WEB_CONTAINER_LINKS = "EOM::WebContainerLinks";
        /**
         * Relationship type of the role on the linked object; its name is always
         * RN_WEB_CONTAINER_LINKED.
         */
        static final String RT_WEB_CONTAINER_LINKED = "EOM::WebContainerLinked";
        static final String RN_WEB_CONTAINER_LINKED = ""; // can create only empty names

        WebObject sourceObj; // loid, uuid
        ObjectInfo sourceObjInfo;
        Document sourceDbMetadata;
        byte[] sourceContent; // buffer
        Document sourceContentDocument;
        WebObject destObj; // loid, uuid
        Link[] links;
        SavedLink[] savedLinks; // for rollback
        /**
         * The destination WebCopy ticket read by needsPublication; updateUsageTickets updates it
         * instead of adding a new ticket.
         */
        UsageTicket destTicketWebPub;
        String sourceLoid;
        String destLoid;
        String uuid; // string
        String path;
        String familyUuid; // string
        /**
         * Set by needsPublication, or forced by run and buildGraph, to say what must be copied.
         * contentDone and linksDone record what was copied, so an item reached twice is not copied
         * twice and rollBack knows what to undo.
         */
        boolean contentChanged;
        boolean linksChanged;
        boolean linksDone;
        boolean contentDone;
        /**
         * True when no destination copy was found by uuid. rollBack destroys such copies instead
         * of restoring them.
         */
        boolean destIsNew;
        /**
         * True while this run holds the in-process Locker lock on the source loid; unlockObjects
         * releases it.
         */
        boolean destIsLocked;
        /**
         * Set by checkoutDestObj and cleared by checkinDestDbObjects. rollBack undoes the
         * check-out while it is still set.
         */
        boolean destIsCheckedOut;
        /**
         * Set when the first copy step starts. A non-null value marks the item as published for
         * updateUsageTickets and the result messages.
         */
        Date timestamp;

        /**
         * Set only during callCopyActions: the object and helper of the session assigned to this
         * item.
         */
        WebObject copyActionsObj;
        EomDbHelper copyActionsDbh;

        /**
         * Fresh info is read first because the locker check depends on it. The family uuid is
         * looked up only when families are included, so otherwise familyUuid stays null and no
         * suid is written.
         */
        PubItem(WebObject obj, String uuid, Work w)
            throws PermissionDenied, RepositoryError
        {
            sourceObj = obj;
            this.uuid = uuid;

            getObjectInfoFresh(w);

            sourceLoid = obj.getLoid();
            path = obj.getPath();

            if(w.includeStoryFamilies)
            {
                familyUuid = obj.getFamilyUuid();
            }
        }

        /**
         * When the publishing user holds the lock, the locker name is replaced by the literal
         * "SESSION_OWNER". Other code compares against that literal by reference, which works
         * because this is where the value is assigned.
         */
        void getObjectInfoFresh(Work w)
            throws PermissionDenied, RepositoryError
        {
            sourceObjInfo = sourceObj.getObjectInfoFresh();

            if(    sourceObjInfo != null
                && sourceObjInfo.locker.length() > 0
                && sourceObjInfo.locker.equals(w.sourceUserName))
            {
                sourceObjInfo.locker = "SESSION_OWNER";
            }
        }

        /**
         * Builds a name unique per target folder and uuid, used when the source path is taken in
         * the destination. Example: folder loid "F", uuid "U" and name "a.xml" give
         * "_tn_F_U_a.xml".
         */
        String cookTmpName(String targetFolderLoid)
        {
            return "_tn_" + targetFolderLoid + '_' + uuid + '_' + sourceObjInfo.name;
        }

        // returns true if pub is needed

        boolean needsPublication(Work w) throws Exception
        {
            // Looks up the destination copy by uuid (once), moves it back to the source path if it
            // has moved, then compares the WebCopy ticket time with the source modification and
            // lock times. A missing copy or a missing or unreadable ticket sets both change flags
            // and returns true; a source locked by another user returns false.
            log.debug("===== checking: " + path);

            // we have to confirm that the dest obj is still in place: check uuid

            if(    destObj == null
                && (destObj = w.getDestObjByUUID(uuid)) == null)
            {
                destIsNew = true;
            }
            else
            {
                // destLoid is kept so copyLinks and later calls need not query it again.
                if(destLoid == null)
                {
                    destLoid = destObj.getLoid();
                }

                // check that the object in the destination repository is in
                // the same place it would be if copied from the source repository

                String destPath = destObj.getPath();

                if(!path.equals(destPath))
                {
                    log.warn("destination object path: "
                                + destPath + " different from source path: " + path);

                    // must move the object back where it belongs

                    String folderName = "/";
                    String fileName = null;

                    // Splits the source path into folder and file name. Example: "/a/b/c.xml"
                    // gives folder "/a/b" and "c.xml"; "/c.xml" keeps the root "/"; "/a/" has no
                    // file name and throws.
                    int pos = path.lastIndexOf('/');

                    if(    pos >= 0
                        && pos < path.length() - 1) // no trailing /
                    {
                        if(pos > 0)
                        {
                            folderName = path.substring(0, pos);
                        }
                        // else the root folder, already set

                        fileName = path.substring(pos + 1);
                    }

                    if(fileName == null || fileName.length() == 0)
                    {
                        throw new Exception("bad obj path: " + path);
                    }

                    // fetch the parent folder

                    Folder parentFolder =
                            w.tdb.getFolder(null, folderName, true);

                    try
                    {
                        // The move uses the source object's name, not the file name taken from the
                        // path. A name clash is only logged and the object stays where it is.
                        destObj.getEomFile().move(parentFolder, sourceObjInfo.name);

                        log.warn("destination object moved to the source path");
                    }
                    catch(DuplicatedName ex)
                    {
                        log.warn("duplicated name - object cannot be moved to the source path");
                    }

                    // Drops the cached path so later reads see the new location.
                    destObj.clearCache();
                }

                // the object is 'safe':
                //  check the modification date and the usage ticket

                destIsNew = false;

                // The reference check against "SESSION_OWNER" lets the publishing user's own lock
                // through, while any other locker skips the object.
                if(    sourceObjInfo.locker.length() > 0
                    && sourceObjInfo.locker != "SESSION_OWNER")
                {
                    log.warn("object: \"" + path
                                + "\" locked by \"" + sourceObjInfo.locker
                                    + "\" : ignored");

                    return false;
                }

                // check usage ticket

                String last;

                // The ticket is fetched into destTicketWebPub even when its value is unusable, so
                // updateUsageTickets can update that same ticket later.
                if(    (destTicketWebPub =
                            w.getWebCopyUsageTicket(destObj, TICKET_TYPE)) != null
                    && (last = destTicketWebPub.stringValueOf(
                                    TICKET_DATA_LAST, null)) != null
                    && last.length() == METADATA_DATE_FORMAT.length())
                {
                    try
                    {
                        Date lastPub = w.usageTicketsFactory.parseDate(last);

                        // The repository's time fields are turned into Dates so they can be
                        // compared with the ticket time.
                        Date modified = EomDb.infoTimeToDate(sourceObjInfo.modified);
                        Date locked = EomDb.infoTimeToDate(sourceObjInfo.locked);

                        // Example: ticket "last" at 10:00 and a source modified at 10:05 set
                        // contentChanged; a modification at 09:55 leaves it false.
                        if(modified.after(lastPub))
                        {
                            contentChanged = true;
                        }

                        // Link changes are detected through the lock time and only for web
                        // containers; a non-container never gets linksChanged from the ticket
                        // check.
                        if(    locked.after(lastPub)
                            && sourceObj.isWebContainer())
                        {
                            linksChanged = true;
                        }

                        // With both flags still false the object is unchanged since its last
                        // publication and is not copied.
                        return    contentChanged
                                || linksChanged;
                    }
                    catch(Exception ex)
                    {
                        log.error("needsPublication dateFormat.parse: " + ex);
                            // may be wrong or absent usage tickets:
                            // pub and set a good ticket
                    }
                }
            }

            // Reached for a new destination and for a missing, wrongly sized or unparsable ticket:
            // everything is copied and a valid ticket is written afterwards.
            contentChanged = true;
            linksChanged   = true;

            return true;
        }

        /**
         * Finds or creates the destination copy. It tries the uuid first (a discarded copy is
         * destroyed and ignored), then the source path if that is free, else a temporary name in
         * the same folder. New copies get the source uuid and any copy gets the family suid. If
         * writing either fails, the object in destObj is destroyed and the error rethrown, wrapped
         * again with the path and type.
         */
        void obtainDestObj(Work w) throws Exception
        {
            if(destObj == null)
            {
                try
                {
                    boolean isnew = false;
                    EomDbObject dobj;
                    EomDb tdb = w.tdbh.getEomDb();

                    // A lookup hit still has to pass validateFile, which can turn it into null or
                    // throw.
                    if( (dobj = tdb.getEomDbObjectByUuid(uuid)) != null)
                    {
                        dobj = validateFile(dobj, uuid);
                    }

                    if(dobj == null)
                    {
                        FileSystemObject fso = null;

                        // we were unable to obtain the object by UUID,
                        // try to use the path

                        try
                        {
                            fso = w.destFsa.get_object_with_uri(path);
                        }
                        catch(InvalidURI ex)
                        {
                        }

                        // A null here means the path is free in the destination.
                        if(fso == null)
                        {
                            // the path can be fully used

                            StringBuffer sburi = new StringBuffer();

                            sburi.append(path);
                            sburi.append("?type=");
                            // The URI carries the source type. Example: path "/a/b.xml" with type
                            // T gives "/a/b.xml?type=T".
                            sburi.append(sourceObjInfo.type);

                            fso = w.destFsa.create_object_with_uri(sburi.toString());

                            dobj = new EomDbObject(tdb, fso, null);

                            dobj.setPath(path);

                            isnew = true;
                        }
                        else
                        {
                            // the path is used: create the object with a temporary name
                            // in the same folder

                            log.warn("path collision: " + path);

                            Folder parentFolder = fso.get_parent();
                            String parentFolderLoid = parentFolder.get_loid_string();

                            String tname = cookTmpName(parentFolderLoid);

                            EomDb.FolderFilePair fp = EomDb.splitPath(path, '/');

                            // The temporary name replaces only the file part of the path, so the
                            // copy lands in the folder the source path names.
                            String newpath = fp.folder + tname;

                            StringBuffer sburi = new StringBuffer();

                            sburi.append(newpath);
                            sburi.append("?type=");
                            sburi.append(sourceObjInfo.type);

                            fso = w.destFsa.obtain_object_with_uri(sburi.toString());

                            dobj = new EomDbObject(tdb, fso, null);

                            dobj.setPath(newpath);

                            isnew = true;

                            // Anything other than a file under the temporary name is rejected,
                            // since content cannot be written into it.
                            if(!dobj.isFile())
                            {
                                throw new Exception(
                                    path
                                    + " : the destination is not a file: "
                                    + newpath);
                            }
                        }
                    }

                    // destObj is set before the uuid and suid are written so the catch below can
                    // destroy it.
                    destObj = new WebObjectImpl(w.tdbh, dobj);

                    // loid is not set, fetch it

                    destLoid = destObj.getLoid();

                    _Object o = dobj.getEomObject();

                    try
                    {
                        // set the UUID of new objects

                        if(isnew)
                        {
                            // Only new objects get the uuid; an object found by uuid already
                            // carries it.
                            w.ea.set_uuid_string(o, uuid);
                        }

                        if(familyUuid != null) // can be null if not in a family
                        {
                            w.ea.set_suid_string(o, familyUuid);
                        }
                    }
                    catch(Exception exx)
                    {
                        log.error("set_uuid_string: " + getExceptionString(exx));

                        try
                        {
                            destObj.getEomDbObject().getEomObject().destroy();
                        }
                        catch(Exception exxx)
                        {
                            // log only

                            log.error("obtainDestObject: destroy: " + exxx);
                        }

                        String s = "cannot set uuid/suid: "
                            + uuid
                            + " / " + familyUuid
                            + " for destination object: " + path;

                        throw new Exception(s, exx);
                    }
                }
                catch(Exception ex)
                {
                    log.error(
                        "create destination object: " + getExceptionString(ex));

                    String s = "cannot create destination object: "
                        + path + ", eom type: "
                        + sourceObjInfo.type;

                    throw new Exception(s, ex);
                }
            }
            else if(destLoid == null)
            {
                // A destination found earlier by needsPublication may not have its loid yet.
                destLoid = destObj.getLoid();
            }
        }

        /**
         * Makes the destination writable: a new object is only locked, an existing one is checked
         * out. ObjectLockedByMe is logged and tolerated, and the item still counts as checked out.
         * Returns the destination file to write into.
         */
        File checkoutDestObj(Work w) throws Exception
        {
            obtainDestObj(w);

            try
            {
                if(destIsNew)
                {
                    destObj.getEomFile().lock();
                }
                else
                {
                    destObj.getEomFile().check_out();
                }
            }
            catch(ObjectLockedByMe ex)
            {
                // ignore and log
                log.warn("check-out: locked by me: " + path);
            }
            catch(Exception ex)
            {
                log.error("check-out dest obj: " + getExceptionString(ex));

                String s = "destination object: "
                    + path + " cannot be checked-out";

                throw new Exception(s, ex);
            }

            destIsCheckedOut = true;

            return destObj.getEomFile();
        }

        /**
         * Copies the source bytes into the checked-out destination, then the suid, system
         * attributes and attributes. When sourceContent is already loaded (by assertions or
         * hyperlink scanning) it is written in one call; otherwise the file is streamed in
         * 256000-byte segments. Errors are rethrown with the path in the message.
         */
        void copyContent(Work w) throws Exception
        {
            w.pushMark();

            // The first copy step of an item fixes its publication time; copyLinks keeps it if it
            // runs later.
            if(timestamp == null)
            {
                timestamp = new Date();
            }

            log.debug("copy content: " + path);

            try
            {
                File ofile = checkoutDestObj(w);

                int pos = 0;
                int size;

                if(ofile == null)
                {
                    throw new Exception(
                        "destination object: "
                        + path + " cannot be checked out");
                }

                if(sourceContent == null)
                {
                    File ifile = sourceObj.getEomFile();

                    ofile.set_size(size = ifile.get_size());

                    // read 256000 byte blocks

                    int seglen = 256000;

                    // Files smaller than one segment are read in one piece. Example: a 1000-byte
                    // file uses a segment of 1000 and skips the loop.
                    if(seglen > size)
                    {
                        seglen = size;
                    }

                    // Copies full segments while more than one segment remains, leaving the last
                    // for below. Example: 600000 bytes are written at 0 and 256000, then 88000
                    // bytes at 512000.
                    while(size > seglen)
                    {
                        ofile.write(pos, ifile.read(pos, seglen));

                        size -= seglen;
                        pos += seglen;
                    }

                    // the last block

                    if(size > 0)
                    {
                        ofile.write(pos, ifile.read(pos, size));
                    }
                }
                else
                {
                    // The destination size is set before writing so it matches the buffer exactly.
                    ofile.set_size(size = sourceContent.length);
                    ofile.write(0, sourceContent);
                }

                // preserve the attributes

                if(familyUuid != null) // can be null if not in a family
                {
                    w.ea.set_suid_string(ofile, familyUuid);
                }

                // Attributes are copied after the content, so the destination gets the current
                // source values even when the bytes came from a buffer.
                destObj.getEomDbObject().setSystemAttributes(
                    sourceObj.getEomDbObject().getSystemAttributes());

                destObj.getEomDbObject().setAttributes(
                    sourceObj.getEomDbObject().getAttributes());

                contentDone = true;

                // pos + size equals the total byte count in both branches: 512000 + 88000 in the
                // example above, or 0 plus the buffer length.
                w.popMark("copyContent " + path + " " + (pos + size));
            }
            catch(Exception ex)
            {
                String s = "copy content for: " + path + " : " + ex;

                log.error(s);

                throw new Exception(s);
            }
        }

        /**
         * For a web container, rebuilds the destination container links to match the followed
         * source links. New ones are created, shared ones rewritten in place and stale ones
         * destroyed, all in one destination transaction after prepare_modification on every object
         * involved. In an unpublish run it instead removes every link pointing at the destination
         * object. The previous destination links are saved first so rollBack can restore them.
         */
        void copyLinks(Work w) throws Exception
        {
            if(    w.unpublish == false
                && sourceObj.isWebContainer())
            {
                log.debug("copy links: " + path);

                w.pushMark();

                if(timestamp == null)
                {
                    timestamp = new Date();
                }

                obtainDestObj(w);

                _Object objlinks = destObj.getEomFile();

                // build the hashmap of the new links

                HashMap uuidToSourceLink = new HashMap(); // UUID.toString -> DwpLink

                PubItem pi = null;

                // first: process the links that have been followed and analysed
                try
                {
                    // Only entries with a DwpLink take part; hyperlink entries have none. A target
                    // with no destination copy that is not being copied is skipped, because there
                    // is nothing to link to.
                    for(int j = 0; j < links.length; ++j)
                    {
                        if(links[j].dwpLink != null)
                        {
                            pi = links[j].pubItem;

                            if(    pi.destIsNew
                                && ! w.pubset.contains(pi.sourceLoid))
                            {
                                log.warn("skipped link from: "
                                    + path + " to: " + pi.path
                                    + " the dest. obj. does not exist");
                            }
                            else
                            {
                                // For a target copied earlier this returns its cached destination;
                                // for an unchanged target it locates the copy by uuid.
                                pi.obtainDestObj(w);

                                // Repointing the link at the destination copy makes its serialised
                                // form refer to destination objects.
                                links[j].dwpLink.setLinkedObject(
                                        pi.destObj.getEomFile());

                                uuidToSourceLink.put(pi.uuid, links[j].dwpLink);
                            }
                        }
                    }
                }
                catch(Exception exx)
                {
                    log.error("copy links: " + getExceptionString(exx));

                    String s = "link from: "
                        + path + " to: "
                        + pi.path + " cannot be done";

                    throw new Exception(s, exx);
                }

                // we must read back the links from the destination (current state)

                HashMap uuidToDestLink = new HashMap(); // UUID.toString -> DwpLink

                // Reads the container's current links in the destination, keyed by target uuid;
                // inactive links and links without a target are ignored.
                Dwp dwp = new Dwp(w.tdbh.getEomDb(), destObj.getEomDbObject(), null);
                DwpLink[] dwplinks = dwp.loadLinks();

                if(dwplinks != null)
                {
                    for(int j = 0; j < dwplinks.length; ++j)
                    {
                        if(dwplinks[j].isActive())
                        {
                            DwpLink link = dwplinks[j];
                            _Object obj;

                            if( (obj = link.getLinkedObject()) != null)
                            {
                                WebObject wo = new WebObjectImpl(
                                                        w.tdbh,
                                                        obj, link.getLinkedObjectInfo());

                                uuidToDestLink.put(wo.getUuid(), link);
                            }
                        }
                    }
                }

                // save the state of the links, for a possible rollback

                savedLinks = new SavedLink[uuidToDestLink.size()];

                Iterator it = uuidToDestLink.values().iterator();
                int j = 0;

                while(it.hasNext())
                {
                    DwpLink l = (DwpLink) it.next();

                    // Saved with ISO-8859-1, the charset used to write links below, so the bytes
                    // restore unchanged.
                    savedLinks[j++] = new SavedLink(
                        l.toString().getBytes("ISO-8859-1"),
                        l.getLoid(),
                        l.getLinkedObject());
                }


                // find the new links to be created,
                // find the old links to be removed,
                // find the links that could be retained, update their content

                HashMap allLinks = new HashMap(); // UUID.toString -> DwpLink, each entry is a <referenced uuid, link>

                ArrayList involvedUuidsAL = new ArrayList();
                // The keys of all three partitions go into involvedUuidsAL. Example: source
                // targets {A, B} and destination targets {B, C} give new {A}, update {B} and
                // remove {C}.
                HashMap newLinks = setDifference(uuidToSourceLink, uuidToDestLink, involvedUuidsAL);

                allLinks.putAll(newLinks);

                HashMap updateLinks = setIntersection(uuidToSourceLink, uuidToDestLink, involvedUuidsAL);

                Set set = updateLinks.entrySet();
                Iterator it1 = set.iterator();

                while(it1.hasNext())
                {
                    Map.Entry entry = (Map.Entry)it1.next();

                    // reuse the link reference of the dest. link

                    ((DwpLink) entry.getValue()).setLinkRef(
                        ((DwpLink) uuidToDestLink.get(
                            entry.getKey())).getLinkRef());
                }

                allLinks.putAll(updateLinks);

                HashMap removeLinks = setDifference(uuidToDestLink, uuidToSourceLink, involvedUuidsAL);

                allLinks.putAll(removeLinks);


                // create the new DwpLink for this object

                DwpLink thisLink = new DwpLink();

                thisLink.setLinkedObject(destObj.getEomDbObject().getEomObject());
                thisLink.setLinkedObjectInfo(destObj.getEomDbObject().getInfo());

                // The container itself is added under its own uuid so it is also prepared for
                // modification.
                allLinks.put(uuid, thisLink); // store in the appropriate place

                // prepare the modification of all the involved objects,
                // in uuid order

                String[] involvedUuids;

                involvedUuids = new String[involvedUuidsAL.size()+1];
                involvedUuidsAL.toArray(involvedUuids);
                involvedUuids[involvedUuids.length-1] = uuid;
                // Sorting fixes the order in which the objects are prepared, independent of
                // HashMap iteration order.
                Arrays.sort(involvedUuids);


                Session session = w.tdbh.getSession();
                session.begin_transaction();

                try
                {
                    for(int j1 = 0; j1 < involvedUuids.length; ++j1)
                    {
                        DwpLink l = (DwpLink) allLinks.get(involvedUuids[j1]);

                        l.getLinkedObjectInfo();
                        l.getLinkedObject().prepare_modification();
                    }


                    DwpLink link = null;

                    // remove old links
                    try
                    {
                        Iterator it2 = removeLinks.entrySet().iterator();

                        while(it2.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)it2.next();
                            String uuid = (String) entry.getKey();

                            link = (DwpLink) entry.getValue();

                            FormatLinkRole r = link.getFormatLinkRole();

                            // Each stale link role is unlinked from its target before it is
                            // destroyed.
                            r.unlink_all();
                            r.destroy();

                            if(log.isDebugEnabled())
                            {
                                log.debug("destroyed link from: " + path
                                            + " to: " + link.getPath());
                            }
                        }
                    }
                    catch(Exception exx)
                    {
                        log.error("copy links: " + getExceptionString(exx));
                        log.error("", exx);

                        String s = "link from: "
                            + path + " to: "
                            + link.getPath() + " cannot be destroyed";

                        throw new Exception(s, exx);
                    }


                    // create new links

                    link = null;
                    pi = null;

                    try
                    {
                        Iterator it2 = newLinks.entrySet().iterator();

                        while(it2.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)it2.next();
                            String uuid = (String) entry.getKey();

                            link = (DwpLink) entry.getValue();

                            pi = (PubItem) w.uuidToPubItem.get(uuid);

                            _Object objlinked = link.getLinkedObject();

                            if(pi.destLoid == null)
                            {
                                log.debug("internal error: dest loid not set");

                                pi.obtainDestObj(w);
                            }

                            // The container's link role is named by the target's destination loid,
                            // which is why a missing destLoid is fetched just above.
                            FormatLinkRole flr =
                                    FormatLinkRoleHelper.narrow(
                                        objlinks.obtain_role(
                                            RT_WEB_CONTAINER_LINKS,
                                            pi.destLoid));

                            RelationshipRole related =
                                    RelationshipRoleHelper.narrow(
                                        objlinked.obtain_role(
                                            RT_WEB_CONTAINER_LINKED,
                                            RN_WEB_CONTAINER_LINKED));

                            // The link text goes into the container role, which is then related to
                            // the target's linked role. An AlreadyLinked error means the role was
                            // still related from before, and it is reused.
                            flr.write_all(link.toString().getBytes("ISO-8859-1"));

                            try
                            {
                                flr.link(related);
                            }
                            catch(AlreadyLinked exxx)
                            {
                                log.debug("orphan link reused");
                            }

                            if(log.isDebugEnabled())
                            {
                                log.debug("created link from: "
                                            + path + " to: " + pi.path);
                            }
                        }
                    }
                    catch(Exception exx)
                    {
                        log.error("copy links: " + getExceptionString(exx));

                        String s = "link from: "
                            + path + " to: "
                            + pi.path + " cannot be created";

                        log.error("", exx);

                        throw new Exception(s, exx);
                    }


                    // update existing links

                    link = null;
                    pi = null;

                    try
                    {
                        Iterator it2 = updateLinks.entrySet().iterator();

                        while(it2.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)it2.next();
                            String uuid = (String) entry.getKey();

                            link = (DwpLink) entry.getValue();

                            pi = (PubItem) w.uuidToPubItem.get(uuid);

                            // the link ref has been set from the dest. link

                            FormatLinkRole flr = link.getLinkRef();

                            // Updates only rewrite the role content; the relationship to the
                            // target already exists.
                            flr.write_all(link.toString().getBytes("ISO-8859-1"));

                            if(log.isDebugEnabled())
                            {
                                log.debug("updated link from: "
                                            + path + " to: " + pi.path);
                            }
                        }
                    }
                    catch(Exception exx)
                    {
                        log.error("copy links: " + getExceptionString(exx));

                        String s = "link from: "
                            + path + " to: "
                            + pi.path + " cannot be updated";

                        throw new Exception(s, exx);
                    }

                    // The commit comes only after all three passes. Any exception rolls the
                    // transaction back and is rethrown, so the run's rollback also runs.
                    session.commit_transaction();

                    linksDone = true;
                }
                catch(Exception ex)
                {
                    log.error("copy links: ", ex);

                    String s = "link from: "
                        + path
                            + " cannot be created";

                    try
                    {
                        session.rollback_transaction();
                    }
                    catch(Exception exx)
                    {
                        log.error("rollback_transaction: " + getExceptionString(exx));
                    }

                    throw new Exception(s, ex);
                }

                w.popMark("copyLinks " + path);
            }
            else if(w.unpublish)
            {
                log.debug("unpublish: remove all dest. links: " + path);

                w.pushMark();

                if(timestamp == null)
                {
                    timestamp = new Date();
                }

                obtainDestObj(w);

                ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
                ObjectRoleExItemIteratorHolder ith =
                    new ObjectRoleExItemIteratorHolder();

                // Lists the destination object's linked-side roles, one for each container link
                // that points to it. The related link role is unlinked and destroyed along with
                // the object's own role; each failure is logged and the rest continue.
                w.trela.list_ex(
                    destObj.getEomFile(),
                    RT_WEB_CONTAINER_LINKED, "*",
                    0,
                    h,
                    ith);

                if(    h.value != null
                    && h.value.length > 0)
                {
                    ObjectRoleExItem[] items = h.value;

                    for(int j = 0; j < items.length; ++j)
                    {
                        try
                        {
                            FormatLinkRole r =
                                FormatLinkRoleHelper.narrow(
                                    items[j].role_item.reference);

                            r.unlink_all();
                            r.destroy();

                            // also destroy the reference role

                            items[j].source_role_item.reference.destroy();

                            if(log.isDebugEnabled())
                            {
                                log.debug("destroyed link from: "
                                            + uuid + " to: "
                                                + EomDb.serialiseUuid(
                                                    items[j].object_item.info.pstate.uuid));
                            }
                        }
                        catch(Exception exx)
                        {
                            // log only

                            log.error("unpublish remove link: "
                                            + getExceptionString(exx));
                        }
                    }
                }

                // no action on the ListExIterator

                linksDone = true;

                w.popMark("unpublish remove links: " + path);
            }
        }

        // rollback this pub item

        void rollBack(Work w)
        {
            // Undoes this item only if something was to change and a destination copy exists. For
            // an existing copy, a pending check-out is undone, otherwise copied content goes back
            // to the previous version, and links written by copyLinks are replaced by the saved
            // ones. A new copy is destroyed outright. Every failure is logged so the rest of the
            // rollback proceeds.
            File f;

            if(    (    contentChanged
                     || linksChanged)
                && destObj != null
                && (f = destObj.getEomFile()) != null)
            {
                if(destIsNew == false)
                {
                    if(destIsCheckedOut)
                    {
                        // existing files: restore to the last saved version

                        try
                        {
                            // undo unlocks (no need to unlock again)

                            f.undo_check_out();
                        }
                        catch(Exception ex)
                        {
                            log.error("undo_check_out: "
                                            + getExceptionString(ex));
                        }
                    }
                    else if(contentDone)
                    {
                        // restore the previous version

                        try
                        {
                            VersionableContent vc =
                                VersionableContentHelper.narrow(f);

                            // Restores the next-to-last history entry. Example: three versions
                            // give restore(1); with a single version nothing is restored.
                            VersionItem[] vi = vc.history();

                            if(vi.length > 1)
                            {
                                vc.restore(vi.length-1-1);
                            }
                        }
                        catch(Exception ex)
                        {
                            log.error("restore version: "
                                            + getExceptionString(ex));
                        }
                    }

                    if(    linksDone
                        && w.unpublish == false)
                    {
                        // remove all the links of the base object (f)

                        try
                        {
                            ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
                            ObjectRoleExItemIteratorHolder ith =
                                new ObjectRoleExItemIteratorHolder();

                            // Lists every link role of this container and destroys it, whatever
                            // created it, before the saved set is recreated.
                            w.trela.list_ex(
                                f,
                                RT_WEB_CONTAINER_LINKS, "*",
                                0,
                                h,
                                ith);

                            if(h.value != null)
                            {
                                ObjectRoleExItem[] items = h.value;
                                int j;

                                for(j = 0; j < items.length; ++j)
                                {
                                    try
                                    {
                                        RelationshipRole r =
                                            RelationshipRoleHelper.narrow(
                                                items[j].source_role_item.reference);

                                        r.unlink_all();
                                        r.destroy();
                                    }
                                    catch(Exception ex)
                                    {
                                        // log only

                                        log.error("remove new link: "
                                                    + getExceptionString(ex));
                                    }
                                }
                            }

                            // The listing iterator is destroyed once the items have been read.
                            if(ith.value != null)
                            {
                                ith.value.destroy();
                            }
                        }
                        catch(Exception ex)
                        {
                            log.error("list_ex: "
                                            + getExceptionString(ex));
                        }

                        // restore the saved links

                        if(savedLinks != null)
                        {
                            // Each saved link is recreated under its saved role name and related
                            // to its saved target; failures are logged per link.
                            for(int j = 0; j < savedLinks.length; ++j)
                            {
                                try
                                {
                                    FormatLinkRole flr =
                                        FormatLinkRoleHelper.narrow(
                                            f.obtain_role(
                                                RT_WEB_CONTAINER_LINKS,
                                                savedLinks[j].roleName));

                                    RelationshipRole related =
                                        RelationshipRoleHelper.narrow(
                                            savedLinks[j].linkedObject.obtain_role(
                                                RT_WEB_CONTAINER_LINKED,
                                                RN_WEB_CONTAINER_LINKED));

                                    // do not write empty links

                                    if(savedLinks[j].buf.length > 0)
                                    {
                                        flr.write_all(savedLinks[j].buf);
                                    }

                                    flr.link(related);
                                }
                                catch(Exception ex)
                                {
                                    // log only

                                    log.error("restore old link: "
                                                    + getExceptionString(ex));
                                }
                            }
                        }
                    }
                }
                else
                {
                    // a new object: destroy it

                    try
                    {
                        f.destroy();
                    }
                    catch(Exception ex)
                    {
                        log.error("destroy new object: "
                                        + getExceptionString(ex));
                    }
                }
            }
        }

        /**
         * Evaluates one XPath against the source object's database metadata, building it and
         * keeping it on first use. run uses it for the unpublish assertion.
         */
        boolean checkAssertion(XPath xp, Work w) throws Exception
        {
            if(    sourceDbMetadata == null
                && (sourceDbMetadata = sourceObj.getEomDbObject()
                                            .buildDbMetadata()) == null)
            {
                throw new Exception("cannot build metadata");
            }

            return xp.booleanValueOf(sourceDbMetadata);
        }

        /**
         * Runs the assertions in order: metadata ones against the cached metadata, and content
         * ones, for objects not of the other db type, against content loaded once. The first
         * failure throws FailedAssertion when abortOnFailure is set; otherwise it queues its
         * message and returns false, so later assertions are not evaluated. Returns true when
         * every applicable assertion holds.
         */
        boolean checkAssertions(Config.Assertion[] assertions, Work w) throws Exception
        {
            for(int j = 0; j < assertions.length; ++j)
            {
                if(    assertions[j].xpath != null
                    && assertions[j].forContent == false)
                {
                    if(    sourceDbMetadata == null
                        && (sourceDbMetadata = sourceObj.getEomDbObject()
                                                    .buildDbMetadata()) == null)
                    {
                        throw new Exception("cannot build metadata");
                    }

                    if(assertions[j].xpath.booleanValueOf(sourceDbMetadata) == false)
                    {
                        if(assertions[j].abortOnFailure)
                        {
                            throw new FailedAssertion(assertions[j], this);
                        }
                        else
                        {
                            log.warn(
                                "assertion failed - message: " + assertions[j].message
                                 + "\npredicate: " + assertions[j].predicate);

                            w.queueMessage(
                                new Message(this, assertions[j].message));

                            return false;
                        }
                    }
                }
                else if(    assertions[j].xpath != null
                         && sourceObj.isOtherDbType() == false) // an assertion on content is possible
                {
                    // Content and its Document are loaded together once; a null for either aborts
                    // the run.
                    if(    sourceContent == null
                        && (    (sourceContent = sourceObj.getContent()) == null
                            || (sourceContentDocument = sourceObj.getContentDocument()) == null))
                    {
                        throw new Exception("cannot read/build content Document");
                    }

                    if(assertions[j].xpath.booleanValueOf(sourceContentDocument) == false)
                    {
                        if(assertions[j].abortOnFailure)
                        {
                            throw new FailedAssertion(assertions[j], this);
                        }
                        else
                        {
                            log.warn(
                                "assertion failed - message: " + assertions[j].message
                                 + "\npredicate: " + assertions[j].predicate);

                            w.queueMessage(
                                new Message(this, assertions[j].message));

                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Orders items by their source loid string. lockObjects sorts with it so every run takes
     * Locker locks in the same order.
     */
    static class PubItemComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            PubItem pubItem1 = (PubItem) o1;
            PubItem pubItem2 = (PubItem) o2;

            return pubItem1.sourceLoid.compareTo(pubItem2.sourceLoid);
        }

        @Override
        public boolean  equals(Object o)
        {
            return super.equals(o);
        }
    }

    /**
     * Sorts toBePublished by loid, an order kept for the rest of the run, and takes the in-process
     * lock for each item in pubset. When the lock is busy it waits. Once it holds the lock it
     * checks the item again, since another run may have copied it meanwhile, and drops it from
     * pubset when it is no longer needed. A lock that cannot be obtained is logged and the item
     * stays in pubset.
     */
    static void lockObjects(Work w) throws Exception
    {
        Arrays.sort(w.toBePublished, new PubItemComparator());

        for(int j = 0; j < w.toBePublished.length; ++j)
        {
            // The assignment inside the condition records whether the no-wait attempt succeeded;
            // only after a failed attempt does the blocking lock follow.
            if(    w.pubset.contains(w.toBePublished[j].sourceLoid)
                && !(w.toBePublished[j].destIsLocked =
                    Locker.lockNoWait(w.toBePublished[j].sourceLoid)))
            {
                if(w.toBePublished[j].destIsLocked =
                                Locker.lock(w.toBePublished[j].sourceLoid))
                {
                    // Fresh info is needed because the object may have been changed or locked
                    // while the run waited.
                    w.toBePublished[j].getObjectInfoFresh(w);

                    // check it again: another publication may have
                    // copied the object while waiting for the lock

                    if(w.toBePublished[j].needsPublication(w) == false)
                    {
                        // must unlock, and remove from w.pubset

                        w.toBePublished[j].destIsLocked = false;
                        Locker.unlock(w.toBePublished[j].sourceLoid);

                        w.pubset.remove(w.toBePublished[j].sourceLoid);
                    }
                }
                else
                {
                    log.error("cannot lock " + w.toBePublished[j].sourceLoid);
                }
            }
        }
    }

    /**
     * Releases every Locker lock recorded in destIsLocked and clears the flag after each
     * successful unlock. toBePublished may still be null when the run failed before graph building
     * finished.
     */
    static void unlockObjects(Work w)
    {
        if(w.toBePublished != null)
        {
            for(int j = 0; j < w.toBePublished.length; ++j)
            {
                try
                {
                    if(w.toBePublished[j].destIsLocked)
                    {
                        Locker.unlock(w.toBePublished[j].sourceLoid);
                    }

                    w.toBePublished[j].destIsLocked = false; // no delayed unlock()
                }
                catch(Exception ex)
                {
                    log.error("unlockObject: "
                                + w.toBePublished[j].path + " " + ex);
                }
            }
        }
    }

    /**
     * Calls unlock on each destination object that checkoutDestObj locked or checked out. The flag
     * is cleared only when this succeeds, and failures are logged.
     */
    static void checkinDestDbObjects(Work w) throws Exception
    {
        for(int j = 0; j < w.toBePublished.length; ++j)
        {
            if(w.toBePublished[j].destIsCheckedOut)
            {
                try
                {
                    w.toBePublished[j].destObj.getEomDbObject().getEomObject().unlock();

                    w.toBePublished[j].destIsCheckedOut = false;
                }
                catch(Exception ex)
                {
                    log.error("unlock: " + ex);
                }
            }
        }
    }

    // this method has to recover every pub item, to avoid temporary objects in EOM

    static void rollBack(Work w)
    {
        // Undoes each item in pubset, then lets the actions undo their work: the copy actions
        // normally, the unpublish action in an unpublish run. It can be called from any phase,
        // because each item's rollBack checks its own flags.
        log.warn("rollback start");

        if(w.toBePublished != null)
        {
            for(int j = 0; j < w.toBePublished.length; ++j)
            {
                if(w.pubset.contains(w.toBePublished[j].sourceLoid))
                {
                    // may be a no-op if the obj has not started

                    w.toBePublished[j].rollBack(w);
                }
            }

            // call action rollback

            try
            {
                if(w.unpublish == false)
                {
                    w.rollbackCopyActions();
                }
                else
                {
                    w.rollbackUnpublishAction();
                }
            }
            catch(Exception ex)
            {
                // log only

                log.error("action rollback: " + ex);
            }
        }

        log.warn("rollback   end");
    }

    /**
     * For each item with a timestamp, writes the formatted time as "last" into the WebCopy ticket
     * on both the destination and the source, reusing existing tickets. In an unpublish run it
     * also records the time and user in the unpublished ticket on both sides. A failure on one
     * item is logged and the next item is still processed.
     */
    static void updateUsageTickets(Work w)
    {
        for(int j = 0; j < w.toBePublished.length; ++j)
        {
            try
            {
                if(w.toBePublished[j].timestamp != null)
                {
                    UsageTicket t;

                    if( (t = w.toBePublished[j].destTicketWebPub) == null)
                    {
                        // A destination with no usable ticket (a new copy, or an unreadable
                        // ticket) gets a fresh WebCopy ticket.
                        t = w.usageTicketsFactory.createTicket(TICKET_TYPE);
                    }

                    // The same formatted time goes into every ticket of this item;
                    // needsPublication checks its length and parses it next run.
                    String last = w.usageTicketsFactory.formatDate(w.toBePublished[j].timestamp);

                    t.setNodeStringValue(t.obtainNode(null, TICKET_DATA_LAST), last);

                    String tdata = t.getDataXMLString();

                    if(w.toBePublished[j].destObj.setUsageTicket(t.getType(), tdata, t.getId()) == false)
                    {
                        log.error("error setting destination webpub ticket: " + w.toBePublished[j].path);
                    }

                    // The source keeps its own WebCopy ticket with the same time, read back from
                    // the object since needsPublication only fetched the destination one.
                    if( (t = w.getWebCopyUsageTicket(w.toBePublished[j].sourceObj, TICKET_TYPE)) == null)
                    {
                        t = w.usageTicketsFactory.createTicket(TICKET_TYPE);
                    }

                    t.setNodeStringValue(t.obtainNode(null, TICKET_DATA_LAST), last);

                    tdata = t.getDataXMLString();

                    if(w.toBePublished[j].sourceObj.setUsageTicket(t.getType(), tdata, t.getId()) == false)
                    {
                        log.error("error setting source webpub ticket: " + w.toBePublished[j].path);
                    }

                    // unpublish

                    if(w.unpublish)
                    {
                        // Unpublish tickets are looked up afresh on each side and created when
                        // absent.
                        if( (t = w.getWebCopyUsageTicket(
                                w.toBePublished[j].destObj,
                                TICKET_TYPE_UNPUBLISHED)) == null)
                        {
                            t = w.usageTicketsFactory.createTicket(TICKET_TYPE_UNPUBLISHED);
                        }

                        t.setNodeStringValue(t.obtainNode(null, TICKET_DATA_TIME), last);
                        t.setNodeStringValue(t.obtainNode(null, TICKET_DATA_USER), w.sourceUserName);

                        tdata = t.getDataXMLString();

                        if(w.toBePublished[j].destObj.setUsageTicket(t.getType(), tdata, t.getId()) == false)
                        {
                            log.error("error setting destination unpublish ticket: " + w.toBePublished[j].path);
                        }

                        if( (t = w.getWebCopyUsageTicket(
                                w.toBePublished[j].sourceObj,
                                TICKET_TYPE_UNPUBLISHED)) == null)
                        {
                            t = w.usageTicketsFactory.createTicket(TICKET_TYPE_UNPUBLISHED);
                        }

                        t.setNodeStringValue(t.obtainNode(null, TICKET_DATA_TIME), last);
                        t.setNodeStringValue(t.obtainNode(null, TICKET_DATA_USER), w.sourceUserName);

                        tdata = t.getDataXMLString();

                        if(w.toBePublished[j].sourceObj.setUsageTicket(t.getType(), tdata, t.getId()) == false)
                        {
                            log.error("error setting source unpublish ticket: " + w.toBePublished[j].path);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // log only

                log.error("updateUsageTickets: "
                                + w.toBePublished[j].path + " ", ex);
            }
        }
    }

    /**
     * Adds the deny entry below for the "Everyone" principal to each source object in
     * toBePublished. When an object has no permission entries at all, an allow entry with mask ~0
     * (every bit set) for the same principal is added first. If a source repository is configured,
     * each object is reached through a session from its pool by rewriting the object's IOR with
     * that session id, and the helper goes back to the pool in finally.
     */
    static void removeDeletePermission(Work w)
    {
        final int drmask = 32;
        final PrincipalNameEx pnex = new PrincipalNameEx("Everyone", true);
        final Permission deny = new Permission(
                                        false,
                                        pnex,
                                        drmask,
                                        PermissionType.PERM_TYPE_OBJECT);

        EomDbHelper dbh = null;
        EomObjectId sid = null;
        ORB orb = null;

        if(w.config.sourceRepository != null)
        {
            orb = w.dbh.getEomDb().getOrb();

            try
            {
                // A failure here is logged and leaves sid null, so the objects are then used
                // through the publishing session.
                dbh = w.config.sourceRepository.sessionPool.acquireEomDbHelper();

                Session session = dbh.getSession();

                sid = new IOR(orb.object_to_string(session)).getEomObjectId();
            }
            catch(Exception ex)
            {
                log.error("removeDeletePermission: ", ex);
            }
        }

        try
        {
            for(int j = 0; j < w.toBePublished.length; ++j)
            {
                PubItem pi = w.toBePublished[j];

                _Object o = pi.sourceObj.getEomFile();

                if(sid != null)
                {
                    // Rebinding works like CaSession.getWebObject: same object, session id
                    // swapped.
                    IOR ior = new IOR(orb.object_to_string(o));

                    ior.replaceEomSessionId(sid.getSessionId());

                    o = _ObjectHelper.narrow(orb.string_to_object(ior.toString()));
                }

                try
                {
                    // The allow-all entry is added only when the object has no entries at all.
                    Permission[] perms = o.list_permissions();

                    if( perms == null
                        || perms.length == 0)
                    {
                        Permission all = new Permission(
                                                true,
                                                pnex,
                                                ~0,
                                                PermissionType.PERM_TYPE_OBJECT);

                        o.add_permission(all);
                    }

                    o.add_permission(deny);
                }
                catch(Exception ex)
                {
                    log.error("add deny delete permissions: " + getExceptionString(ex));
                }
            }
        }
        catch(Exception ex)
        {
            // log only

            log.error("add deny delete permissions(outer): ", ex);
        }
        finally
        {
            if(dbh != null)
            {
                w.config.sourceRepository.sessionPool.releaseEomDbHelper(dbh);
            }
        }
    }

    /**
     * Runs one publication on its own thread; the results come back through messages or exception,
     * which pub reads after join.
     */
    class Worker implements Runnable
    {
        String[] messages;
        Exception exception;
        Work w;
        EomDbHelper sourceDb;
        WebObject sourceObj;
        EomDbHelper targetDb;
        String channels;

        Worker(
            Work w,
            EomDbHelper sourceDb,
            WebObject sourceObj,
            EomDbHelper targetDb,
            String channels)
        {
            this.w = w;
            this.sourceDb = sourceDb;
            this.sourceObj = sourceObj;
            this.targetDb = targetDb;
            this.channels = channels;
        }

        /**
         * Drives the run phase by phase and checks workerTimedOut between phases. Failures before
         * any lock is taken end without rollback; later timeouts and errors roll back. The finally
         * block always releases locks and logs timings.
         */
        public void run()
        {
            // This first mark stays at the bottom of the stack and times the whole run as "pub" in
            // the finally block.
            w.pushMark();

            w.perf = new StringBuffer();
            w.perf.append("\nperformance values:");
            w.config = config; // copy var

            try
            {
                w.dbh = (EomDbHelperImpl) sourceDb;

                // The publishing user's name, compared with lockers to recognise the user's own
                // locks.
                w.sourceUserName = w.dbh.getEomDb().session.myself().get_name();

                w.tdbh = (EomDbHelperImpl) targetDb;

                if(    w.tdbh == null
                    || (w.tdb = w.tdbh.getEomDb()) == null
                    || w.tdb.session == null)
                {
                    throw new Exception(
                                "no valid session for the destination database");
                }

                w.destFsa = w.tdb.getFileSystemAdmin();

                if(w.destFsa == null)
                {
                    throw new Exception(
                                "cannot obtain destination db filesystem admin");
                }

                w.channels = channels;
                w.ra = w.tdb.getRepositoryAdmin();

                if(w.ra == null)
                {
                    throw new Exception(
                                "cannot obtain destination RepositoryAdmin");
                }

                // Destination admin objects are resolved once per run; a missing one aborts before
                // anything is read or written.
                w.ea = EntityAdminHelper.narrow(w.tdb.resolve("ObjectAdmin"));

                if(w.ea == null)
                {
                    throw new Exception(
                                "cannot obtain destination EntityAdmin");
                }

                w.dlinka = LinkAdminHelper.narrow(w.tdb.resolve("LinkAdmin"));

                if(w.dlinka == null)
                {
                    throw new Exception(
                                "cannot obtain destination LinkAdmin");
                }

                w.tota = ObjectTypeAdminHelper.narrow(w.tdb.resolve("ObjectTypeAdmin"));
                w.trela = w.tdb.getRelationshipAdmin();

                w.graph = new Graph();
                w.visited = new HashSet();
                w.pubset = new HashSet();
                w.usageTicketsFactory = new UsageTicketsFactory();

                if(w.tdbh == null)
                {
                    throw new Exception(
                                "no connection to destination repository");
                }

                // The root goes through obtainPubItem so links pointing back to it reuse the same
                // item.
                PubItem pubItem = w.obtainPubItem(sourceObj);

                w.pushMark();

                // Presetting both flags makes needsPublication return true for the root, since it
                // returns these flags once the ticket is valid.
                if(pubItem.sourceObjInfo.locker == "SESSION_OWNER")
                {
                    // the object is locked by the publishing user:
                    // assume a user work

                    pubItem.contentChanged = true;
                    pubItem.linksChanged   = true;
                }

                // check the unpublish assertion, if present

                if(w.config.unpublishAssertion != null)
                {
                    // When the unpublish assertion holds, the run unpublishes the root instead of
                    // publishing it.
                    w.unpublish = pubItem.checkAssertion(w.config.unpublishAssertion.xpath, w);

                    if(w.unpublish)
                    {
                        log.info("the object: " + pubItem.path + " must be unpublished");
                    }
                }

                // build the graph of objects to be published

                if(w.unpublish)
                {
                    // needsPublication is called to find the destination copy and its ticket;
                    // without a copy there is nothing to unpublish.
                    if(    pubItem.needsPublication(w) // to fetch the usage tickets
                        && pubItem.destIsNew)
                    {
                        // no need to unpublish:
                        // the object was never published before

                        log.info(" no need to unpublish a never published object");

                        throw new NoUnpublishNeeded(pubItem);
                    }

                    pubItem.contentChanged = true;
                    pubItem.linksChanged   = true;

                    buildGraphUnpublish(pubItem, w);
                }
                else
                {
                    buildGraph(
                        0,          // depth
                        pubItem,    // root
                        null,       // zone assertions
                        w.includeStoryFamilies,
                        w);
                }

                // From here toBePublished is fixed and toBePublishedAL is null, so no item may be
                // added.
                w.toBePublishedAL.toArray(w.toBePublished = new PubItem[w.toBePublishedAL.size()]);
                w.toBePublishedAL = null;

                w.popMark("buildGraph");

                if(w.workerTimedOut)
                {
                    throw new TimeoutException();
                }

                // build the correlations for the graph

                w.pushMark();

                buildCorrelations(pubItem, w);

                w.popMark("buildCorrelations");

                if(w.workerTimedOut)
                {
                    throw new TimeoutException();
                }

                // lock the objects, then dblock them if configured

                w.pushMark();

                // In-process locks first, then repository locks if configured; both are released
                // again in the finally block.
                lockObjects(w);

                w.popMark("lockObjects");

                if(config.dblockObjects)
                {
                    w.pushMark();

                    w.dblockObjects();

                    w.popMark("dblockObjects");
                }

                if(w.workerTimedOut)
                {
                    throw new TimeoutException();
                }

                if(    w.toBePublished != null
                    && w.toBePublished.length > 0)
                {
                    // Actions run only when some are configured for the current mode.
                    if(    (    w.unpublish == false
                             && config.copyActions != null
                             && config.copyActions.length > 0)
                        || (    w.unpublish
                             && config.unpublishAction != null))
                    {
                        // call copy action for each PubItem

                        w.pushMark();

                        if(w.unpublish == false)
                        {
                            w.callCopyActions();
                        }
                        else
                        {
                            w.callUnpublishAction();
                        }

                        w.popMark("action(s) call");

                        if(w.workerTimedOut)
                        {
                            throw new TimeoutException();
                        }
                    }

                    w.pushMark();

                    // create the missing objects
                    // this way we should be sure that there are no forward references
                    // when processing the contents

                    for(int j = 0; j < w.toBePublished.length; ++j)
                    {
                        PubItem pi = w.toBePublished[j];

                        if(    w.pubset.contains(pi.sourceLoid)
                            && pi.destIsNew)
                        {
                            pi.copyContent(w);
                        }

                        if(w.workerTimedOut)
                        {
                            throw new TimeoutException();
                        }
                    }

                    // process each Strongly Connected Component with more than one item

                    Ll sccs = w.graph.dfsSCC();

                    if(sccs != null)
                    {
                        for(Ln scc = sccs.first; scc != null; scc = scc.next)
                        {
                            Ll ssc = (Ll) scc.obj;

                            if(    ssc.first != null
                                && ssc.first.next != null) // to exclude singletons: we treat no-cycles later
                            {
                                Ln n = ssc.first;

                                do
                                {
                                    // Members of a cycle get their content and then their links in
                                    // list order, and each step is skipped once done.
                                    PubItem pi = (PubItem) ((Gv)n.obj).obj;

                                    if(w.pubset.contains(pi.sourceLoid))
                                    {
                                        if(    pi.contentChanged
                                            && pi.contentDone == false)
                                        {
                                            pi.copyContent(w);
                                        }

                                        if(w.workerTimedOut)
                                        {
                                            throw new TimeoutException();
                                        }

                                        if(    pi.linksChanged
                                            && pi.linksDone == false)
                                        {
                                            pi.copyLinks(w);
                                        }

                                        if(w.workerTimedOut)
                                        {
                                            throw new TimeoutException();
                                        }
                                    }
                                }
                                while((n = n.next) != null);
                            }
                        }
                    }

                    // check the items not yet done

                    Ll dfs = w.graph.dfs();

                    for(Ln n = dfs.first; n != null; n = n.next)
                    {
                        Gv v = (Gv) n.obj;

                        PubItem pi = (PubItem) v.obj;

                        if(w.pubset.contains(pi.sourceLoid))
                        {
                            if(    pi.contentChanged
                                && pi.contentDone == false)
                            {
                                pi.copyContent(w);
                            }

                            if(w.workerTimedOut)
                            {
                                throw new TimeoutException();
                            }

                            if(    pi.linksChanged
                                && pi.linksDone == false)
                            {
                                pi.copyLinks(w);
                            }

                            if(w.workerTimedOut)
                            {
                                throw new TimeoutException();
                            }
                        }
                    }

                    w.popMark("copy objects and links");
                } // toBePublished != null

                // copy correlations

                w.pushMark();

                // Correlations are synced after all objects exist in the destination, so both ends
                // can be resolved there.
                copyCorrelations(w);

                w.popMark("copyCorrelations");

                if(w.workerTimedOut)
                {
                    throw new TimeoutException();
                }

                // unlock the objects

                if(    config.dblockObjects
                    && w.dblockedObjects != null)
                {
                    w.pushMark();

                    w.dbunlockObjects();
                    w.dblockedObjects = null; // not to be reused

                    w.popMark("dbunlockObjects");
                }

                // check-in the changed objects

                w.pushMark();

                // Check-in follows the correlation step and comes before the tickets are written.
                checkinDestDbObjects(w);

                w.popMark("checkinDestDbObjects");

                // update usage tickets

                w.pushMark();

                updateUsageTickets(w);

                w.popMark("updateUsageTickets");

                if(w.config.removeDeletePermission)
                {
                    w.pushMark();

                    removeDeletePermission(w);

                    w.popMark("removeDeletePermission");
                }

                // Counts the items that got a timestamp, meaning a copy step started for them.
                int pubcount = 0;

                for(int j = 0; j < w.toBePublished.length; ++j)
                {
                    if(w.toBePublished[j].timestamp != null)
                    {
                        ++pubcount;
                    }
                }

                if(pubcount == 0)
                {
                    log.info("objects published: " + pubcount);
                }

                String[] published = new String[pubcount];

                int infocount = 0;

                // info holds the warnings first (only when notPubMessage is set), then one line
                // per published item (only when pubMessage is set). Example: 2 warnings and 3
                // published items with both templates give 5 entries, warnings at 0 and 1 and
                // items at 2 to 4.
                if(w.config.pubMessage != null)
                {
                    infocount = pubcount;
                }

                int nokcount = 0;

                if(    w.messages != null
                    && w.config.notPubMessage != null)
                {
                    infocount += (nokcount = w.messages.size());
                }

                String[] info = null;

                if(infocount > 0)
                {
                    info = new String[infocount];
                }

                // insert warnings first

                for(int j = 0; j < nokcount; ++j)
                {
                    Message m = (Message) w.messages.get(j);

                    info[j] = w.interpolateMessage(
                        w.config.notPubMessage,
                        m.message,
                        m.pubItem.sourceObj);
                }

                StringBuffer sb = null;

                if(published.length > 0)
                {
                    sb = new StringBuffer();

                    sb.append("published objects(");
                    sb.append(published.length);
                    sb.append("):\n");
                }

                pubcount = 0; // gather UUIDs and reuse as an index

                for(int j = 0; j < w.toBePublished.length; ++j)
                {
                    if(w.toBePublished[j].timestamp != null)
                    {
                        // published collects the uuids sent to the notification URL.
                        published[pubcount] = w.toBePublished[j].uuid;

                        if(w.config.pubMessage != null)
                        {
                            info[nokcount + pubcount] = w.interpolateMessage(w.config.pubMessage,
                                                        null,
                                                        w.toBePublished[j].sourceObj);
                        }

                        ++pubcount;

                        if(published.length > 0)
                        {
                            sb.append("path: \"");
                            sb.append(w.toBePublished[j].path);
                            sb.append("\", UUID: ");
                            sb.append(w.toBePublished[j].uuid);
                            sb.append('\n');
                        }
                    }
                }

                if(published.length > 0)
                {
                    log.debug(sb.toString());
                }

                // notify the servlet (the web site) that new pages have been published

                if(w.config.webPubRepository.notificationURL != null)
                {
                    // The notification carries the uuids of all published items and waits at most
                    // notificationTimeout for the request to finish.
                    if(    published != null
                        && published.length > 0)
                    {
                        notifyPublished(
                            w.config.webPubRepository.notificationURL,
                            published,
                            w.config.notificationTimeout);
                    }
                }

                // Without per-item texts a single summary line is returned, chosen in this order:
                // the correlation template, "correlations updated", the no-change template, "no
                // publication needed".
                if(info != null)
                {
                    messages = info;
                }
                else
                {
                    messages = new String[1];

                    if(    w.correlationChanges > 0
                        && w.config.correlationsOnlyMessage != null)
                    {
                        messages[0] = w.interpolateMessage(
                                            w.config.correlationsOnlyMessage,
                                            null,
                                            pubItem.sourceObj);
                    }
                    else if(w.correlationChanges > 0)
                    {
                        messages[0] = "correlations updated";
                    }
                    else if(w.config.noChangeMessage != null)
                    {
                        messages[0] = w.interpolateMessage(
                                            w.config.noChangeMessage,
                                            null,
                                            pubItem.sourceObj);
                    }
                    else
                    {
                        messages[0] = "no publication needed";
                    }
                }
            }
            catch(FailedAssertion ex)
            {
                // No rollback here: assertions are checked while building the graph, before any
                // lock is taken or anything is written.
                log.error("\"abortOnFailure\" assertion failed - publication aborted, predicate: "
                            + ex.assertion.predicate);

                String msg;

                if(w.config.abortMessage != null)
                {
                    msg = w.interpolateMessage(
                                w.config.abortMessage,
                                ex.assertion.message,
                                ex.pubItem.sourceObj);
                }
                else
                {
                    msg = ex.pubItem.path + ": " + ex.assertion.message;
                }

                exception = new Exception(msg);
            }
            catch(UnpublishException ex)
            {
                StringBuffer sb = new StringBuffer();

                // The text starts with the unpublish-abort template or a fixed heading, followed
                // by one line per container still linking to the object.
                if(w.config.unpublishAbortMessage != null)
                {
                    sb.append(w.interpolateMessage(
                                w.config.unpublishAbortMessage,
                                null,
                                ex.pubItem.sourceObj));
                }
                else
                {
                    sb.append("cannot unpublish:");
                }

                for(int j = 0; j < ex.objs.length; ++j)
                {
                    String path = null;

                    try
                    {
                        path = ex.objs[j].getPath();

                        log.error("to-be-unpublished: linked to: " + path);
                    }
                    catch(Exception ex1)
                    {
                        log.error("to-be-unpublished: linked to: ", ex1);
                    }

                    sb.append("\r\n");

                    if(w.config.unpublishItemMessage != null)
                    {
                        sb.append(w.interpolateMessage(
                                w.config.unpublishItemMessage,
                                null,
                                ex.objs[j]));
                    }
                    else
                    {
                        sb.append("unlink from: " + path);
                    }
                }

                exception = new Exception(sb.toString());
            }
            catch(NoUnpublishNeeded ex)
            {
                // Not an error: the caller gets a no-change message.
                messages = new String[1];

                if(w.config.noChangeMessage != null)
                {
                    messages[0] = w.interpolateMessage(
                                        w.config.noChangeMessage,
                                        null,
                                        ex.pubItem.sourceObj);
                }
                else
                {
                    messages[0] = "no publication needed";
                }
            }
            catch(TimeoutException ex)
            {
                // The partial work is rolled back and "timeout" is stored for pub to rethrow.
                log.error("pub: timeout");

                rollBack(w);

                exception = new Exception("timeout");
            }
            catch(Exception ex)
            {
                // Any other failure is stored for pub to rethrow after everything in pubset has
                // been rolled back.
                exception = ex;

                log.error("pub: " + ex);

                rollBack(w);
            }

            finally
            {
                log.info("objects visited: " + (w.visited == null ? 0 : w.visited.size()));

                // Releases repository locks still held when the run ended early; on success they
                // were already released and the set nulled.
                if(    config.dblockObjects
                    && w.dblockedObjects != null)
                {
                    w.dbunlockObjects();
                    w.dblockedObjects = null;
                }

                w.pushMark();

                unlockObjects(w);

                w.popMark("unlockObjects");

                // Drops marks left open by a phase that threw, leaving only the first one pushed
                // in run, so the "pub" line times the whole run.
                while(    w.mark != null
                       && w.mark.next != null)
                {
                    w.mark = w.mark.next;
                }

                w.popMark("pub");

                log.debug(w.perf.toString());
            }
        }
    }

    /**
     * Appends each URL on its own line, indented by six spaces.
     */
    static void showURLs(String[] urls, StringBuffer sb)
    {
        for(int j = 0; j < urls.length; ++j)
        {
            sb.append("\n      ");
            sb.append(urls[j]);
        }
    }

    /**
     * Depth-first walk from an item. It adds a graph vertex for each object visited and arcs for
     * the links, hyperlinks and family members it follows, and marks the items to copy in
     * toBePublishedAL and pubset once they pass the type and zone assertions. Each loid is visited
     * once. Items below the root that need no copy are not expanded unless visitAllContainers is
     * set. The links the destination must keep are stored in pubItem.links at the end.
     */
    void buildGraph(int depth,
                    PubItem pubItem,
                    Config.Assertion[] zoneAssertions,
                    boolean includeFamilyMembers,
                    Work w)
        throws Exception
    {
        String loid = pubItem.sourceLoid;

        if(w.visited.contains(loid))
        {
            return;
        }

        w.visited.add(loid);

        // test the publication condition

        boolean needspub = false;

        // The negated unpublish assertions are checked only for their abort effect; their result
        // does not decide publication.
        if(config.negatedUnpublishAssertion != null)
        {
            if(pubItem.sourceObj.isXmlDbType())
            {
                pubItem.checkAssertions(config.negatedUnpublishAssertion, w);
                    // abort if an abortOnFailure assertion fails
            }
        }

        if(pubItem.needsPublication(w)) // new, changed, orphan links
        {
            Config.Assertion[] assertions;

            // Type assertions come first, then the zone assertions the parent container passed for
            // the zone of the link. Either failure keeps the item out of pubset, but it still gets
            // a graph vertex below.
            if(    (assertions = (Config.Assertion[]) config.getWebTypeAssertions(pubItem.sourceObj.getWebType())) != null
                && pubItem.checkAssertions(assertions, w) == false)
            {
                // skip this object on assertions

                log.debug("     assertion(s) failed");
            }
            else if(    zoneAssertions != null
                     && pubItem.checkAssertions(zoneAssertions, w) == false)
            {
                // skip this object

                log.debug("     assertion(s) failed");
            }
            else
            {
                log.debug("     to be published");

                w.toBePublishedAL.add(pubItem);
                w.pubset.add(loid);

                needspub = true;
            }
        }
        else
        {
            log.debug("     no change");
        }

        // Every visited object gets a vertex, copied or not, so the cycle and DFS passes see the
        // whole structure; gal collects this vertex's arcs.
        Gal gal = w.graph.add(loid, pubItem);

        // objects below the first level that do not require pub
        // are not visited further, unless configured

        if(    depth > 0
            && needspub == false
            && config.visitAllContainers == false)
        {
            return;
        }

        // pub links for web containers

        ArrayList linksAL = new ArrayList();

        // Unexpanded items return before this point, so their links stay unset; they are not in
        // pubset, so copyLinks never runs for them.
        if(pubItem.sourceObj.isWebContainer())
        {
            // create a DwpLinks object wrapping the current EomDbObject

            Dwp dwp = new Dwp(w.dbh.getEomDb(), pubItem.sourceObj.getEomDbObject(), null);
            DwpLink[] dwplinks = dwp.loadLinks();

            if(dwplinks != null)
            {
                Map zoneToAssertions = new HashMap();

                for(int j = 0; j < dwplinks.length; ++j)
                {
                    if(dwplinks[j].isActive())
                    {
                        DwpLink link = dwplinks[j];
                        _Object obj;

                        if( (obj = link.getLinkedObject()) != null)
                        {
                            // obtain the WebObject for uuid and path/filename

                            WebObject wo = new WebObjectImpl(
                                                    w.dbh,
                                                    obj, link.getLinkedObjectInfo());

                            PubItem pi = w.obtainPubItem(wo);

                            loid = pi.sourceLoid;

                            // Targets of the Dwp db type are neither walked nor copied; they only
                            // need an existing destination copy to link to. Without one the link
                            // is dropped; otherwise all change flags are cleared so the target
                            // counts as unchanged.
                            if(wo.isDwpDbType())
                            {
                                if(w.pubset.contains(loid) == false)
                                {
                                    if(    pi.needsPublication(w)
                                        && pi.destIsNew)
                                    {
                                        // the dest. obj. is not found:
                                        // the link is skipped

                                        log.debug(
                                            "skipped link from: "
                                                + pubItem.path
                                                    + " to: "
                                                        + pi.path);

                                        continue;
                                    }
                                    else
                                    {
                                        pi.destIsNew        = false;
                                        pi.contentChanged   = false;
                                        pi.linksChanged     = false;
                                    }
                                }
                            }
                            else
                            {
                                // specify current arc

                                gal.add(w.graph.add(loid, pi));

                                if(w.visited.contains(loid) == false)
                                {
                                    // Zone assertions are looked up by the link's part page and
                                    // cached per zone for this container, null results included.
                                    String zoneName = link.getPartPage();
                                    Config.Assertion[] assertions;

                                    if(zoneToAssertions.containsKey(zoneName))
                                    {
                                        assertions = (Config.Assertion[])
                                                        zoneToAssertions.get(zoneName);
                                    }
                                    else
                                    {
                                        assertions = (Config.Assertion[]) config.getZoneAssertions(
                                            pubItem.sourceObj.getWebType(),
                                            zoneName);

                                        zoneToAssertions.put(zoneName, assertions);
                                    }

                                    buildGraph(
                                        depth + 1, // depth
                                        pi,
                                        assertions, // zoneAssertions
                                        w.includeStoryFamilies,
                                        w);
                                }
                            }

                            // A target with no destination copy whose source another user has
                            // locked cannot be copied, so the link would point at nothing; it is
                            // left out.
                            if(pi.destIsNew)
                            {
                                if(    pi.sourceObjInfo.locker.length() > 0
                                    && pi.sourceObjInfo.locker != "SESSION_OWNER")
                                {
                                    log.warn(
                                        "skipped link from: "
                                            + pubItem.path + " to: "
                                                + pi.path
                                                    + " the dest. obj. does not exist and cannot be copied (source obj. is locked)");

                                    continue;
                                }
                            }

                            linksAL.add(new Link(link, pi));
                        }
                    }
                }
            }
        }

        // consider the hyperlinks as links for the items

        if(    pubItem.sourceObj.isXmlDbType()
            && pubItem.contentChanged)
        {
            // Loading the content here means copyContent later writes this buffer instead of
            // streaming the file.
            if(pubItem.sourceContent == null)
            {
                pubItem.sourceContent = pubItem.sourceObj.getContent();
            }

            Hyperlinks hyperlinks;

            try
            {
                hyperlinks = pubItem.sourceObj.getHyperlinks(w.channels);
            }
            catch(Exception ex)
            {
                String s = "getting hyperlinks for: " + pubItem.path + " : " + ex;

                log.error(s);

                throw new Exception(s);
            }

            if(hyperlinks == null)
            {
                throw new Exception("cannot load hyperlinks for: " + pubItem.path);
            }

            // Any broken hyperlink aborts the run before anything is locked or written.
            String[] brokenLinks = hyperlinks.getMethodeURLsBroken();
            WebObject[] hl = hyperlinks.getMethodeObjects();

            if(brokenLinks.length > 0)
            {
                StringBuffer sbb = new StringBuffer();

                sbb.append("the document: ");
                sbb.append(pubItem.path);
                sbb.append(" contains the following broken links:\n");

                for(int j = 0; j < brokenLinks.length; ++j)
                {
                    sbb.append(brokenLinks[j]);
                    sbb.append('\n');
                }

                throw new Exception(sbb.toString());
            }

            for(int j = 0; j < hl.length; ++j)
            {
                PubItem pi = w.obtainPubItem(hl[j]);

                loid = pi.sourceLoid;

                // Dwp db targets of hyperlinks are handled as for links, except that a kept target
                // is recorded as a hyperlink entry and the loop moves on.
                if(hl[j].isDwpDbType())
                {
                    if(w.pubset.contains(loid) == false)
                    {
                        if(    pi.needsPublication(w)
                            && pi.destIsNew)
                        {
                            log.debug(
                                "skipped (and broken) hyperlink from: "
                                    + pubItem.path + " to: " + pi.path);

                            continue;
                        }
                        else
                        {
                            pi.destIsNew        = false;
                            pi.contentChanged   = false;
                            pi.linksChanged     = false;

                            linksAL.add(new Link(null, pi));

                            continue;
                        }
                    }
                }
                else
                {
                    // specify current arc

                    gal.add(w.graph.add(loid, pi));

                    if(w.visited.contains(loid) == false)
                    {
                        buildGraph(
                            depth + 1, // depth
                            pi,
                            null, // zoneAssertions
                            w.includeStoryFamilies,
                            w);
                    }
                }

                // A hyperlinked target is recorded only when it is copied in this run. A new
                // target outside pubset would leave a broken link in the destination, which is
                // only logged.
                if(    pi.destIsNew
                    || pi.contentChanged
                    || pi.linksChanged)
                {
                    if(w.pubset.contains(loid))
                    {
                        // save for pub: not a link but a hyperlink

                        linksAL.add(new Link(null, pi));
                    }
                    else if(pi.destIsNew)
                    {
                        log.warn("hyperlinked object not copied - broken link");
                    }
                }
            }
        }

        // copy family members
        // pass includeFamilyMembers = false: include only one level

        if(    includeFamilyMembers
            && (    depth == 0
                 || needspub)
            && pubItem.familyUuid != null)
        {
            // Only the root or an item being copied brings in its family; members already visited
            // are not added again.
            WebObject[] family = pubItem.sourceObj.getFamily();

            for(int j = 0; j < family.length; ++j)
            {
                loid = family[j].getLoid();

                if(w.visited.contains(loid) == false)
                {
                    PubItem pi = w.obtainPubItem(family[j]);

                    gal.add(w.graph.add(loid, pi)); // add graph link for member

                    buildGraph(
                        depth + 1,  // depth
                        pi,
                        null, // zoneAssertions
                        false, // includeFamilyMembers
                        w);

                    if(w.pubset.contains(loid))
                    {
                        log.debug("@====== family member included: " + pi.path);
                    }
                }
            }
        }

        // preserve links in the PubItem

        linksAL.toArray(pubItem.links = new Link[linksAL.size()]);
    }

    /**
     * Refuses to unpublish while any container in the source repository still links to the object:
     * all such containers are collected and raised in an UnpublishException. Otherwise only the
     * object itself goes into pubset and the graph, so nothing else is touched.
     */
    void buildGraphUnpublish(PubItem pubItem, Work w) throws Exception
    {
        String loid = pubItem.sourceLoid;


        // if there are linked objects, the unpublish operation cannot proceed

        List linkedObjList = new ArrayList();

        ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder ith =
            new ObjectRoleExItemIteratorHolder();

        w.dbh.getEomDb().getRelationshipAdmin().list_ex(
            pubItem.sourceObj.getEomFile(),
            PubItem.RT_WEB_CONTAINER_LINKED, "*",
            0,
            h,
            ith);

        if(    h.value != null
            && h.value.length > 0)
        {
            ObjectRoleExItem[] items = h.value;

            for(int j = 0; j < items.length; ++j)
            {
                linkedObjList.add(new WebObjectImpl(
                        w.dbh,
                        items[j].object_item.reference,
                        items[j].object_item.info
                        ));
            }
        }

        if(linkedObjList.size() > 0)
        {
            log.error("the object: " + pubItem.path + " cannot be unpublished");

            throw new UnpublishException(
                pubItem,
                (WebObject[]) linkedObjList.toArray(new WebObject[linkedObjList.size()]));
        }

        // add to the set, but no other objects

        w.toBePublishedAL.add(pubItem);
        w.pubset.add(loid);

        // add target obj to graph

        w.graph.add(loid, pubItem);
    }

    /**
     * Collects correlations of the entry item and of every item in pubset, source side into
     * sourceCorrelations and destination side into destCorrelations. Each side has its own visited
     * set so each uuid is listed once. An exception discards both maps, which makes
     * copyCorrelations do nothing.
     */
    static void buildCorrelations(PubItem pi, Work w)
    {
        HashSet svisited = new HashSet(); // by UUID(string)
        HashSet dvisited = new HashSet(); // by UUID(string)

        try
        {
            LinkAdmin slinka = LinkAdminHelper.narrow(w.dbh.getEomDb().resolve("LinkAdmin"));

            // currently pi is the entry item

            buildCorrelations(pi, svisited, dvisited, slinka, w);

            if(    w.toBePublished != null
                && w.toBePublished.length > 0)
            {
                for(int j = 0; j < w.toBePublished.length; ++j)
                {
                    pi = w.toBePublished[j];

                    if(w.pubset.contains(pi.sourceLoid))
                    {
                        buildCorrelations(pi, svisited, dvisited, slinka, w);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            log.error("build correlations: " + getExceptionString(ex));

            w.sourceCorrelations = null;
            w.destCorrelations = null;
        }
    }

    /**
     * The destination side is listed only for items whose copy was found so far; a copy that does
     * not exist yet has no correlations to compare.
     */
    static void buildCorrelations(PubItem pi,
                                  HashSet svisited,
                                  HashSet dvisited,
                                  LinkAdmin slinka,
                                  Work w)
    {
        // The source object's info supplies the object type for both sides, as the destination
        // copy has the same type.
        corr(pi.sourceObj.getEomFile(),
               pi.sourceObjInfo, pi.uuid, w.sourceCorrelations, slinka, svisited, w);

        if(pi.destObj != null)
        {
            corr(pi.destObj.getEomFile(),
                   pi.sourceObjInfo,
                   pi.uuid, w.destCorrelations, w.dlinka, dvisited, w);
        }
    }

    /**
     * True when any filter matches, with a null filter field matching anything. Fields are
     * compared by reference after the arguments are interned, so a filter field matches only if it
     * is itself an interned string. Example: a filter with only linkName set matches every
     * correlation with that link name.
     */
    static boolean assertCorrelation(
                        String linkName, String reverseLinkName,
                        String objectType, String reverseObjectType,
                        Config.CorrelationFilter[] filters)
    {
        linkName = linkName.intern();
        reverseLinkName = reverseLinkName.intern();
        objectType = objectType.intern();
        reverseObjectType = reverseObjectType.intern();

        for(int j = 0; j < filters.length; ++j)
        {
            Config.CorrelationFilter filter = filters[j];

            if(    (    filter.linkName == null
                     || filter.linkName == linkName)
                && (    filter.reverseLinkName == null
                     || filter.reverseLinkName == reverseLinkName)
                && (    filter.objectType == null
                     || filter.objectType == objectType)
                && (    filter.reverseObjectType == null
                     || filter.reverseObjectType == reverseObjectType))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists the correlations leaving the object (correlated) and entering it (correlating), keeps
     * those that pass the filters, and stores them by id in corrMap with the direction normalised
     * to from and to. It recurses into the other end only when that object is an item of this run
     * with something to copy. A listing error is logged, and the other direction is still tried.
     */
    static void corr(_Object obj, ObjectInfo oi, String uuid, HashMap corrMap,
                        LinkAdmin linka, HashSet visited, Work w)
    {
        if(visited.contains(uuid) == false)
        {
            visited.add(uuid);

            CorrelationItemsHolder a = new CorrelationItemsHolder();
            CorrelationItemIteratorHolder it = new CorrelationItemIteratorHolder();

            try
            {
                linka.list_correlated_objects(
                        obj,
                        "*", 0,
                        a, it);

                if(a.value != null)
                {
                    for(int j = 0; j < a.value.length; ++j)
                    {
                        CorrelationItem ci = a.value[j]; // correlation_info is not null

                        ObjectRoleExItem orexi = ci.correlation_info;

                        if(    w.config.correlationFilters == null
                            || assertCorrelation(
                                orexi.source_role_item.name,
                                orexi.role_item.name,
                                oi.type,
                                orexi.object_item.info.type,
                                w.config.correlationFilters))
                        {
                            String toUuid;

                            // For an outgoing correlation this object is the "from" end and its
                            // own role name is the from link name.
                            Correlation c = new Correlation(
                                        uuid,
                                        orexi.source_role_item.name,
                                        toUuid = EomDb.serialiseUuid(
                                                    orexi.object_item.info.pstate.uuid),
                                        orexi.role_item.name,
                                        ci.reference,
                                        ci.info);

                            corrMap.put(
                                c.id, c);

                            PubItem pi;

                            // Following only changed items keeps the walk inside what this run
                            // copies.
                            if(    (pi = (PubItem) w.uuidToPubItem.get(toUuid)) != null
                                && (   pi.destIsNew
                                    || pi.contentChanged
                                    || pi.linksChanged))
                            {
                                corr(
                                    orexi.object_item.reference,
                                    orexi.object_item.info,
                                    toUuid, corrMap, linka, visited, w);
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // no correlation, log and continue

                log.error("list correlated(uuid: " + uuid + "): "
                                        + getExceptionString(ex));

            }

            // The iterator is destroyed after each listing, because the holders a and it are
            // reused for the second one.
            if(it.value != null)
            {
                try
                {
                    it.value.destroy();
                }
                catch(Exception ex)
                {
                    log.error("corr1: " + getExceptionString(ex));
                }
            }

            try
            {
                linka.list_correlating_objects(
                        obj,
                        "*", 0,
                        a, it);

                if(a.value != null)
                {
                    for(int j = 0; j < a.value.length; ++j)
                    {
                        CorrelationItem ci = a.value[j]; // correlation_info is not null

                        ObjectRoleExItem orexi = ci.correlation_info;

                        if(    w.config.correlationFilters == null
                            || assertCorrelation(
                                orexi.role_item.name,
                                orexi.source_role_item.name,
                                orexi.object_item.info.type,
                                oi.type,
                                w.config.correlationFilters))
                        {
                            String fromUuid;
                            // For an incoming correlation the other object is the "from" end and
                            // the role names swap places, so an A-to-B correlation gets the same
                            // id whether it was found from A or from B.
                            Correlation c = new Correlation(
                                        fromUuid = EomDb.serialiseUuid(
                                                        orexi.object_item.info.pstate.uuid),
                                        orexi.role_item.name,
                                        uuid,
                                        orexi.source_role_item.name,
                                        ci.reference,
                                        ci.info);

                            corrMap.put(c.id, c);

                            PubItem pi;
                            if(    (pi = (PubItem) w.uuidToPubItem.get(fromUuid)) != null
                                && (    pi.destIsNew
                                     || pi.contentChanged
                                     || pi.linksChanged))
                            {
                                corr(
                                    orexi.object_item.reference,
                                    orexi.object_item.info,
                                    fromUuid,
                                    corrMap, linka, visited, w);
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // no correlation, log and continue

                log.error("list correlating(uuid: " + uuid + "): "
                                        + getExceptionString(ex));
            }

            if(it.value != null)
            {
                try
                {
                    it.value.destroy();
                }
                catch(Exception ex)
                {
                    log.error("corr2: " + getExceptionString(ex));
                }
            }
        }
    }

    // copies the source correlations to the destination repository
    // and removes the destination correlations not present in the source

    static void copyCorrelations(Work w)
    {
        // Resolves each uuid used by a source correlation to a destination object and drops source
        // correlations with an end that cannot be resolved. It then creates in the destination
        // those whose id is missing there and destroys destination ones whose id is missing from
        // the source. Each change adds to correlationChanges; errors are logged per correlation
        // and never abort the run.
        if(w.sourceCorrelations != null)
        {
            try
            {
            // collect the uuids of the correlated objects

            HashSet visited = new HashSet(); // uuids
            ArrayList uuidsAL = new ArrayList();

            Iterator it = w.sourceCorrelations.values().iterator();

            while(it.hasNext())
            {
                Correlation c = (Correlation) it.next();

                if(visited.contains(c.fromUuid) == false)
                {
                    visited.add(c.fromUuid);
                    uuidsAL.add(c.fromUuid);
                }

                if(visited.contains(c.toUuid) == false)
                {
                    visited.add(c.toUuid);
                    uuidsAL.add(c.toUuid);
                }
            }

            String[] uuids = (String[])
                uuidsAL.toArray(new String[uuidsAL.size()]);

            // get the destination object of each uuid

            for(int j = 0; j < uuids.length; ++j)
            {
                PubItem pi;

                // Items of this run use their destination copy directly; any other uuid is
                // resolved by URI.
                if(    (pi = (PubItem) w.uuidToPubItem.get(uuids[j])) != null
                    && pi.destObj != null)
                {
                    w.uuidToObject.put(uuids[j], (_Object) pi.destObj.getEomFile());
                }
                else
                {
                    String uri = "eom:/uuids/" + uuids[j];

                    try
                    {
                        _Object o = _ObjectHelper.narrow(w.ra.get_entity_with_uri(uri));
                        w.uuidToObject.put(uuids[j], o);
                    }
                    catch(InvalidURI ex)
                    {
                        // not in the destination: the correlation is dropped below
                    }
                    catch(Exception ex)
                    {
                        log.error("get_entity_with_uri(" + uri + "): "
                                        + getExceptionString(ex));
                    }
                }
            }

            // if an _Object is null: orphan pair, copy no correlation

            it = w.sourceCorrelations.values().iterator();

            while(it.hasNext())
            {
                Correlation c = (Correlation) it.next();

                if(    w.uuidToObject.get(c.fromUuid) == null
                    || w.uuidToObject.get(c.toUuid) == null)
                {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map.
                    it.remove();
                }
            }

            // Differences are taken by id. Example: source {x, y} and destination {y, z} create x
            // and destroy z.
            HashMap insertSet = setDifference(w.sourceCorrelations, w.destCorrelations, null);
            HashMap removeSet = setDifference(w.destCorrelations, w.sourceCorrelations, null);

            Set set = insertSet.entrySet();

            // create the new correlations

            Iterator it2 = set.iterator();

            while(it2.hasNext())
            {
                Map.Entry entry = (Map.Entry)it2.next();
                Correlation c = (Correlation) entry.getValue();

                _Object from = (_Object) w.uuidToObject.get(c.fromUuid);
                _Object to = (_Object) w.uuidToObject.get(c.toUuid);

                try
                {
                    EOM.Correlation dbc = w.dlinka.correlate(
                        from, c.fromLinkName, to, c.toLinkName);

                    ++w.correlationChanges;

                    // Description and attribute strings are copied only when non-empty.
                    if(c.info.description.length() > 0)
                    {
                        dbc.set_description(c.info.description);
                    }
                    if(c.info.attributes.length() > 0)
                    {
                        dbc.set_attributes(c.info.attributes);
                    }
                    if(c.info.system_attributes.length() > 0)
                    {
                        dbc.set_system_attributes(c.info.system_attributes);
                    }
                }
                catch(Exception ex)
                {
                    log.error("new correlation(" + c.id + "): "
                                        + getExceptionString(ex));
                }
            }

            Set set1 = removeSet.entrySet();

            Iterator it3 = set1.iterator();

            while(it3.hasNext())
            {
                Map.Entry entry = (Map.Entry)it3.next();
                Correlation c = (Correlation) entry.getValue();

                try
                {
                    // A destination correlation is destroyed through the reference captured by
                    // corr when it was listed.
                    c.reference.destroy();

                    ++w.correlationChanges;
                }
                catch(Exception ex)
                {
                    log.error("remove correlation(" + c.id + "): "
                                        + getExceptionString(ex));
                }
            }
            }
            catch(Exception ex)
            {
                // log only, no process is aborted

                log.error("copy correlations: " + getExceptionString(ex), ex);
            }
        }
    }

    /**
     * True when the name ends in ".xml" in any case and has at least one character before the dot.
     * Example: "a.XML" is true; ".xml" and "a.xml2" are false.
     */
    static boolean isXmlDocument(ObjectInfo oi)
    {
        int j;
        String ext;

        if(    (j = oi.name.lastIndexOf('.')) > 0
            && j + 4 == oi.name.length()
            && (ext = oi.name.substring(j+1, j+4)).compareToIgnoreCase("xml") == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns an empty array whatever graph is passed.
     */
    public static byte[] createDotGraph(Graph graph)
    {
        return new byte[0];
    }

    private static void dumpGal(Gal gal, StringBuffer dot)
    {
    }

    /**
     * A RepositoryError is shown with its message and error code, for example RepositoryError:
     * "msg" code: 5; any other exception uses toString.
     */
    static String getExceptionString(Exception ex)
    {
        if(ex instanceof RepositoryError)
        {
            RepositoryError re = (RepositoryError) ex;

            StringBuffer sb = new StringBuffer();

            sb.append("RepositoryError: \"");
            sb.append(re.message);
            sb.append("\" code: ");
            sb.append(re.err_code);

            return sb.toString();
        }
        else
        {
            return ex.toString();
        }
    }

    /**
     * Returns a usable destination file. Null stays null and a live file is returned. A discarded
     * file is destroyed and null returned, so callers create a new copy. Anything else, or a
     * failed destroy, throws.
     */
    static EomDbObject validateFile(EomDbObject obj, String uuid) throws Exception
    {
        if(obj != null)
        {
            boolean isfile;

            if(    (isfile = obj.isFile())
                && obj.isDiscarded() == false)
            {
                return obj;
            }
            else if(isfile)
            {
                // a discarded file: destroy it

                try
                {
                    obj.getEomObject().destroy();

                    log.info("discarded obj(uuid = " + uuid + ") destroyed");

                    return null; // not valid for any function
                }
                catch(Exception ex)
                {
                    String s = "a discarded object(uuid = " + uuid + ") cannot be destroyed: "
                                    + getExceptionString(ex);

                    log.error(s);

                    throw new Exception(s);
                }
            }
            else // not a file
            {
                String s = "the object with the uuid: " + uuid + " is not a valid file";

                log.error(s);

                throw new Exception(s);
            }
        }
        else
        {
            return obj;
        }
    }

    /**
     * Posts the published uuids to the notification URL as XML on its own thread. terminated is
     * set at the end of run, after failures as well, so notifyPublished can tell whether the post
     * finished in time.
     */
    static class Notifier implements Runnable
    {
        String url;
        String[] uuidStrings;

        boolean terminated;

        Notifier(String url, String[] uuidStrings)
        {
            this.url = url;
            this.uuidStrings = uuidStrings;
        }

        @Override
        public void run()
        {
            // loads the handshake string (uuid)s

            StringBuffer sb = new StringBuffer();

            // Body layout, for two uuids: "<webpub>\n<uuid>U1</uuid>\n<uuid>U2</uuid>\n</webpub>".
            sb.append("<webpub>\n");

            for(int j = 0; j < uuidStrings.length; ++j)
            {
                sb.append("<uuid>");
                sb.append(uuidStrings[j]);
                sb.append("</uuid>\n");
            }

            sb.append("</webpub>");

            log.debug(sb);

            HttpURLConnection ic = null;

            try
            {
                // assume UTF-8

                byte[] buf = sb.toString().getBytes("UTF-8");

                URL u;

                ic = (HttpURLConnection) (u = new URL(url)).openConnection();

                ic.setDoOutput(true);
                ic.setAllowUserInteraction(false);
                ic.setRequestMethod("POST");

                ic.setRequestProperty("Host", Http.getHostHeader(u));
                ic.setRequestProperty("Content-Type", "text/xml");
                // Content-Length is the byte count of the UTF-8 body, which differs from the
                // character count for non-ASCII text.
                ic.setRequestProperty("Content-Length", Integer.toString(buf.length));

                ic.connect();

                OutputStream os = ic.getOutputStream();

                try
                {
                    os.write(buf, 0, buf.length);
                }
                catch(Exception  e)
                {
                    log.error("notifyPublished write: ", e);
                }

                os.flush();

                int rc;

                // Any 2xx status counts as success; other codes are logged as errors.
                if(    (rc = ic.getResponseCode()) >= 200
                    && rc < 300)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("notifyPublished(URL: " +  url + ") ok");
                    }
                }
                else
                {
                    log.error(
                        "notifyPublished(URL: " +  url + ") err: " + rc);
                }
            }
            catch(Exception ex)
            {
                log.error(
                    "notifyPublished(URL: " +  url + ") err: " + ex.toString());
            }
            finally
            {
                try
                {
                    ic.disconnect(); // do last, as usual
                }
                catch(Exception e){}
            }

            terminated = true;
        }
    }

    /**
     * Waits up to timeout milliseconds; a timeout is only logged and the thread keeps running. A
     * timeout of 0 makes join wait until the thread ends.
     */
    static void notifyPublished(String url, String[] uuidStrings, long timeout)
    {
        try
        {
            Notifier n;
            Thread t = new Thread(n = new Notifier(url, uuidStrings));

            t.start();
            t.join(timeout);

            if(n.terminated == false)
            {
                log.error("notifier servlet timeout");
            }
        }
        catch(Exception ex)
        {
            log.error("notifier thread: " + ex);
        }
    }

    /**
     * Closes both session pools when they exist; the source pool exists only when a source
     * repository is configured.
     */
    public void destroy()
    {
        if(    config != null
            && config.webPubRepository != null
            && config.webPubRepository.sessionPool != null)
        {
            config.webPubRepository.sessionPool.destroy();
        }

        if(    config != null
            && config.sourceRepository != null
            && config.sourceRepository.sessionPool != null)
        {
            config.sourceRepository.sessionPool.destroy();
        }
    }

    /**
     * Runs one publication on a worker thread with a destination helper from the pool, and waits
     * up to maxRunTime. It then sets workerTimedOut and waits for the worker to reach its next
     * check and roll back. Returns the worker's messages or rethrows its exception; the helper
     * always goes back to the pool. With maxRunTime 0 the first join waits without limit.
     */
    public String[] pub(EomDbHelper sourceDbh, WebObject sourceObj) throws Exception
    {
        EomDbHelper tdbh = null;

        try
        {
            tdbh = config.webPubRepository.sessionPool.acquireEomDbHelper();

            Work w = new Work();

            w.includeStoryFamilies = config.includeStoryFamilies;

            Worker worker;

            Thread t = new Thread(worker =
                new Worker(
                    w,
                    sourceDbh,
                    sourceObj,
                    tdbh,
                    config.webPubRepository.channels
                    ));

            t.start();
            t.join(config.maxRunTime);

            // Set unconditionally; when the worker has already finished, nothing reads it.
            w.workerTimedOut = true;

            t.join();

            if(worker.exception != null)
            {
                throw worker.exception;
            }

            return worker.messages;
        }
        finally
        {
            if(tdbh != null)
            {
                config.webPubRepository.sessionPool.releaseEomDbHelper(tdbh);
            }
        }
    }

    /**
     * Calls init with the servlet config on every configured copy action and on the unpublish
     * action, after the other constructor has set up the pools.
     */
    public WebPubImpl(ServletConfig sconf, Config config, WebTypes webTypes)
    {
        this(config, webTypes);

        // call init() for CopyActions

        if(config.copyActions != null)
        {
            for(int j = 0; j < config.copyActions.length; ++j)
            {
                if(config.copyActions[j] != null)
                {
                    config.copyActions[j].init(sconf);
                }
            }
        }

        if(config.unpublishAction != null)
        {
            config.unpublishAction.init(sconf);
        }
    }

    /**
     * Completes the config maps from webTypes and creates the destination session pool, plus a
     * source pool when a source repository is configured, each tagged with its own application
     * name.
     */
    public WebPubImpl(Config config, WebTypes webTypes)
    {
        this.config = config;

        config.completeMaps(webTypes);

        config.webPubRepository.sessionPool = new SessionPool(config.webPubRepository.params, webTypes);

        config.webPubRepository.sessionPool.setApplicationName("webPub-dbcopy");

        if(config.sourceRepository != null)
        {
            config.sourceRepository.sessionPool = new SessionPool(config.sourceRepository.params, webTypes);

            config.sourceRepository.sessionPool.setApplicationName("webPub-dbcopy-admin");
        }

        // The functions go into Jaxen's shared function context in the null namespace, so
        // assertion predicates can call date-time, date, time-of-day and time by name.
        if(xpfRegistered == false)
        {
            xpfRegistered = true;

            XPathFunctionContext xfc =
                (XPathFunctionContext) XPathFunctionContext.getInstance();

            xfc.registerFunction(null, "date-time", new XpfDateTime());
            xfc.registerFunction(null, "date", new XpfDate());
            xfc.registerFunction(null, "time-of-day", new XpfTimeOfDay());
            xfc.registerFunction(null, "time", new XpfTime());
        }
    }

    /**
     * Returns, in a new map, the entries of map whose key is absent from toBeRemoved, and appends
     * those keys to resultKeyAL when it is given. Example: {A, B, C} minus {B} gives {A, C}.
     */
    static HashMap setDifference(HashMap map, HashMap toBeRemoved, ArrayList resultKeyAL)
    {
        HashMap result = new HashMap();

        Set set = map.entrySet();

        Iterator it2 = set.iterator();
        while(it2.hasNext())
        {
            Map.Entry entry = (Map.Entry)it2.next();
            Object key = entry.getKey();

            if(toBeRemoved.containsKey(key) == false)
            {
                result.put(key, entry.getValue());

                if(resultKeyAL != null)
                {
                    resultKeyAL.add(key);
                }
            }
        }

        return result;
    }

    /**
     * Returns, in a new map, the entries of map1 whose key is also in map2, keeping map1's values.
     * copyLinks relies on this to keep the source links.
     */
    static HashMap setIntersection(HashMap map1, HashMap map2, ArrayList resultKeyAL)
    {
        HashMap result = new HashMap();

        Set set = map1.entrySet();

        Iterator it2 = set.iterator();
        while(it2.hasNext())
        {
            Map.Entry entry = (Map.Entry)it2.next();
            Object key = entry.getKey();

            if(map2.containsKey(key))
            {
                result.put(key, entry.getValue());

                if(resultKeyAL != null)
                {
                    resultKeyAL.add(key);
                }
            }
        }

        return result;
    }
}

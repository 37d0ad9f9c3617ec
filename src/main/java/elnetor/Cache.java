/*
 * Keeps byte buffers on disk, keyed by loid and xformPath and tagged with the source's
 * lastModified. Each buffer goes in its own random-named file under root/parent/dir, with a header
 * that lets init rebuild the index from disk. A HashMap finds entries by key, and a doubly linked
 * list orders them from most to least recently used. put and get move entries to the front, and
 * checkLimits deletes from the back while the count or byte total is over its limit. File
 * modification times record last access, so the recency order survives restarts.
 */
package elnetor;

import com.evmefen.wa.util.Hex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class Cache {

    /**
     * One cached item: the loid and xformPath that identify it, the source version it was built
     * from, the last-use time that orders eviction, its file, and its links in the recency list.
     */
    public static class Entry {
        byte[] loid;
        String xformPath;
        long lastModified;
        long lastAccessed;
        String path;

        /**
         * fileOffset is the header length, where the payload begins. size is the header plus the
         * payload and feeds the cache's byte total.
         */
        int fileOffset;
        int size;

        Entry next;
        Entry prev;

        static class InvalidHeader extends Exception {
        }

        /**
         * Sorts the most recently accessed entries first, so pushing the sorted entries to the
         * back rebuilds the list in recency order.
         */
        static class EntryComparator implements Comparator {
            // Più grande il lastAccessed minore è --> decrescente
            public int compare(Object o1, Object o2) {
                Entry e1 = (Entry)o1;
                Entry e2 = (Entry)o2;
                return Long.compare(e2.lastAccessed, e1.lastAccessed);
            }
            public boolean equals(Object o) {
                return super.equals(o);
            }
        }
        
        /**
         * The map key is the loid in hex, then '@', then xformPath.
         */
        public static String getKey(byte[] loid, String xformPath) {
            StringBuffer sb = new StringBuffer();
            Hex.tohex(loid, sb);
            sb.append('@');
            sb.append(xformPath);
            return sb.toString();
        }

        public String getKey() {
            return getKey(loid, xformPath);
        }

        /**
         * The header holds a 2-byte hlen, a 2-byte loid length and the loid, a 2-byte xformPath
         * length and its bytes, then lastModified in 8 big-endian bytes. A 16-byte loid and "a/b"
         * give hlen = 2+16+2+3+8 = 31, in a 33-byte array.
         */
        public byte[] encodeHeader()
        {
            byte[] x = xformPath.getBytes();
            int hlen = 2+loid.length + 2+x.length + 8;
            byte[] b = new byte[hlen+2];
            
            int j = 0;
            b[j++] = (byte)(hlen >> 8);
            b[j++] = (byte)hlen;
            b[j++] = (byte)(loid.length >> 8);
            b[j++] = (byte)loid.length;
            System.arraycopy(loid, 0, b, j, loid.length);
            j += loid.length;
            b[j++] = (byte)(x.length >> 8);
            b[j++] = (byte)x.length;
            System.arraycopy(x, 0, b, j, x.length);
            j += x.length;
            b[j++] = (byte)(lastModified >> 56);
            b[j++] = (byte)(lastModified >> 48);
            b[j++] = (byte)(lastModified >> 40);
            b[j++] = (byte)(lastModified >> 32);
            b[j++] = (byte)(lastModified >> 24);
            b[j++] = (byte)(lastModified >> 16);
            b[j++] = (byte)(lastModified >> 8);
            b[j] = (byte)lastModified;

            return b;
        }

        /**
         * Reads the layout written by encodeHeader and returns the payload offset, hlen+2, which
         * is 33 for the 31-byte example. Each length is checked against hlen, so a corrupt file
         * throws InvalidHeader instead of reading past the header.
         */
        public int decodeHeader(byte[] b) throws InvalidHeader
        {
            int j = 0;
            
            int hlen = b[j++];
            hlen = (hlen << 8) | (b[j++] & 0xff);
            // hlen must leave room for the fixed 12 bytes and fit inside b. visit passes 256
            // bytes, so headers longer than 254 bytes are rejected.
            if( hlen < (2+0 + 2+0 + 8) || hlen > b.length-2 )
                throw new InvalidHeader();

            int llen = b[j++];
            llen = (llen << 8) | (b[j++] & 0xff);
            if( llen < 0 || llen > hlen - (2+0 + 2+0 + 8) )
                throw new InvalidHeader();
            loid = new byte[llen];
            System.arraycopy(b, j, loid, 0, llen);
            j += llen;

            int xlen = b[j++];
            xlen = (xlen << 8) | (b[j++] & 0xff);
            if( xlen < 0 || xlen > hlen - (2+0 + 2+0 + 8) )
                throw new InvalidHeader();
            byte[] x = new byte[xlen];
            System.arraycopy(b, j, x, 0, xlen);
            try {
                xformPath = new String(x);
            }
            catch(Exception ex) {
                throw new InvalidHeader();
            }
            j += xlen;

            // The 8 bytes of lastModified must still lie within hlen+2. In the example, j is 25
            // here, so this requires hlen >= 31.
            if( hlen < j + 8-2 )
                throw new InvalidHeader();
            
            lastModified = b[j++];
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            lastModified = (lastModified << 8) | (b[j++] & 0xff);
            
            // A negative time is treated as a corrupt header.
            if( lastModified < 0 )
                throw new InvalidHeader();
            
            return j;
        }
    } // class Cache.Entry

    /**
     * Up to 40 entries per directory. Eviction starts above 2000 entries or 100 MiB (104857600
     * bytes); the setters adjust the last two.
     */
    private static final int MAX_FILES_PER_DIR = 40;
    private static final int MAX_FILES = 2000;
    private static final long MAX_SIZE = 100 * 1024 * 1024; // byte
    private int maxFiles = MAX_FILES;
    private long maxSize = MAX_SIZE;

    public String name; 
    public String dir;

    private File root;
    private File currentDir;
    private int filesInCurrentDir;

    private boolean enabled;

    /**
     * first is the most recently used entry and last the next to evict. count and size total the
     * entries currently linked.
     */
    private Entry first;
    private Entry last;
    private int count;
    private long size;

    private HashMap map = new HashMap();

    private Random random = new Random(System.currentTimeMillis());

    public Cache(String name, String dir, File root) {
        this.name = name;
        this.dir = dir;
        this.root = root;
    }

    /**
     * Both push methods add e to the counters, so each entry must be linked only once.
     */
    private void pushFront(Entry e) {
        if( first != null ) {
            first.prev = e;
            e.next = first;
            first = e;
        }
        else
            first = last = e;
        count++;
        size += e.size;
    }

    private void pushBack(Entry e) {
        if( last != null ) {
            last.next = e;
            e.prev = last;
            last = e;
        }
        else
            first = last = e;
        count++;
        size += e.size;
    }

    /**
     * Unlinks e from any position in the list. The counters drop only when e has a predecessor or
     * is first, so an entry that is not in the list leaves them unchanged.
     */
    private Entry remove(Entry e) {
        if( e.prev != null ) {
            e.prev.next = e.next;
            count--;
            size -= e.size;
        }
        else if( first == e ) {
            first = e.next;
            if( first == null ) last = null;
            count--;
            size -= e.size;
        }
        
        if( e.next != null )
            e.next.prev = e.prev;
        else if( last == e ) {
            last = e.prev;
            if( last == null ) first = null;
        }
        
        e.prev = e.next = null;
        return e;
    }

    /**
     * Tries up to 100 random four-letter lowercase names and keeps the first that mkdir or
     * createNewFile can claim. Names that already exist make those calls fail, so a new name is
     * drawn; after 100 misses it throws.
     */
    private File newDirOrFile(File dir, boolean createDir) throws Exception {
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < 100; ++i ) { // max 100 tentativi
            for( int j = 0; j < 4; ++j )
                sb.append((char)(random.nextInt(26)+'a'));
            try {
                File f = new File(dir, sb.toString());
                if( createDir ) {
                    if( f.mkdir() )
                        return f;
                }
                else {
                     if( f.createNewFile() )
                         return f;
                }
            }
            catch(Exception ex) {
                throw ex;
            }
            sb.setLength(0);
        }
        throw new Exception(); //timeout
    }

    // 
    // Se currentDir è null crea una nuova dir
    //  (root
    //    \_X1234
    //       \_Y2345)
    //  e inizializza a zero il filesInCurrentDir.
    //

    private void checkCurrentDir() {
        if( currentDir == null ) {
            try {
                File p = newDirOrFile(root, true);
                currentDir = newDirOrFile(p, true);
                filesInCurrentDir = 0;
            }
            catch(Exception ex) {
                currentDir = null;
            }
        }
    }

    /**
     * Returns a new empty file for a payload, moving to a fresh directory once the current one
     * holds 40 files.
     */
    private String newPath() {
        if( currentDir != null ) {
            try {
                if( filesInCurrentDir >= MAX_FILES_PER_DIR ) {
                    // Cioè abbiamo raggiunto il numero massimo di files nella directory attuale.
                    // Se anche la parent della dir attuale è piena, creiamo una nuova parent nella root;
                    // poi creiamo una nuova dir nella parent e la usiamo per i files.
                    File p = currentDir.getParentFile();
                    File[] files = p.listFiles();
                    // The parent is full as well, so a new parent is made beside it; under the
                    // layout from checkCurrentDir, that is inside root.
                    if( files.length >= MAX_FILES_PER_DIR ) {
                        File p1 = p.getParentFile();
                        p = newDirOrFile(p1, true);
                    }
                    currentDir = newDirOrFile(p, true);
                    filesInCurrentDir = 0;
                }
                filesInCurrentDir++;
                return newDirOrFile(currentDir, false).getPath();
            }
            catch(Exception ex) {
            }
        }
        // Any failure turns the whole cache off; put then stores nothing until enable or init
        // runs.
        enabled = false;
        return null;
    }

    /**
     * Rebuilds the index from the files under root. If the walk throws, everything under root is
     * wiped and the cache starts empty.
     */
    private void readIndex() {
        byte[] b = new byte[256];
        ArrayList al = new ArrayList();
        map.clear();
        currentDir = null;
        try {
            visit(root, b, al);
        }
        catch(Exception ex) {
            clear(root);
            al.clear();
            currentDir = null;
        }
        Entry[] ea;
        al.toArray(ea = new Entry[al.size()]);
        // Riordiniamo.
        // La linked list e' contenuta solo nelle Entry. 
        Arrays.sort(ea, new Entry.EntryComparator());
        // Costruiamo la linked list.
        for( int j = 0; j < ea.length; ++j ) {
            // The entries come most recent first, so pushBack keeps the head most recent; the
            // counters are rebuilt along the way.
            pushBack(ea[j]);
            map.put(ea[j].getKey(), ea[j]);
        }

        File p;
        // The directory the walk ended in is reused for new files only if it sits exactly two
        // levels below root, the depth that checkCurrentDir creates.
        if( currentDir != null && ((p = currentDir.getParentFile()) == null || 
                      (p = p.getParentFile()) == null || p.compareTo(root) != 0) )
            currentDir = null;
        
        // Eviction runs first, so a cache left over the limits by an earlier run shrinks at
        // startup.
        checkLimits();
        checkCurrentDir();
        
        // The cache turns on only if a directory for new files exists or could be created.
        enabled = currentDir != null;
    }

    /**
     * Walks the tree depth first, collecting an Entry for every file whose header decodes. It
     * deletes empty directories below root and any file that cannot be read or decoded.
     */
    private void visit(File dir, byte[] b, ArrayList al) throws Exception {
        File[] files = dir.listFiles();
        if( files.length == 0 && dir.compareTo(root) != 0 ) {
            try {
                dir.delete();
            } catch(Exception ex) {}
            return;
        }
        // Each directory visited becomes currentDir along with its entry count, so after the walk
        // the last one visited is the candidate for new files.
        currentDir = dir;
        filesInCurrentDir = files.length;
        for( int j = 0; j < files.length; ++j ) {
            if( files[j].isDirectory() ) {
                visit(files[j], b, al);

                // If the only child was deleted as empty, this directory is now empty too and is
                // removed.
                if( !files[j].exists() && 
                      files.length == 1 && dir.compareTo(root) != 0 ) {
                    try {
                        dir.delete();
                    } catch(Exception ex) {}
                    currentDir = null;
                    return;
                }
            }
            else if( files[j].isFile() ) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(files[j]);
                    // Only the first 256 bytes are read; decodeHeader checks the header against
                    // this buffer.
                    is.read(b); // Legge l'header all'inizio del file.
                    is.close();
                }
                catch(Exception ex) {
                    if( is != null ) {
                        is.close();
                        is = null;
                    }
                }
                // is stays non-null after a successful read and serves as the success flag. It is
                // nulled on a read or decode failure, and such files are deleted.
                if( is != null ) {
                    // Decodifichiamo getKey e lastModified.
                    try {
                        Entry e = new Entry();
                        e.path = files[j].getPath();
                        e.fileOffset = e.decodeHeader(b);
                        // The file's modification time stands in for last access; get and put
                        // update it.
                        e.lastAccessed = files[j].lastModified();
                        e.size = (int)files[j].length();
                        al.add(e);
                    }
                    catch(Exception ex) { is = null; }
                }
                if( is == null ) try {
                    files[j].delete();
                } catch(Exception ex) {}
            }
        }
    }
    
    /**
     * Deletes everything under dir recursively, but leaves dir itself.
     */
    private void clear(File dir) {
        try {
            File[] files = dir.listFiles();
            for( int j = 0; j < files.length; ++j ) {
                if( files[j].isDirectory() )
                    clear(files[j]);
                try {
                    files[j].delete();
                } catch(Exception ex) {}
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Evicts from the least recently used end, deleting each file and its map key, until both
     * limits hold or the list is empty.
     */
    private void checkLimits() {
        while( (size > maxSize || count > maxFiles) && last != null ) {
            Entry e = remove(last);
            try {
                File f = new File(e.path);
                f.delete();
                map.remove(e.getKey());
            }
            catch(Exception ex) {
            }
        }
    }

    //
    // Inizia il lavoro
    //

    public void init() {
        // Forgets the in-memory state, then reloads it from disk under the instance lock.
        synchronized(this) {
             clearMemory();
             readIndex();
        }
    }

    /**
     * Only forgets the index; the files on disk stay and a later init finds them again.
     */
    public void clearMemory() {
        synchronized(this) {
            map.clear();
            first = null;
            last = null;
            count = 0;
            size = 0;
            currentDir = null;
            enabled = false;
        }
    }

    public void clear() {
        synchronized(this) {
            clear(root);
            clearMemory();
        }
    }

    /**
     * Enabling creates a directory if none is set. If that fails, the first put finds currentDir
     * null in newPath and turns the cache off again.
     */
    public void enable(boolean on) {
        if( on ) checkCurrentDir();
        enabled = on;
    }

    public void setMaxFiles(int limit) {
        maxFiles = limit;
    }

    public void setMaxSize(long limit) {
        maxSize = limit;
    }

    /**
     * Returns {entry count, total bytes}.
     */
    public long[] getInfo()
    {
        long[] info = new long[2];
        info[0] = count;
        info[1] = size;
        return info;
    }

    /**
     * Returns the stored payload only when an entry exists with the same lastModified; otherwise
     * it returns null. The lookup and the file read both run under the instance lock.
     */
    public byte[] get(byte[] loid, String xformPath, long lastModified) {
        if( !enabled || loid == null || xformPath == null ) return null;
        synchronized(this) {
            String key = Entry.getKey(loid, xformPath);
            Entry e;
            if( (e = (Entry)map.get(key)) != null ) {
                // A different lastModified means the source has changed. null is returned, and the
                // entry stays until put replaces it.
                if( e.lastModified == lastModified ) {
                    RandomAccessFile ra = null;
                    File f = null;
                    try {
                        f = new File(e.path);
                        // The payload is the file minus the header: a 1033-byte file with offset
                        // 33 gives 1000 bytes.
                        byte[] buf = new byte[(int)(f.length() - e.fileOffset)];
                        ra = new RandomAccessFile(f, "r");
                        ra.seek(e.fileOffset);
                        int n = ra.read(buf);
                        ra.close();
                        if( n != buf.length )
                            return null;
                        
                        e.lastAccessed = System.currentTimeMillis();
                        // The file's time is updated so the new access order survives a restart,
                        // and the entry moves to the front.
                        f.setLastModified(e.lastAccessed);
                        pushFront(remove(e));
                        
                        return buf;
                    }
                    catch(Exception ex) {
                        // If the read fails, the entry is dropped entirely: the file is deleted,
                        // the key removed and the entry unlinked.
                        if( ra != null ) try { ra.close(); } catch(Exception ex1) {}
                        if( f != null ) f.delete();
                        map.remove(key);
                        remove(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores buf with a header, then evicts if the limits are exceeded. The new entry is at the
     * front and is evicted only after all older ones.
     */
    public void put(byte[] loid, String xformPath, long lastModified, byte[] buf) {
        if( !enabled || loid == null || xformPath == null || buf == null ) return;
        synchronized(this) {
            String key = Entry.getKey(loid, xformPath);
            Entry e;
            // An existing entry is unlinked and its file overwritten in place. A new entry gets a
            // fresh file; if none can be made, newPath has already turned the cache off.
            if( (e = (Entry)map.get(key)) != null )
                remove(e);
            else {
                e = new Entry();
                e.loid = loid;
                e.xformPath = xformPath;
                e.path = newPath();
                if( e.path == null ) 
                    return;
                map.put(key, e);
            }
            e.lastModified = lastModified;
            e.lastAccessed = System.currentTimeMillis();
            BufferedOutputStream os = null;
            File f = null;
            try {
                f = new File(e.path);
                os = new BufferedOutputStream(new FileOutputStream(e.path));
                byte[] h = e.encodeHeader();
                os.write(h);
                os.write(buf);
                os.close();

                f.setLastModified(e.lastAccessed);
                // size is set only now, after the write, so pushFront adds the real byte count.
                e.size = h.length + buf.length;
                e.fileOffset = h.length;
                pushFront(e);
                checkLimits();
            }
            catch(Exception ex) {
                // A failed write deletes the file and the key. The entry is not relinked, so the
                // counters stay consistent.
                if( os != null ) try { os.close(); } catch(Exception ex1) {}
                if( f != null ) f.delete();
                map.remove(key);
            }
        }
    }
}

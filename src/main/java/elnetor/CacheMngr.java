/*
 * Keeps one process-wide manager of named caches, each stored in its own randomly named
 * four-letter subdirectory of a root directory. createCacheMngr sets the root once and loads the
 * index file, which holds a count line followed by one name line and one directory line per cache.
 * get then finds a cache by name, or creates a directory for it and rewrites the index. Every
 * public instance method locks on the single instance, so lookups, creation and clearing never
 * interleave. Until initialisation succeeds, root is null and get returns null for every name.
 */
package elnetor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class CacheMngr {

  /**
   * Index file name inside the root directory; clear() deletes it along with the cache
   * directories, and the next created cache writes it again.
   */
  private static final String INDEX_NAME = "ndx";  

  File root;
  File index;
  private String rootPath;

  /**
   * Null when no cache is known, when the index was empty or unreadable, or after clear();
   * otherwise in the order the index lists them.
   */
  private Cache[] caches;

  public static class BadCreation extends Exception {}

  private Random random = new Random(System.currentTimeMillis());

  /**
   * Created eagerly so it can serve as the lock for every synchronized block before any root path
   * is set.
   */
  private static CacheMngr cacheMngr = new CacheMngr();

  private CacheMngr() { }

  public static CacheMngr createCacheMngr(String rootPath)
      throws BadCreation {
  
    synchronized (cacheMngr) {
      // rootPath is set only after a successful init, so a failed initialisation lets a later call
      // retry with another path, while after success any different path is rejected.
      if (cacheMngr.rootPath != null
          && !cacheMngr.rootPath.equals(rootPath))
        throw new BadCreation();
      if (cacheMngr.index == null)
        cacheMngr.init(rootPath);
      return cacheMngr;
    }
  }

  public static CacheMngr get() {
    return cacheMngr;
  }

  private void init(String path) {
    // A null or empty path, or a root that is still not a directory after mkdirs, falls through
    // and leaves both root and index null.
    if (index == null
        && path != null 
        && path.length() > 0) {
      root = new File(path);
      if (!root.exists())
        root.mkdirs();
      if (root.isDirectory()) {
        index = new File(root, INDEX_NAME);
        if (!index.exists()) {
          try {
            index.createNewFile();
          }
          catch (Exception ex) {
            // If the index cannot be created, index becomes null and the manager stays
            // uninitialised.
            index = null;
          }
        }
        if (index != null) {
          // The result is not checked: a freshly created empty index makes parseInt(null) throw
          // NumberFormatException, so caches stays null and the manager starts with no caches.
          readIndex();
          rootPath = path;
          return;
        }
      }
    }
    root = null;
    index = null;
  }

  private boolean readIndex() {
    BufferedReader reader = null;
    boolean ok = false;
    try {
      reader = new BufferedReader(new FileReader(index));
      int count = Integer.parseInt(reader.readLine());
      caches = new Cache[count];
      for (int j = 0; j < count; j++) {
        String name = reader.readLine();
        String dir = reader.readLine();
        // A count larger than the pairs actually present counts as a failure, and the whole list
        // is then discarded.
        if (name == null || dir == null)
          throw new IOException();
        caches[j] = new Cache(name, dir, new File(root, dir));
      }
      ok = true;
    }
    catch (FileNotFoundException ex) {
    }
    catch (IOException ex) {
    }
    catch (NumberFormatException ex) {
    }
    if (reader != null) {
      try {
        reader.close();
      }
      catch (Exception ex) {
      }
    }
    if (!ok)
      caches = null;
    return ok;
  }

  private boolean writeIndex() {
    BufferedWriter writer = null;
    boolean ok = false;
    try {
      writer = new BufferedWriter(new FileWriter(index));
      // With caches null the file is truncated to empty, which readIndex later reads as no caches.
      if (caches != null) {
        writer.write(Integer.toString(caches.length));
        writer.newLine();
        for (int j = 0; j < caches.length; j++) {
          writer.write(caches[j].name);
          writer.newLine();
          writer.write(caches[j].dir);
          writer.newLine();
        }
      }
      writer.flush();
      ok = true;
    }
    catch (Exception ex) {
    }
    if (writer != null) {
      try {
        writer.close();
      }
      catch (Exception ex) {
      }
    }
    return ok;
  }

  public Cache get(String name, boolean createIfAbsent) {
  
    synchronized (cacheMngr) {
      if (root != null) {
        
        if (caches != null)
          for (int j = 0; j < caches.length; j++)
            if (caches[j].name.equals(name))
              return caches[j];
          
        if (createIfAbsent) {
          // try up to 100 random 4-letter directory names
          StringBuffer sb = new StringBuffer();
          // Each name is four of 26 letters, 456976 possible names; mkdir returns false when the
          // directory already exists, and another name is drawn. After 100 misses null is
          // returned.
          for (int i = 0; i < 100; i++) {
          
            for (int j = 0; j < 4; j++)
              sb.append((char) ('a' + random.nextInt('z' - 'a' + 1)));
              
            try {
              File f = new File(root, sb.toString());
              if (f.mkdir()) {
                // The array grows by one through a copy and the new cache goes last, matching the
                // order writeIndex persists.
                if (caches == null)
                  caches = new Cache[1];
                else {
                  Cache[] newCaches = new Cache[caches.length + 1];
                  System.arraycopy(caches, 0, newCaches, 0, caches.length);
                  caches = newCaches;
                }
                caches[caches.length - 1] =
                  new Cache(name, f.getName(), f);
                // The index is rewritten before returning so the new name-to-directory pair is on
                // disk for the next readIndex.
                writeIndex();
                return caches[caches.length - 1];
              }
            }
            catch (Exception ex) {
              return null;
            }
            
            // Resets the buffer so the next attempt builds a fresh four-letter name instead of
            // extending this one.
            sb.setLength(0);
          }
        }
      }
      return null;
    }
  }

  private void clear(File dir) {
    try {
      File[] files = dir.listFiles();
      // Subdirectories are emptied first because File.delete removes a directory only when it is
      // empty; the directory passed in is itself kept.
      for (int j = 0; j < files.length; j++) {
        if (files[j].isDirectory())
          clear(files[j]);
        try {
          files[j].delete();
        }
        catch (Exception ex) {}
      }
    }
    catch (Exception ex) {}
  }

  public void clear() {
    synchronized (cacheMngr) {
      // Forgets every cache in memory and deletes all files under root, the index file included.
      caches = null;
      clear(root);
    }
  }

  public void clear(String name) {
    synchronized (cacheMngr) {
      if (caches != null)
        for (int j = 0; j < caches.length; j++)
          if (caches[j].name.equals(name)) {
            // Only the first cache with that name is cleared; the list and the index are left as
            // they are.
            caches[j].clear();
            break;
          }
    }
  }

  public static void main(String[] args) throws Exception {
    // Demonstration run: creates cache c1 under a fixed directory, looks up one entry, then stores
    // the same bytes under four file names with one identifier and successive times.
    CacheMngr cm = createCacheMngr("d:/tmp/cache");
    Cache cache = cm.get("c1", true);
    long modTime = System.currentTimeMillis();
    byte[] fileUuid = { 1, 2, 3, 4, 5, 6, 7, 8 };
    String winFileName = "c:\\tmp\\prova.xsl";
    byte[] fileData = "prova".getBytes();
    byte[] data =
      cache.get(fileUuid, "c:\\tmp\\prova3.xsl", modTime);
    if (data != null)
      System.out.println("found");
    cache.put(fileUuid, winFileName, modTime, fileData);
    Thread.sleep(1);
    cache.put(fileUuid, "c:\\tmp\\prova1.xsl", System.currentTimeMillis(), fileData);
    Thread.sleep(1);
    cache.put(fileUuid, "c:\\tmp\\prova2.xsl", System.currentTimeMillis(), fileData);
    Thread.sleep(1);
    cache.put(fileUuid, "c:\\tmp\\prova3.xsl", System.currentTimeMillis(), fileData);
  }
}

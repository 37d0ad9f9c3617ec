package elnetor;

import com.evmefen.wa.util.Ftp;
import com.evmefen.wa.util.Hex;
import com.evmefen.wa.util.Path;
import com.evmefen.wa.util.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.server.UID;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Classe astratta che contiene un riferimento ad una pubblicazione.
 * @see LocalFileTransfer
 * @see FtpFileTransfer
 * @see HttpFileTransfer
 * @see CmdFileTransfer
 */
public abstract class FileTransfer extends java.io.OutputStream {

  private static final Logger log = Logger.getLogger (FileTransfer.class);
  private static final byte ST_DISCONNECTED = 0;
  private static final byte ST_CONNECTED = 1;
  private static final byte ST_OPENED = 2;

  boolean isUpdate;
  boolean deleteObject;
  String targetUrl;
  private int state;

  /**
   * Costruttore.
   */
  FileTransfer () { this.state = ST_DISCONNECTED; }

  /**
   * Costruttore.
   * @param targetUrl l'url del riferimento alla pubblicazione
   * @param isUpdate il flag che indica se il riferimento deve essere manipolato
   * @param deleteObject il flag che indica se il riferimento deve essere rimosso
   */
  FileTransfer (String targetUrl, boolean isUpdate, boolean deleteObject) {
    this.isUpdate = isUpdate;
    this.deleteObject = deleteObject;
    this.targetUrl = targetUrl;
    this.state = ST_DISCONNECTED;
  }

  /**
   * Stabilisce una connessione al target.
   * @throws Exception alla generica eccezione
   */
  abstract void connectImpl () throws Exception;

  /**
   * Apre l'oggetto target.
   * @throws Exception alla generica eccezione
   */
  abstract void openImpl () throws Exception;

  /**
   * Trasferisce (scrive) il contenuto di un oggetto binario nell'oggetto target.
   * @param buf il buffer dei dati da scrivere
   * @param start la posizione di partenza nel buffer
   * @param count il numero di elementi da esaminare
   * @throws Exception alla generica eccezione
   */
  abstract void writeImpl (byte[] buf, int start, int count) throws Exception;

  /**
   * Chiude l'oggetto target.
   * @throws Exception alla generica eccezione
   */
  abstract void closeImpl () throws Exception;

  /**
   * Forza l'oggetto target in uno stato di errore.
   * @throws Exception alla generica eccezione
   */
  abstract void abortImpl () throws Exception;

  /**
   * Rimuove l'oggetto target.
   * @throws Exception alla generica eccezione
   */
  abstract void removeImpl () throws Exception;

  /**
   * Rilascia la connessione al target.
   */
  abstract void disconnectImpl () throws Exception;

  /**
   * Imposta i metadati sull'oggetto target.
   * @param metabuf un buffer contenente i dati in formato binario
   * @throws Exception alla generica eccezione
   */
  public void setMetadata (byte[] metabuf) throws Exception {
  }

  /**
   * Sposta un oggetto.
   * @param fromPath il path dell'oggetto sorgente
   * @param toPath il path dell'oggetto destinazione
   * @param tryRemove vero per forzare la rimozione dell'oggetto destinazione
   * @throws Exception alla generica eccezione
   */
  boolean moveImpl (String fromPath, String toPath, boolean tryRemove) throws Exception {
    throw new Exception ("not implemented");
  }

  /**
   * Sposta un oggetto.
   * @param fromUrl il path dell'oggetto sorgente
   * @param toUrl il path dell'oggetto destinazione
   * @param tryRemove vero per forzare la rimozione dell'oggetto destinazione
   * @return vero su successo o falso su errore
   * @throws Exception alla generica eccezione
   */
  public boolean move (String fromUrl, String toUrl, boolean tryRemove) throws Exception {
    // Works only in the connected state, not while a target is opened. Errors are logged and
    // turned into false, and the default moveImpl always throws.
    if (this.state != ST_CONNECTED) return false;
    try {
      return moveImpl (fromUrl, toUrl, tryRemove);
    }
    catch (Exception ex) {
      log.error ("", ex);
      return false;
    }
  }

  /**
   * Ritorna l'url del riferimento ad una pubblicazione.
   * @return l'url come stringa
   */
  public String getTargetUrl () {
    return this.targetUrl;
  }

  /**
   * Apre una connessione al target.
   * @return vero su successo o falso su errore
   */
  public boolean connect () {
    if (this.state != ST_DISCONNECTED) return false;
    try {
      connectImpl ();
      this.state = ST_CONNECTED;
      return true;
    }
    catch (Exception ex) {
      log.error (ex.toString ());
      return false;
    }
  }

  /**
   * Apre il target.
   * @return vero su successo o falso su errore
   */
  public boolean open () {
    // With isUpdate false, openImpl is skipped but the state still becomes opened. This lets
    // close() run removeImpl when deleteObject is set.
    if (this.state != ST_CONNECTED) return false;
    if (this.isUpdate) {
      try {
        openImpl ();
      }
      catch (Exception ex) {
        log.error (ex.toString ());
        return false;
      }
    }
    this.state = ST_OPENED;
    return true;
  }

  /**
   * Scrive il contenuto di un array di bytes nel target.
   * @param buf l'array
   * @param start la posizione di partenza
   * @param count il numero di elementi da considerare
   * @throws IOException alla generica eccezione di I/O
   */
  public void write (byte[] buf, int start, int count) throws IOException {
    // Writes are silently dropped unless the target is opened. When isUpdate is false the data is
    // also discarded.
    if (this.state != ST_OPENED) return;
    if (this.isUpdate) {
      try {
        writeImpl (buf, start, count);
      }
      catch (Exception ex) {
        log.error ("write: ", ex);
        throw new IOException (ex);
      }
    }
  }

  /**
   * Chiude il target.
   * @throws IOException alla generica eccezione di I/O
   */
  public void close () throws IOException {
    if (this.state != ST_OPENED) return;
    // The state goes back to connected before closeImpl or removeImpl runs, so a close that throws
    // is not retried by a second close.
    this.state = ST_CONNECTED;
    if (this.isUpdate) {
      try {
        closeImpl ();
      }
      catch (Exception ex) {
        log.error ("close: ", ex);
        throw new IOException (ex);
      }
    }
    else if (this.deleteObject) {
      try {
        removeImpl ();
      }
      catch (Exception ex) {
        log.error ("close(remove): ", ex);
        throw new IOException (ex);
      }
    }
  }

  /**
   * Forza il target in uno stato di errore.
   * @return vero
   */
  public boolean abort () {
    // Failures are only logged, so abort always returns true.
    if (this.state == ST_OPENED) {
      this.state = ST_CONNECTED;
      if (this.isUpdate) {
        try {
          abortImpl ();
        }
        catch (Exception ex) {
          log.error (ex.toString ());
        }
      }
    }
    return true;
  }

  /**
   * Chiude la connessione al target.
   * @return vero
   */
  public boolean disconnect () {
    if (this.state == ST_DISCONNECTED) return true;
    // An opened target is aborted before the connection is released. The state is reset even if
    // disconnectImpl throws.
    if (this.state == ST_OPENED) abort ();
    try {
      disconnectImpl ();
    }
    catch (Exception ex) {
      log.error (ex.toString ());
    }
    this.state = ST_DISCONNECTED;
    return true;
  }

  /**
   * Genera l'url di una destinazione temporanea
   * partendo dall'url della destinazione asseganta.
   * @param url il path dell'url
   * @return l'url come stringa
   */
  public String getTmpUrl (String url) {
    // Keeps everything up to and including the last '/' and adds a UID with ':' replaced by '_'.
    // For example, "/a/b.html" becomes "/a/<uid>.tmp". With no '/', the result is only the UID
    // name. With both url and targetUrl null, the result is "".
    if (url == null) url = this.targetUrl;
    if (url != null) {
      return url.substring (0, url.lastIndexOf ('/') + 1) + new UID ().toString ().replace (':', '_') + ".tmp";
    }
    return "";
  }

  public void write (int v) throws IOException {
    // Only the low 8 bits of v are written.
    write (new byte[] {(byte)v}, 0, 1);
  }

  /**
   * Copia un oggetto dal target corrente ad un altro target.
   * @param mypath la path del riferimento corrente
   * @param otherFt l'object FileTransfer della pubblicazione
   * @param otherPath il path del riferimento all'oggetto di destinazione
   * @throws Exception alla generica eccezione
   */
  public void copyTo (String mypath, FileTransfer otherFt, String otherPath) throws Exception {
    if (this instanceof LocalFileTransfer && otherFt instanceof LocalFileTransfer) {
      localToLocalCopyTo ((LocalFileTransfer)this, mypath, (LocalFileTransfer)otherFt, otherPath);
    }
    else 
    if (this instanceof LocalFileTransfer && otherFt instanceof FtpFileTransfer) {
      localToFtpCopyTo ((LocalFileTransfer)this, mypath, (FtpFileTransfer)otherFt, otherPath);
    }
    else 
    if (this instanceof FtpFileTransfer && otherFt instanceof FtpFileTransfer) {
      // Both sides are driven at the same time: a download from one and an upload to the other
      // stay open together, and each side changes directory on its own. One instance has a single
      // ftp connection, so it cannot serve as both.
      if (this == otherFt) 
        throw new Exception ("source and destination file transfer instances must be different");
      ftpToFtpCopyTo ((FtpFileTransfer)this, mypath, (FtpFileTransfer)otherFt, otherPath);
    }
    else {
      throw new Exception ("not implemented");
    }
  }
  
  private static void localToLocalCopyTo (LocalFileTransfer myft, String mypath, LocalFileTransfer otherFt, String otherPath) throws Exception {
    mypath = myft.params.resolveFileTransferUrl (mypath);
    otherPath = otherFt.params.resolveFileTransferUrl (otherPath);
    log.debug ("copy from local: " + mypath + " to local: " + otherPath);
    File from = new File (mypath);
    File to = new File (otherPath);
    localCopyTo (from, to);
  }

  private static void localCopyTo (File fromFileOrFolder, File toFileOrFolder) throws Exception {
    if (fromFileOrFolder.isFile ()) {
      boolean removed = localRecursiveRemove (toFileOrFolder, false, false);
      if (!removed) {
        File parent = toFileOrFolder.getParentFile ();
        // mkdirs() returns false when the folder already exists, so that case is told apart by
        // isDirectory().
        if (!parent.mkdirs () && !parent.isDirectory ()) throw new Exception ("cannot create folder " + parent.getAbsolutePath ());
      }
      localCopyFileImpl (fromFileOrFolder, toFileOrFolder);
    }
    else if (fromFileOrFolder.isDirectory ()) {
      boolean removed = localRecursiveRemove (toFileOrFolder, false, false);
      // The removal reports false only when the target is missing, and only then does the folder
      // have to be created.
      if (!removed && !toFileOrFolder.mkdirs ()) throw new Exception ("cannot create dir " + toFileOrFolder.getAbsolutePath ());
      File[] files = fromFileOrFolder.listFiles ();
      for (File f : files) {
        String name = f.getName ();
        localCopyFileImpl (f, new File (toFileOrFolder, name));
      }
    }
    else {
      throw new Exception ("cannot copy " + fromFileOrFolder.getAbsolutePath ());
    }
  }

  /**
   * Returns false only when the file does not exist. With includeFolder false, a directory is
   * emptied but kept. Because of the short-circuit &&, entries after the first failed removal are
   * not attempted.
   */
  private static boolean localRecursiveRemove (File file, boolean includeFolder, boolean ignoreErrors) throws Exception {
    if (!file.exists ()) return false;
    if (includeFolder || !file.isDirectory ()) return localRecursiveRemoveImpl (file, ignoreErrors);
    boolean ok = true;
    File[] files = file.listFiles ();
    for (File f : files) {
      ok = ok && localRecursiveRemoveImpl (f, ignoreErrors);
    }
    if (ok) return true;
    if (ignoreErrors) return false;
    throw new Exception ("cannot remove " + file.getAbsolutePath ());
  }
  
  private static boolean localRecursiveRemoveImpl (File file, boolean ignoreErrors) throws Exception {
    boolean ok = true;
    // Children go first, because a directory must be empty before delete() can remove it.
    if (file.isDirectory ()) {
      File[] files = file.listFiles ();
      for (File f : files) {
        ok = ok && localRecursiveRemoveImpl (f, ignoreErrors);
      }
    }
    if (file.delete ()) return ok;
    if (ignoreErrors) return false;
    throw new Exception ("cannot remove " + file.getAbsolutePath ());
  }

  private static void localCopyFileImpl (File fromFileOrFolder, File toFileOrFolder) throws Exception {
    if (fromFileOrFolder.isFile ()) {
      InputStream is = null;
      OutputStream os = null;
      try {
        is = new FileInputStream (fromFileOrFolder);
        os = new FileOutputStream (toFileOrFolder);
        byte[] b = new byte [65000];
        int n;
        while ((n = is.read (b)) > 0) os.write (b, 0, n);
        // The output is closed first so that an error while flushing it is thrown. Nulling each
        // stream keeps finally from closing it a second time.
        os.close ();
        os = null;
        is.close ();
        is = null;
      }
      finally {
        if (is != null) is.close ();
        if (os != null) os.close ();
      }
    }
    else if (fromFileOrFolder.isDirectory ()) {
      toFileOrFolder.mkdir ();
      File[] files = fromFileOrFolder.listFiles ();
      for (File f : files) {
        String name = f.getName ();
        localCopyFileImpl (f, new File (toFileOrFolder, name));
      }
    }
  }

  private static void localToFtpCopyTo (LocalFileTransfer myft, String mypath, FtpFileTransfer otherFt, String otherPath) throws Exception {
    mypath = myft.params.resolveFileTransferUrl (mypath);
    otherPath = otherFt.params.resolveFileTransferUrl (otherPath);
    log.debug ("copy from local: " + mypath + " to remote: " + getLoggableUrl (otherPath));
    URI u = new URI (otherPath);
    otherPath = u.getPathEscaped ();
    Ftp ownedftp = null;
    Ftp ftp = null;
    // Reuses the destination's existing connection when there is one. Otherwise it opens one here,
    // and only that owned connection is closed and cleared afterwards, so the field does not keep
    // a disconnected client.
    try {
      ftp = otherFt.ftp;
      if (ftp == null) {
        otherFt.connectImpl ();
        ftp = ownedftp = otherFt.ftp;
      }
      File from = new File (mypath);
      localToFtpCopyToImpl (from, otherPath, ftp);
    }
    finally {
      if (ownedftp != null) {
        otherFt.ftp = null;
        ownedftp.disconnect ();
      }
    }
  }

  private static void localToFtpCopyToImpl (File localFileOrFolder, String remoteFileOrFolderPath, Ftp ftp) throws Exception {
    if (localFileOrFolder.isFile ()) {
      boolean removed = ftp.recursiveRemove (remoteFileOrFolderPath, false, false);
      if (!removed) {
        int pos = remoteFileOrFolderPath.lastIndexOf ('/');
        String fp;
        // A trailing '/' is dropped before taking the folder path, so that the folder holding the
        // last name is created.
        if (pos < remoteFileOrFolderPath.length () - 1) {
          fp = Path.getFolderPath (remoteFileOrFolderPath);
        }
        else {
          fp = Path.getFolderPath (remoteFileOrFolderPath.substring (0, remoteFileOrFolderPath.length () - 1));
        }
        ftp.makeDirs (fp);
      }
      // The upload uses the local file's name, not the last name of the remote path.
      localToFtpImpl (localFileOrFolder, ftp);
    }
    else if (localFileOrFolder.isDirectory ()) {
      boolean removed = ftp.recursiveRemove (remoteFileOrFolderPath, false, false);
      if (!removed) ftp.makeDirs (remoteFileOrFolderPath);
      File[] files = localFileOrFolder.listFiles ();
      for (File f : files) {
        localToFtpImpl (f, ftp);
      }
    }
    else {
      throw new Exception ("cannot copy " + localFileOrFolder.getAbsolutePath ());
    }
  }

  private static void localToFtpImpl (File localFileOrFolder, Ftp ftp) throws Exception {
    String name = localFileOrFolder.getName ();
    if (localFileOrFolder.isFile ()) {
      InputStream is = null;
      OutputStream os = null;
      try {
        is = new FileInputStream (localFileOrFolder);
        os = ftp.beginUpload (name, false);
        byte[] b = new byte [65000];
        int n;
        while ((n = is.read (b)) > 0) os.write (b, 0, n);
        // os is nulled once the upload has ended, so the finally block ends it only when the copy
        // loop threw.
        ftp.endUpload ();
        os = null;
        is.close ();
        is = null;
      }
      finally {
        if (is != null) is.close ();
        if (os != null) ftp.endUpload ();
      }
    }
    else if (localFileOrFolder.isDirectory ()) {
      // The directory is created and entered, then left again with "..", so siblings are uploaded
      // into the same remote folder.
      boolean ok = ftp.mkd (name);
      if (!ok) throw new Exception ("ftp cannot create dir: " + name);
      ok = ftp.cwd (name);
      if (!ok) throw new Exception ("ftp cannot cd to: " + name);
      File[] files = localFileOrFolder.listFiles ();
      for (File f : files) {
        localToFtpImpl (f, ftp);
      }
      ok = ftp.cwd ("..");
      if (!ok) throw new Exception ("ftp cannot cd to: ..");
    }
  }

  private static void ftpToFtpCopyTo (FtpFileTransfer myft, String mypath, FtpFileTransfer otherFt, String otherPath) throws Exception {
    mypath = myft.params.resolveFileTransferUrl (mypath);
    otherPath = otherFt.params.resolveFileTransferUrl (otherPath);
    log.debug ("copy from remote: " + getLoggableUrl (mypath) + " to remote: " + getLoggableUrl (otherPath));
    URI u = new URI (mypath);
    mypath = u.getPathEscaped ();
    u = new URI (otherPath);
    otherPath = u.getPathEscaped ();
    Ftp myownedftp = null;
    Ftp myftp = null;
    Ftp otherownedftp = null;
    Ftp otherftp = null;
    try {
      myftp = myft.ftp;
      if (myftp == null) {
        myft.connectImpl ();
        myftp = myownedftp = myft.ftp;
      }
      otherftp = otherFt.ftp;
      if (otherftp == null) {
        otherFt.connectImpl ();
        otherftp = otherownedftp = otherFt.ftp;
      }
      ftpToFtpCopyToImpl (myftp, mypath, otherftp, otherPath);
    }
    finally {
      if (myownedftp != null) {
        myft.ftp = null;
        myownedftp.disconnect ();
      }
      if (otherownedftp != null) {
        otherFt.ftp = null;
        otherownedftp.disconnect ();
      }
    }
  }

  private static void ftpToFtpCopyToImpl (Ftp fromFtp, String fromPath, Ftp toFtp, String toPath) throws Exception {
    // If the source path can be entered it is a directory, and its entries (NLST of the current
    // folder) are copied one by one.
    boolean ok = fromFtp.cwd (fromPath);
    if (ok) {
      boolean removed = toFtp.recursiveRemove (toPath, false, false);
      if (!removed) toFtp.makeDirs (toPath);
      String[] files = fromFtp.list  ("NLST", null);
      if (files != null) {
        for (String s : files) {
          ftpToFtpImpl (s, fromFtp, toFtp);
        }
      }
    }
    else {
      // Otherwise it is a file path, and a LIST on it must return at least one line.
      String[] l = fromFtp.list ("LIST", fromPath);
      if (l == null || l.length <= 0) throw new Exception ("not found " + fromFtp);
      String fp, name;
      int pos = fromPath.lastIndexOf ('/');
      // A trailing '/' is stripped so that the last name is not empty.
      if (pos == fromPath.length ()  - 1) {
        fromPath = fromPath.substring (0, fromPath.length () - 1);
      }
      fp = Path.getFolderPath (fromPath);
      name = Path.getName (fromPath);
      if (name.length () <= 0) throw new Exception ("empty name");
      ok = fromFtp.cwd (fp);
      if (!ok) throw new Exception ("cannot cd to: " + fp);
      pos = toPath.lastIndexOf ('/');
      if (pos < toPath.length () - 1) {
        fp = Path.getFolderPath (toPath);
      }
      else {
        fp = Path.getFolderPath (toPath.substring (0, toPath.length () - 1));
      }
      toFtp.makeDirs (fp.length () > 0 ? fp : "/");
      ftpToFtpFileImpl (name, fromFtp, toFtp);
    }
  }

  private static void ftpToFtpImpl (String name, Ftp fromFtp, Ftp toFtp) throws Exception {
    // Both connections descend and return with ".." in step, so they always stand in matching
    // folders.
    boolean ok = fromFtp.cwd (name);
    if (ok) {
      ok = toFtp.mkd (name);
      if (!ok) throw new Exception ("ftp cannot create dir: " + name);
      ok = toFtp.cwd (name);
      if (!ok) throw new Exception ("ftp cannot cd to: " + name);
      String[] files = fromFtp.list ("NLST", null);
      if (files != null) {
        for (String s : files) {
          ftpToFtpImpl (s, fromFtp, toFtp);
        }
      }
      ok = fromFtp.cwd ("..");
      if (!ok) throw new Exception ("from ftp cannot cd to: ..");
      ok = toFtp.cwd ("..");
      if (!ok) throw new Exception ("to ftp cannot cd to: ..");
    }
    else {
      ftpToFtpFileImpl (name, fromFtp, toFtp);
    }
  }

  private static void ftpToFtpFileImpl (String name, Ftp fromFtp, Ftp toFtp) throws Exception {
    // The download and the upload are open at the same time, which is why the two Ftp objects must
    // differ.
    InputStream is = null;
    OutputStream os = null;
    try {
      is = fromFtp.beginDownload (name, false);
      os = toFtp.beginUpload (name, false);
      byte[] b = new byte [65000];
      int n;
      while ((n = is.read (b)) > 0) os.write (b, 0, n);
      is = null;
      fromFtp.endDownload ();
      os = null;
      toFtp.endUpload ();
    }
    finally {
      try {
        if (is != null) fromFtp.endDownload ();
      }
      finally {
        if (os != null) toFtp.endUpload ();
      }
    }
  }
  
  /**
   * Sposta un ogetto dal target corrente ad un riferimento specificato.
   * Se l'oggetto al riferimento esiste, viene rimosso.
   * @param fromPath il path del riferimento all'oggetto sorgente
   * @param toPath il path del riferimento all'oggetto di destinazione
   * @throws Exception alla generica eccezione
   */
  public void moveTo(String fromPath, String toPath) throws Exception {
    if (this instanceof LocalFileTransfer) {
      localMoveTo ((LocalFileTransfer)this, fromPath, toPath);
    }
    else 
    if (this instanceof FtpFileTransfer) {
      ftpMoveTo ((FtpFileTransfer)this, fromPath, toPath);
    }
    else {
      throw new Exception ("not implemented");
    }
  }
  
  private static void localMoveTo(LocalFileTransfer ft, String fromPath, String toPath) throws Exception {
    fromPath = ft.params.resolveFileTransferUrl (fromPath);
    toPath = ft.params.resolveFileTransferUrl (toPath);
    log.debug ("local move from: " + fromPath + " to: " + toPath);
    File from = new File (fromPath);
    File to = new File (toPath);
    boolean ok = localMoveToImpl (from, to, true);
    if (!ok) throw new Exception ("cannot move " + fromPath + " to " + toPath);
  }
  
  /**
   * Tries a plain rename first. If the destination blocks it, the destination is first renamed
   * aside to its name plus a random hex suffix, and then the rename is tried again. If that
   * succeeds, the result is that of removing the set-aside copy with errors ignored. If it fails,
   * the old destination is renamed back, and the result of that rename is not checked.
   */
  private static boolean localMoveToImpl(File from, File to, boolean tryRemove) throws Exception {
    if (!from.exists ()) return false;
    if (from.renameTo (to)) return true;
    if (!tryRemove) return false;
    File renamed = new File (to.getAbsolutePath () + '.' + getRandomHexString (5));
    if (!to.renameTo (renamed)) return false;
    if (from.renameTo (to)) {
      return localRecursiveRemove (renamed, true, true);
    }
    else {
      renamed.renameTo (to);
      return false;
    }
  }
  
  private static String getRandomHexString (int hlen) {
    Random r = new Random();
    byte[] b = new byte [hlen];
    r.nextBytes (b);
    return Hex.tohex (b, 0, b.length);
  }
  
  private static void ftpMoveTo(FtpFileTransfer ft, String fromPath, String toPath) throws Exception {
    fromPath = ft.params.resolveFileTransferUrl (fromPath);
    toPath = ft.params.resolveFileTransferUrl (toPath);
    log.debug ("remote move from: " + getLoggableUrl (fromPath) + " to: " + getLoggableUrl (toPath));
    URI u = new URI (fromPath);
    fromPath = u.getPathEscaped ();
    u = new URI (toPath);
    toPath = u.getPathEscaped ();
    Ftp ownedftp = null;
    Ftp ftp = null;
    try {
      ftp = ft.ftp;
      if (ftp == null) {
        ft.connectImpl ();
        ftp = ownedftp = ft.ftp;
      }
      boolean ok = ftp.move (fromPath, toPath, true);
      if (!ok) throw new Exception ("cannot move " + fromPath + " to " + toPath);
    }
    finally {
      if (ownedftp != null) {
        ft.ftp = null;
        ownedftp.disconnect ();
      }
    }
  }
  
  private static String getLoggableUrl (String url) {
    try {
      java.net.URI u = new java.net.URI (url);
      StringBuilder sb = new StringBuilder ();
      if (u.getScheme () != null) {
        sb.append (u.getScheme ());
        sb.append (':');
        if (u.getHost () != null) {
          sb.append ("//");
          sb.append (u.getHost ());
        }
        if (u.getPort () >= 0) {
          sb.append (':');
          sb.append (u.getPort ());
        }
      }
      sb.append (u.getPath ());
      return sb.toString ();
    }
    catch (Exception ex) {
      return url;
    }
  }
}

/*
 * Handles a check-in HTTP request. With op=checkin and an x-emprepare header, it only reports
 * whether the named repository file is locked by another user or needs overwrite confirmation.
 * Otherwise it reads the request body as a zip stream and stores its entries into the repository
 * in order. Identifier entries select a file whose hyperlinks are remapped later by
 * Checkin2HyperlinkProcessor, and extra-field entries buffer metadata for the next content entry.
 * Content entries are written into files, and for XML their links are resolved by
 * Checkin1HyperlinkProcessor, which also fills the reply. The reply is an fa XML element, carrying
 * an error attribute on failure.
 */
package com.evmefen.xsmilelocal;

import EOM.DuplicatedName;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FileVersion;
import EOM.FileVersionHelper;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.FormatRoleHelper;
import EOM.InvalidPath;
import EOM.InvalidURI;
import EOM.ObjectAdmin;
import EOM.ObjectAdminHelper;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RelationshipAdmin;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.Task;
import EOM.TaskHelper;
import EOM.TaskInfo;
import EOM.TaskStatus;
import EOM.Utils;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.siteconfig.WorkFolder;
import com.evmefen.wa.util.EmHyperlinksConverter;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.HyperlinkConverter;
import com.evmefen.wa.util.HyperlinkType;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.URI;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds per-request state: the streams, mainPath and phase1sb are filled in as one check-in runs,
 * so one instance serves one request.
 */
public class Checkin
{
  /**
   * Gates the trace logging blocks in this class; being a compile-time constant, setting it false
   * drops them.
   */
  static final boolean TRACE          = true;
  
  static final Logger log=Logger.getLogger("checkin");
  
  EomDb db;
  SiteConfig siteConfig;
  InputStream is;
  OutputStream os;
  HttpServletRequest req;
  HttpServletResponse res;
  /**
   * Reply buffer shared with Checkin1HyperlinkProcessor, which appends one f element per
   * hyperlink; checkinImpl points it at its own buffer before any entry is read.
   */
  StringBuffer phase1sb;
  String mainFolderPath;
  /**
   * Repository path of the content entry being stored; Checkin1HyperlinkProcessor derives the
   * companion folder mainPath + ".files" from it, so it must be set before that entry's hyperlinks
   * are processed.
   */
  String mainPath;
  /**
   * Read by checkinImpl to decide whether XML content gets its hyperlinks resolved.
   */
  boolean includeHyperlinks;
  
  FileSystemAdmin fsa;
  ObjectAdmin oa;
  
  /**
   * Maps a file extension, with its dot, to a content-type name; checkinImpl compares that name
   * with the content attribute of the work folder's baseFolders dir entries to choose an initial
   * status.
   */
  static final HashMap extensionToContentType = new HashMap();
  static
  {
    extensionToContentType.put(".xml", "story");
    extensionToContentType.put(".incd", "story");
    extensionToContentType.put(".pgl", "pgl");
    extensionToContentType.put(".indd", "pgl");
    extensionToContentType.put(".indt", "pgl");
    extensionToContentType.put(".dwp", "dwp");
    extensionToContentType.put(".dwc", "dwc");
    extensionToContentType.put(".prp", "prp");
    extensionToContentType.put(".prd", "prp");
    extensionToContentType.put(".pkg", "pkg");
    extensionToContentType.put(".adr", "adr");
    extensionToContentType.put(".adc", "adc");
    extensionToContentType.put(".jpg", "picture");
    extensionToContentType.put(".tif", "picture");
    extensionToContentType.put(".gif", "picture");
    extensionToContentType.put(".bmp", "picture");
    extensionToContentType.put(".png", "picture");
    extensionToContentType.put(".pcx", "picture");
    extensionToContentType.put(".pdf", "graphic");
    extensionToContentType.put(".eps", "graphic");
    extensionToContentType.put(".ai", "graphic");
    extensionToContentType.put(".wav", "audio");
    extensionToContentType.put(".mp3", "audio");
    extensionToContentType.put(".mp4", "audio");
    extensionToContentType.put(".mpeg", "audio");
    extensionToContentType.put(".wma", "audio");
    extensionToContentType.put(".ra", "audio");
    extensionToContentType.put(".ram", "audio");
    extensionToContentType.put(".mid", "audio");
    extensionToContentType.put(".rmi", "audio");
    extensionToContentType.put(".snd", "audio");
    extensionToContentType.put(".au", "audio");
    extensionToContentType.put(".mpg", "video");
    extensionToContentType.put(".asx", "video");
    extensionToContentType.put(".rm", "video");
    extensionToContentType.put(".swf", "video");
    extensionToContentType.put(".wmv", "video");
    extensionToContentType.put(".avi", "video");
    extensionToContentType.put(".mov", "video");
    extensionToContentType.put(".flv", "video");
  }
  
  public Checkin(EomDb db, SiteConfig siteConfig, HttpServletRequest req, HttpServletResponse res)
  {
    this.db = db;
    this.siteConfig = siteConfig;
    this.req = req;
    this.res = res;
  }
  
  /**
   * Sends an error reply of the form <fa error='...'/>, with the text escaped for a single-quoted
   * attribute, then closes the output stream; callers pass "kind#detail" strings, and os must
   * already be open.
   */
  void reportException(String s) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<fa error='");
    Xml.appendXmlAttributeValue(sb, s, '\'');
    sb.append("'/>");
    res.setContentType("application/xml");
    os.write(sb.toString().getBytes("UTF-8"));
    os.flush();
    os.close();
    if(TRACE)
    {
      log.error("error: " + sb.toString());
    }
  }
  
  /**
   * Does nothing unless the op parameter is "checkin". With an x-emprepare header holding a path
   * it answers the prepare step; otherwise it runs the zip upload in checkinImpl. Lock conflicts
   * are reported as "locked#<message>#<user>", repository errors as "repositoryError#<detail>" and
   * anything else as "genericError#<message>".
   */
  public void checkin() throws Exception
  {
    if(TRACE)
    {
      log.debug("checkin start");
    }
    try 
    {
      String s;
      
      if("checkin".equals(s=req.getParameter("op")))
      {
        is = req.getInputStream();
        os = res.getOutputStream();
        
        // Prepare step: fails with a lock error if the file exists and is locked by a user other
        // than the current one; an invalid path counts as no file.
        if((s=req.getHeader("x-emprepare"))!=null)
        {
          fsa = db.getFileSystemAdmin();
          
          File file = null;
          String locker = null;
          try
          {
            file = FileHelper.narrow(fsa.get_object_with_uri(s));
            if(file!=null)
            {
              locker = file.get_locker();
              if(locker.length()>0 && !locker.equals(db.getUserName()))
              {
                throw new LockedException(s, locker);
              }
            }
          }
          catch(InvalidURI ex) {}
          
          // The confirm attribute, echoing the path, is added only when the file exists and nobody
          // holds its lock; a missing file or one locked by the current user gives a bare <fa/>.
          StringBuffer sb = new StringBuffer();
          sb.append("<fa");
          if(file!=null && locker.length()==0)
          {
            sb.append(" confirm='");
            Xml.appendXmlAttributeValue(sb,s,'\'');
            sb.append('\'');
          }
          sb.append("/>");
          
          res.setContentType("application/xml");
          if(TRACE)
          {
            log.debug("checkin prepare: xml returned to caller:\n" + sb.toString());
          }
          os.write(sb.toString().getBytes("UTF-8"));
          os.flush();
          os.close();
        }
        else
        {
          includeHyperlinks = (s=req.getHeader("x-emincludehyperlinks"))!=null&&s.equals("1");
          includeHyperlinks = true;
          checkinImpl();
        }
      }
    }
    catch(LockedException ex)
    {
      reportException("locked#" + ex.getMessage()+"#"+ex.user);
    }
    catch(Exception ex)
    {
      log.error("error: ", ex);
      if(ex instanceof RepositoryError)
      {
        log.error("repository error: " + EomDb.getError(ex));
        reportException("repositoryError#" + EomDb.getError(ex));
      }
      else
      {
        reportException("genericError#" + ex.getMessage());
      }
    }
  }
  
  /**
   * Fills buf from pos with up to maxlen bytes of the current zip entry, looping because one read
   * may return fewer bytes than asked. Returns the total read; a result below maxlen means the
   * entry ended, and 0 means nothing was left.
   */
  protected int readzip(ZipInputStream zip, byte[] buf, int pos, int maxlen) throws Exception
  {
    int tot=0;
    int n;
    while(maxlen>0 && (n=zip.read(buf, pos, maxlen))>0) 
    {
      tot += n;
      pos += n;
      maxlen -= n;
    }
    return tot;
  }
  
  /**
   * Runs over the main XML document of a content entry. For each hyperlink it records an f element
   * in phase1sb describing the target. When the target is a file in the companion folder mainPath
   * + ".files", it returns the link rewritten with that file's uuid. changed tells the caller
   * whether to write the converted document back.
   */
  class Checkin1HyperlinkProcessor implements HyperlinkConverter
  {
    boolean changed;
    
    Checkin1HyperlinkProcessor()
    {
    }
     
    /**
     * Returning null leaves the hyperlink as it was; any exception is logged and also yields null.
     */
    public URI convertHyperlink(URI hyperlink, HyperlinkType type)
    {
      if(log.isDebugEnabled())
      {
        log.debug("processing hyperlink: " + hyperlink.toString());
      }
      try
      {
        String path=null;
        File file=null;
        String folderPath=null;

        MethodeURL u = new MethodeURL(hyperlink);
        
        EomDbObject obj = null;
        // Lookup failures leave obj null and send the link to the fallback branch below;
        // permission and repository errors are logged, while missing objects and bad paths are
        // not.
        try
        {
          obj = new EomDbObject(db, u.getPath(), true);
        }
        catch (PermissionDenied ex1)
        {
          log.error("process hyperlink: " +  ex1);
        }
        catch (ObjectNotFound ex1)
        {
        }
        catch (RepositoryError ex1)
        {
          log.error("process hyperlink: " +  ex1);
        }
        catch(InvalidPath ex1) {}

        String name;
        boolean valid;
        // valid is kept so the else branch can tell an existing folder from a path that does not
        // resolve.
        if((valid=obj!=null&&obj.isValid())&&obj.isValidFile())
        {
          // ok, hyperlink verso un file singolo
          path = obj.getPath();
          name = Util.getName(path);
          folderPath = Util.getFolderPath(path);
          file = obj.getFile();
          // serve folderPath per sapere se il file fa parte di seconda classe
          if (!folderPath.equals(mainPath+".files"))
          {
            file=null;  // si può cancellare tanto non serve ulteriormente
            name=null;
          }
        }
        else
        {
          if(valid) 
          {
            return null; // hyperlink verso una cartella
          }
          // qualsiasi altra cosa
          path = u.getPath();
          name = Util.getName(path);
          folderPath = Util.getFolderPath(path);
          // For a path that does not resolve, its folder part is tried first; if that folder
          // exists, only the file is looked up in it.
          Folder folder;
          try
          {
            folder = FolderHelper.narrow(fsa.get_object_with_uri(folderPath));
          }
          catch(Exception ex)
          {
            folder = null;
          }
          if (folder!=null)
          {
            try
            {
              String[] pa = new String[] { name };
              // name is cleared before the lookup, so dbname is omitted whether or not the file is
              // found.
              name=null;
              file = FileHelper.narrow(folder.get_object_with_path(pa));
            }
            catch(Exception ex) 
            {
            }
          }
          else
          {
            // When even the folder is missing, the target is sought by name in the companion
            // folder, e.g. a link whose name part is img.jpg is looked up as
            // <mainPath>.files/img.jpg.
            folderPath = mainPath + ".files";
            String s = folderPath + '/' + name;
            obj = new EomDbObject(db,s,true);
            if((valid=obj.isValid())&&obj.isValidFile())
            {
              file = obj.getFile();
            }
          }
        }
        
        FileVersion lastv;
        int lastvModified=0;
        long ts=0;
        {
          // Every link reaching here adds one f element. It carries the path, prefixed with the
          // link's drive letter if present, and ts, the last version's creation time when a file
          // was found. It also carries dbfolder and, if name is still set, dbname. Folder links
          // returned earlier and add nothing.
          phase1sb.append("<f path='");
          if(hyperlink.hasDrive()) 
          {
            phase1sb.append(hyperlink.getDrive());
            phase1sb.append(':');
          }
          Xml.appendXmlAttributeValue(phase1sb,path,'\'');

          if(file!=null)
          {
            lastv = FileVersionHelper.narrow(file.get_last_version());
            lastvModified = lastv.get_creation_time();
            phase1sb.append("' ts='");
            phase1sb.append(lastvModified);
          }
          phase1sb.append("' dbfolder='");
          Xml.appendXmlAttributeValue(phase1sb,folderPath,'\'');
          if(name!=null)
          {
            phase1sb.append("' dbname='");
            Xml.appendXmlAttributeValue(phase1sb,name,'\'');
          }
          phase1sb.append("'/>");
        }
        
        if(file==null) 
        {
          return null;
        }
        
        // Set only when a link is actually rewritten.
        changed=true;
        
        u.setPath(path);
        // The rewritten link keeps the resolved path but now carries the repository uuid of the
        // file.
        u.setUuid(file.get_uuid_string());
        return u;
      }
      catch(Exception ex)
      {
        log.error("process hyperlink: ", ex);
      }
      return null;
    }
  }
  
  /**
   * Rewrites hyperlinks inside a repository file selected by an identifier entry. pathmap maps
   * each client name stored during this check-in to its new repository URL. updateHyperlinks
   * applies the map once the content entries following that identifier have been seen. Reused
   * across identifier entries via clear.
   */
  class Checkin2HyperlinkProcessor implements HyperlinkConverter
  {
    Map pathmap = new HashMap();
    File file;
    String path="";
     boolean changed;
    
    Checkin2HyperlinkProcessor()
    {
    }
     
    /**
     * Resets state between identifier entries, so mappings gathered for one file never apply to
     * the next.
     */
    void clear()
    {
      pathmap.clear();
      file=null;
      path="";
      changed=false;
    }
    
    /**
     * path serves for lock errors, logging and the XML system id; a null file leaves the previous
     * path in place.
     */
    void setFile(File file) throws Exception
    {
      this.file = file;
      if(file!=null)
      {
        path = Utils.pathToString(file.get_path());
      }
    }
    
    /**
     * Locks the file, runs each hyperlink through convertHyperlink, writes the document back only
     * if some link was replaced, then unlocks. A lock held by another user aborts the whole
     * check-in with a LockedException; a lock already held by the current user is accepted.
     * Conversion errors are logged and leave the file unchanged.
     */
    void updateHyperlinks() throws Exception
    {
      if(file!=null)
      {
        try
        {
          file.lock();
        }
        catch(ObjectLocked ex) 
        {
          throw new LockedException(path, ex.locked_by);
        }
        catch(ObjectLockedByMe ex) {}
        
        InputSource is = new InputSource(new ByteArrayInputStream(file.read_all()));
        is.setSystemId(path);
        try
        {
          byte[] buf = EmHyperlinksConverter.processHyperlinks(is, new EomEntityResolver(db), null, this);
          if(changed)
          {
            file.write_all(buf);
          }
        }
        catch(Exception ex)
        {
          log.error(path + " process hyperlinks: " + ex);
        }

        file.unlock();
      }
    }

    /**
     * Looks up the link's path exactly as written in the document, and links not stored in this
     * check-in are left alone. E.g. after the entry "a.jpg" is stored, a link with path "a.jpg"
     * becomes the stored URL.
     */
    public URI convertHyperlink(URI hyperlink, HyperlinkType type)
    {
      if(log.isDebugEnabled())
      {
        log.debug("processing hyperlink: " + hyperlink.toString());
      }
      try
      {
        String path = hyperlink.getPath();
        URI newhyperlink;
        if((newhyperlink=(URI)pathmap.get(path))==null)
        {
          return null;
        }
        
        changed=true;
        
        return newhyperlink;
      }
      catch(Exception ex)
      {
        log.error("process hyperlink: " + ex);
      }
      return null;
    }
  }
  
  /**
   * Reads the request body as a zip stream and handles entries in order. A non-empty name not
   * starting with '/' is an identifier: it flushes pending hyperlink updates and selects the next
   * file, unless the name starts with 'P'. An entry with an extra field holds metadata for the
   * next content entry, chosen by the first extra byte. Every other entry is content. The reply is
   * <fa>, the f elements gathered, then </fa>.
   */
  protected void checkinImpl() throws Exception
  {
    Checkin2HyperlinkProcessor hp = new Checkin2HyperlinkProcessor();
    
    fsa = db.getFileSystemAdmin();
    oa = ObjectAdminHelper.narrow(db.resolve("ObjectAdmin"));
    RepositoryAdmin ra = db.getRepositoryAdmin();

    StringBuffer sb = new StringBuffer();
    phase1sb = sb;
    
    sb.append("<fa>");
    byte[] msys = null;
    byte[] mdat = null;
    byte[] pgx = null;
    File mainfile = null;
    long created = 0;
    
    // A 256000-byte read buffer is shared by metadata and content reads; a short read from readzip
    // marks the end of an entry.
    int buflen = 256000;
    byte[] buf = new byte[buflen];
    
    ZipInputStream zip = new ZipInputStream(is);
    if(TRACE)
    {
      log.debug("zip open");
    }
    ZipEntry e;
    while ((e = zip.getNextEntry()) != null) 
    {
      String name = e.getName();
      if(TRACE)
      {
        log.debug("name: " + name);
      }
      if(name.length()>0&&name.charAt(0)!='/') // identificativo tipo loid
      {
        // Updates for the previously selected file run before the selection changes, so its
        // pathmap holds every content entry seen since its identifier.
        if (hp.file!=null)
        {
          hp.updateHyperlinks();
        }
        hp.clear();
        if (name.charAt(0)!='P')
        {
          hp.setFile(FileHelper.narrow(ra.get_entity_with_uri("eom:/loids/"+name)));
        }
        continue;
      }
      byte[] extra = e.getExtra();
      if(extra!=null&&extra.length>0)
      {
        if(TRACE)
        {
          log.debug("extra byte: " + extra[0]);
        }
        // getSize is -1 when the zip header does not give it; treating that as Integer.MAX_VALUE
        // sends the read through the chunked branch, which stops at the entry's end.
        int size = (int)e.getSize();
        if(TRACE)
        {
          log.debug("buf size: " + size);
        }
        if(size<0)
        {
          size = Integer.MAX_VALUE;
        }
        int n;
        byte[] extrabuf;
        // Entries larger than the buffer are gathered chunk by chunk, e.g. a 600000-byte entry
        // arrives as 256000 + 256000 + 88000 bytes.
        if(size>buf.length)
        {
          ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
          int remaining = size;
          int r;
          while(remaining>0 && (r=readzip(zip,buf,0,Math.min(buf.length,remaining)))>0)
          {
            bos.write(buf, 0, r);
            remaining -= r;
          }
          n = bos.size();
          if(TRACE)
          {
            log.debug("read size: " + n);
          }
          extrabuf = bos.toByteArray();
        }
        else
        {
          n = readzip(zip,buf,0,size);
          if(TRACE)
          {
            log.debug("read size: " + n);
          }
          // A read that fills buf exactly, e.g. a 256000-byte entry, copies the whole buffer
          // instead of a trimmed array.
          if(n<buf.length)
          {
            extrabuf = new byte[n];
            if(n>0)
            {
              System.arraycopy(buf, 0, extrabuf, 0, n);
            }
          }
          else
          {
            log.warn("buffer too small: " + buf.length);
            extrabuf = buf.clone();
          }
        }
        // Metadata stays in pgx, msys and mdat only until the next content entry ends, because the
        // finally block clears them.
        switch(extra[0])
        {
        default:
          break;
        case 1: // pgx
          pgx = extrabuf;
          if(pgx.length==0)
          {
            pgx=null;
          }
          break;
        case 2: // msys
          msys = extrabuf;
          if(msys.length==0)
          {
            msys=null;
          }
          break;
        case 3: // mdat
          mdat = extrabuf;
          // Unlike pgx and msys, an empty mdat stays non-null, so empty attributes are still
          // written to the file.
          break;
        }
        continue;
      }
      // Content names are split on "__@!__". One part is a repository path. Two parts are a client
      // name and a target folder, in which a new file is created. Three or more parts use parts[1]
      // + '/' + parts[2] as the path. In each case parts[0] is the name used for type checks and
      // hyperlink mapping.
      String[] parts = name.split("__@!__");
      File file=null; 
      if(parts.length==1)
      {
        mainPath = parts[0];
        file = FileHelper.narrow(fsa.obtain_object_with_uri(mainPath));
      }
      else if(parts.length==2)
      {
        Folder folder = FolderHelper.narrow(fsa.obtain_object_with_uri(parts[1] + "?type=EOM::Folder"));
        String basename = Util.getBaseName(parts[0]);
        String ext = Util.getExt(Util.getName(parts[0]));
        String filename = basename + ext;        
        // On a name clash, a suffix of '-' plus four random letters A–Z is put between base name
        // and extension, and creation is retried until it succeeds, e.g. report.xml becomes
        // report-KQZA.xml.
        for(;;)
        {
          try
          {
            file = folder.create_file(filename, null);
            mainPath = parts[1] + '/' + filename;
            break;
          }
          catch (DuplicatedName ex)
          {
            StringBuffer sb1 = new StringBuffer();
            sb1.append(basename);
            sb1.append('-');
            for (int j=0; j<4; j++)
            {
              sb1.append((char)(random.nextInt(26) + 65));
            }
            sb1.append(ext);
            filename = sb1.toString();
          }
        }
      }
      else if(parts.length>2)
      {
        mainPath = parts[1] + '/' + parts[2];
        file = FileHelper.narrow(fsa.obtain_object_with_uri(mainPath));
      }

      if(TRACE)
      {
        log.debug("@====== main path: " + mainPath);
      }
      // mainfile refers to the same file; it receives the pgx data as its shape role below.
      mainfile = file;

      // This is the entry's modification time in milliseconds, or -1 if unknown; it is applied to
      // the new version's creation time only when positive.
      long ts = e.getTime();
      boolean changed = true;
      // Tracks an open check-out so the finally block can undo it if anything fails before unlock.
      boolean checkedOut = false;
      
      try
      {
        if (changed)
        {
          SystemMetadata smeta;
          // ISO-8859-1 maps each byte to one char, so the metadata bytes pass through unchanged.
          if (msys!=null)
          {
            smeta = new SystemMetadata(new String(msys,"ISO-8859-1"));
          }
          else
          {
            smeta = null;
          }
          
          // The pgx data is scanned only for a channel attribute near its root. The SAXException
          // that PgxProcessor throws to stop early is expected and ignored. External DTDs and
          // entities are switched off so parsing uses the bytes alone.
          PgxProcessor pgxproc;
          if (pgx!=null)
          {
            pgxproc = new PgxProcessor();
            try
            {
              SAXParser saxp = SAXParserFactory.newInstance().newSAXParser();
              saxp.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
              saxp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
              saxp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              saxp.parse(new InputSource(new ByteArrayInputStream(pgx)), pgxproc);
            }
            catch (SAXException ex)
            {
            }
            catch (Exception ex)
            {
              log.error(ex);
            }
          }
          else
          {
            pgxproc = null;
          }

          // Size before this check-in; 0 is treated like a new file, which triggers the task and
          // initial-status handling below.
          int dbsize=0;
          try
          {
            dbsize=file.get_size();
            file.check_out();
            checkedOut = true;
          }
          catch(ObjectLocked ex) 
          {
            throw new LockedException(name, ex.locked_by);
          }
          catch(ObjectLockedByMe ex) {}
          
          int size = (int)e.getSize();
          if(TRACE)
          {
            log.debug("size: " + size);
          }
          // The declared size pre-sizes the file, and the loop below grows it when more data
          // arrives. E.g. with an unknown size of -1, the first 256000-byte read sets size to
          // 256000.
          if(size > 0)
          {
            file.set_size(size);
          }
          int pos=0;
          int n;
          while((n=readzip(zip,buf,0,buflen))>0)
          {
            if(TRACE)
            {
              log.debug("read size: " + n);
            }
            if(pos+n>size)
            {
              size=pos+n;
              file.set_size(size);
            }
            // A full chunk is written straight from buf. A short chunk ends the entry, so it is
            // copied into an exact-length array and the loop stops.
            if(n==buflen)
            {
              file.write(pos,buf);
              pos+=n;
            }
            else
            {
              byte b[] = new byte[n];
              System.arraycopy(buf,0,b,0,n);
              file.write(pos,b);
              pos+=n;
              break;
            }
          }
          
          if(TRACE)
          {
            log.debug("includeHyperlinks: " + includeHyperlinks);
          }
          // Page layout files go to PglProcessor, which appends to the same reply buffer. XML
          // files get hyperlink processing only when includeHyperlinks is set and content was
          // written.
          if(pos>0 && Util.isPgl(parts[0]))
          {
            PglProcessor pglp = new PglProcessor(db, file, mainPath, sb);
            pglp.process();
          }
          else if(includeHyperlinks&&pos>0&&Util.isXml(parts[0]))
          {
            // Marks the start of this document's f elements with the file's loid.
            sb.append("<f main='");
            sb.append(file.get_loid_string());
            sb.append("'/>");
            
            InputSource is;
            // When the whole document came in one short read it is still in buf and parsed from
            // there; otherwise it is read back from the repository.
            if(pos==n)
            {
              is = new InputSource(new ByteArrayInputStream(buf,0,n));
            }
            else
            {
              is = new InputSource(new ByteArrayInputStream(file.read_all()));
            }
            is.setSystemId(parts[0]);
            
            Checkin1HyperlinkProcessor cih = new Checkin1HyperlinkProcessor();
            try
            {
              byte[] newbuf = EmHyperlinksConverter.processHyperlinks(is, new EomEntityResolver(db), null, cih);
              if(cih.changed)
              {
                file.write_all(newbuf);
              }
            }
            catch(Exception ex)
            {
              log.error(parts[0] + " process hyperlinks: " + ex);
            }
          }

          // Only files that were empty before take part in task completion and initial status.
          if(dbsize==0)
          {
            try
            {
              String stat = null;

              RelationshipAdmin rela = db.getRelationshipAdmin();
              ObjectItemsHolder h = new ObjectItemsHolder();
              ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
              rela.list_objects(file,"EOM::Linked","EOM::ObjTskRel",0,h,ith);
              // Only the first linked task is examined. If it is in progress, it is completed, and
              // a status waiting in the initialStatus system property is taken and removed from
              // the metadata.
              if(h.value!=null&&h.value.length>0)
              {
                Task task = TaskHelper.narrow(h.value[0].reference);
                TaskInfo ti = task.get_task_info();
                if(ti.status == TaskStatus.TASK_STATUS_IN_PROGRESS)
                {
                  task.set_task_status(TaskStatus.TASK_STATUS_COMPLETED);
                  if(smeta==null)
                  {
                    smeta = new SystemMetadata(file.get_system_attributes());
                  }
                  stat = smeta.getProp(null, "initialStatus");
                  if(stat!=null)
                  {
                    smeta.removeProp(null, "initialStatus");
                  }
                }
              }
              else if (smeta==null) // supporto creazione automatica in work folder e con stato iniziale, basato sull'estensione
              {
                // The status comes from the first baseFolders dir of mainPath's work folder whose
                // content equals the extension's content type, e.g. a .jpg file matches
                // content="picture" and takes that entry's workStatus.
                String ext = Util.getExt(mainPath);
                String ct;
                if((ct=(String)extensionToContentType.get(ext))!=null)
                {
                  WorkFolder wf = null;
                  Property basef;
                  Property[] dirs;
                  if(siteConfig != null && 
                     (wf = siteConfig.getWorkFolderFromDir(mainPath)) != null &&
                     (basef = wf.getInheritedProperty("baseFolders")) != null &&
                     (dirs = basef.getProperties("dir")) != null)
                  {
                    for (int j=0; j<dirs.length; j++)
                    {
                      String s;
                      if((s=dirs[j].getAttribute("content"))!=null)
                      {
                        if(s.equals(ct))
                        {
                          stat = dirs[j].getAttribute("workStatus");
                          break;
                        }
                      }
                    }
                  }
                  // Whenever a work folder is found, new system metadata naming it is created,
                  // even if no dir matched.
                  if(wf!=null)
                  {
                    String wfp = wf.getNamePath();
                    if(TRACE)
                    {
                      log.debug("workfolder from dir: " + wfp);
                    }
                    smeta = new SystemMetadata(null);
                    smeta.setProp(null, "workFolder", wfp);
                  }
                }
              }
              if(stat!=null)
              {
                // setStatus reports failure by returning false, which is logged rather than
                // thrown; errors anywhere in this block are also only logged and the check-in
                // continues.
                if(db.setStatus(file, stat))
                {
                  if(TRACE)
                  {
                    log.debug("status set to: \"" + stat + '"');
                  }
                }
                else
                {
                  log.error("status not set: \"" + stat + '"');
                }
              }
            }
            catch (Exception ex)
            {
              log.error("list_objects: " + ex);
            }
          }
          
          // When the client sent no system metadata but some was built here, the channel found in
          // the pgx data is stored as the productInfo name.
          if(msys==null && smeta!=null && pgxproc!=null && pgxproc.channel!=null)
          {
            Node pi = smeta.getNode(null, "productInfo", true);
            smeta.setProp(pi, "name", pgxproc.channel);
          }
          if(smeta!=null)
          {
            file.set_system_attributes(smeta.toString());
          }
          if(mdat!=null)
          {
            file.set_attributes(new String(mdat,"ISO-8859-1"));
          }
          if(pgx!=null)
          {
            FormatRoleHelper.narrow(mainfile.obtain_role("EOM::Format","Xsmile::Shape")).write_all(pgx);
          }
          file.unlock();
          // Cleared after unlock so the finally block does not undo the check-out.
          checkedOut = false;
          if(ts>0)
          {
            if(TRACE)
            {
              log.debug("setting creation date to: " + new Date(ts));
            }
            FileVersion lastv = FileVersionHelper.narrow(file.get_last_version());
            try
            {
              // Milliseconds are rounded to the nearest second, e.g. 1500 ms gives 2 s and 1499 ms
              // gives 1 s; a failure is only logged.
              oa.set_creation_time(lastv, (int) ((ts+500)/1000));
            }
            catch(Exception ex)
            {
              log.error("set_creation_time: " + EomDb.getError(ex));
            }
          }
          // When an identifier selected a file, this entry is registered under its client name so
          // links to it in that file point at the stored path and uuid.
          if(hp.file!=null)
          {
            MethodeURL u = new MethodeURL();
            u.setPath(mainPath);
            u.setUuid(file.get_uuid_string());
            hp.pathmap.put(parts[0], u);
          }
        }
        else
        {
          int n;
          while((n=readzip(zip,buf,0,buflen))>0 && n>=buflen)
          {
          }
        }
      }
      finally
      {
        // checkedOut is still true here only if something failed between check_out and unlock; the
        // check-out is then undone and the error still propagates.
        if(checkedOut)
        {
          try
          {
            file.undo_check_out();
          }
          catch(Exception ex)
          {
            log.error("undo_check_out: " + ex);
          }
        }
        // Cleared so metadata applies to one content entry only.
        msys = null;
        mdat = null;
        pgx = null;
      }
    }
    
    zip.close();

    // The last selected file has no following identifier entry, so its updates run here.
    if (hp.file!=null)
    {
      hp.updateHyperlinks();
    }
    sb.append("</fa>");
    
    res.setContentType("application/xml");
    os.write(sb.toString().getBytes("UTF-8"));
    os.flush();
    os.close();
    if(TRACE)
    {
      log.debug("checkin:\n" + sb.toString());
    }
  }
  
  /**
   * Shared random source for the file name suffixes, seeded with the start time.
   */
  static Random random = new Random(System.currentTimeMillis());
  
  /**
   * SAX handler that looks for a non-empty channel attribute on the root element or its direct
   * children, using st as the current depth, and stops parsing by throwing once one is found.
   * channel is reassigned at each element checked, so without a match it holds the last value
   * read, null or empty.
   */
  static class PgxProcessor extends DefaultHandler
  {
    String channel;
    int st;
    
    public PgxProcessor()
    {
    }
    
    public void startElement(String uri, String name, String qName,
    Attributes atts) throws SAXException
    {
      if(st<2 && (channel=atts.getValue("channel"))!=null && channel.length()>0)
      {
        throw new SAXException(""); // trovato channel, interrompo parsing
      }
      ++st;
    }
    
    public void endElement(String uri, String name, String qName) throws SAXException
    {
      --st;
    }
  }
}

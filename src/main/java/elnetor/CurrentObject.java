/*
 * Carries the state of one object while it is published: its database object, repository path,
 * metadata, destination settings and its content, held either as raw bytes or as a parsed DOM
 * document. Content is loaded lazily from the database when contentFromDb is true, and the setters
 * keep the two forms in step: setting one clears the other, and switching contentFormat drops both
 * so they are reloaded in the new format. Load failures are logged and, when a PubContext is
 * present, stored in its lastException instead of being thrown.
 */
package elnetor;

import EOM.File;
import EOM.Format;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.eom.story.Story;
import com.evmefen.eom.story.StoryImpl;
import com.evmefen.eom.story.StoryMerger;
import com.evmefen.eom.story.StoryType;
import com.evmefen.eom.tickets.UsageTickets;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public class CurrentObject {
  public PubContext pubc;
  public EomDbObject eomDbObject;
  public Date contentModificationTime;
  public String path;
  public org.w3c.dom.Document metadata;
  public boolean contentFromDb = true;
  private byte[] content;
  private Document contentDocument;
  public Destination.ContentFormat contentFormat;
  public Destination.PathMap pathMap;
  public String explicitDestPath;
  public String destPath;
  public String jspPath;
  public Destination destination;
  public UsageTickets tickets;
  /**
   * Bit tested in flags, which starts at zero.
   */
  public static final short F_USE_DEST_PATH = 1;
  public int flags = 0;
 
  /**
   * -1 means not yet computed.
   */
  private short pubType = -1;
 
  private StoryType storyType;

  CurrentObject() { }

  public CurrentObject(
      EomDbObject eomDbObject,
      String path,
      org.w3c.dom.Document metadata,
      byte[] content,
      PubContext pubc) {
  
    this.eomDbObject = eomDbObject;
    this.path = path;
    this.metadata = metadata;
    this.content = content;
    this.pubc = pubc;
  }
  
  public Destination.PathMap getPathMap() {
    return pathMap;
  }

  public short getPublishType() {
    // Only a three-character extension after a dot that is not the first character is examined:
    // "a.xml" gives 1, "a.dwp" gives 2, "a.txt" leaves -1 so it is recomputed on each call, and
    // "a", ".xml" or "a.html" give 4. A null path returns -1.
    if (pubType == -1
        && path != null) {
      int p = 0;
      if ((p = path.lastIndexOf('.')) > 0
          && p + 4 == path.length()) {
        String ext = path.substring(p + 1, p + 4);
        if (ext.compareToIgnoreCase("xml") == 0)
          pubType = 1;
        else if (ext.compareToIgnoreCase("dwp") == 0)
          pubType = 2;
      }
      else
        pubType = 4;
      return pubType;
    }
    return pubType;
  }

  public boolean hasContent() {
    return content != null;
  }
  
  public Format getContentDbFormat() 
      throws PermissionDenied, RepositoryError {
    File file = eomDbObject.getFile();
    Format f = null;
    // When a content format is named, the format or alias is looked up; a lookup error or missing
    // format is only logged, and the whole file is returned instead.
    if (contentFormat != null) {
      try {
        f = contentFormat.isAlias
            ? file.get_format_with_alias(contentFormat.formatName)
            : file.get_format(contentFormat.formatName);
      }
      catch (Exception ex) {
        Log.log.error("get_format: " + ex);
      }
      if (f == null) {
        StringBuffer sb = new StringBuffer();
        sb.append("format ");
        if (contentFormat.isAlias)
          sb.append(" alias ");
        sb.append(contentFormat.formatName);
        sb.append(" not found for: ");
        sb.append(path);
        Log.log.debug(sb.toString());
      }
    }
    if (f == null)
      f = file;
    
    // The object's last modification time becomes the content time whichever format is returned.
    contentModificationTime = eomDbObject.getLastModified();   
    return f;
  }

  public byte[] getContent() 
      throws PermissionDenied, RepositoryError {
    if (content == null
        && contentFromDb) {
      // With a format, bytes are read from it; an error is logged and content stays null, so the
      // next call tries again.
      if (contentFormat != null) {
        try {
          Format f = getContentDbFormat();
          try {
            content = EomDb.readFormat(f);
          }
          catch (Exception ex) {
            if (pubc != null)
              pubc.lastException = ex;
            Log.log.error("readFormat for: "
                + path
                + " : "
                + ex);
          }
          contentModificationTime = eomDbObject.getLastModified();   
        }
        catch (Exception ex) {
          Log.log.error("read content: ", ex);
          if (pubc != null)
            pubc.lastException = ex;
        }
      }
      else {
        // Without a format, a story's DOM is serialised so the bytes reflect any merged channels;
        // for other types getContentDocument returns null and the raw content is read.
        if (getContentDocument() != null)
          content = Xml.toByteArray(contentDocument, null, false);
        else 
          content = eomDbObject.readContent();
      }
    }
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
    this.contentDocument = null;
  }

  public boolean hasContentDocument() {
    return contentDocument != null;
  }

  public Document getContentDocument() {
    if (contentDocument == null
        && contentFromDb) {
      try {
        if (storyType == null)
          storyType = StoryType.getStoryType(eomDbObject);
        // Compound stories with child items are merged across channels, using the destination's
        // channel list and options when known, otherwise defaults with no channel list.
        if (storyType == StoryType.ST_COMPOUND_STORY
            && eomDbObject.getVirtualMetadata().getFolderSize() > 0) {
          Story st = StoryImpl.create(eomDbObject);
          StoryMerger merged = new StoryMerger(st);
          if (pubc != null 
              && pubc.dest != null) {
          merged.mergeChannels(
              pubc.dest.pubChannels, 
              pubc.dest.ignoreAlternateContentItems,
              pubc.dest.acceptMoreSpecificChannels,
              null,
              false);
          }
          else
            merged.mergeChannels(null, false, true, null, false);
          contentDocument = merged.getMergedDocument();
          // The merged content's time replaces the database modification time.
          contentModificationTime = merged.getContentModificationTime();
        }
        else if (storyType == StoryType.ST_SIMPLE_STORY
            || storyType == StoryType.ST_COMPOUND_STORY) {
          if (content == null)
            content = contentFormat != null ? getContent() : eomDbObject.readContent();
          DocumentBuilder db =
            Dom.getDocumentBuilderFactory().newDocumentBuilder();
          // Missing or empty content yields an empty document rather than a parse error.
          if (content != null
              && content.length > 0)
            contentDocument = db.parse(new ByteArrayInputStream(content));
          else
            contentDocument = db.newDocument();
        }
      }
      catch (Exception ex) {
        Log.log.error("getContentDocument: ", ex);
        if (pubc != null)
          pubc.lastException = ex;
      }
    }
    // Null for objects that are neither simple nor compound stories, or after a load error; either
    // case is attempted again on the next call.
    return contentDocument;
  }

  public void setContentDocument(Document contentDocument) {
    this.contentDocument = contentDocument;
    this.content = null;
  }

  public Destination.ContentFormat getContentFormat() {
    return contentFormat;
  }
  
  public void setContentFormat(Destination.ContentFormat contentFormat) {
    // Compared by reference: only a different instance clears the cached content.
    if (this.contentFormat != contentFormat) {
      this.contentDocument = null;
      this.content = null;
    }
    this.contentFormat = contentFormat;
  }

  public StoryType getStoryType() {
    return storyType;
  }
  
  public boolean isDwp() {
    if (path != null) {
      // With no dot, lastIndexOf gives -1 and the whole path is compared, so a path of just "dwp"
      // counts.
      if (path.substring(path.lastIndexOf('.') + 1)
                    .compareToIgnoreCase("dwp") == 0)
        return true;
      else return false;
    }
    return false;
  }

  public boolean isContainer() {
    return isContainer(path);
  }

  public static boolean isContainer(String path) {
    // Both .dwp and .dwc count, ignoring case; a path without a dot is never a container.
    if (path != null && path.lastIndexOf('.') >= 0) {
      // The compared extension includes the dot.
      String obt = path.substring(path.lastIndexOf('.'));
      if (obt.compareToIgnoreCase(".dwp") == 0
          || obt.compareToIgnoreCase(".dwc") == 0)
        return true;
    }
    return false;
  }

}

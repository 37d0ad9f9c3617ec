/* Stand-in for the maker's library class com.evmefen.eom.story.StoryMerger (can't be had): merges
 * the items of a compound story into one document for chosen publication channels. */
package com.evmefen.eom.story;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.evmefen.css.InternalStyles;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.PubChannel;

/**
 * The merged document is a deep copy of the story's content (for a bundle, which has no content
 * of its own, of its first part) with, appended to its root element in item order, the root
 * element of every other item of the compound story. A variant's element gets the
 * variant's channel as its {@value ContentResolver#CHANNEL_ATTRIBUTE} attribute unless it has
 * one. The whole is then resolved for the channels by {@link ContentResolver}, so that content of
 * other channels is dropped or struck out. The internal styles are those of the merged document;
 * the content modification time is the newest of the merged stories.
 */
public class StoryMerger {

  static Logger log = Logger.getLogger(StoryMerger.class);

  private final Story story;
  private final boolean useContentDocument;
  private Document mergedDocument;
  private InternalStyles internalStyles;
  private Date contentModificationTime;

  public StoryMerger(Story story) {
    this(story, false, false);
  }

  /**
   * @param useContentDocument true starts from the document set on the story (e.g. an older
   *          version shown by a preview); false reads the story's content from the repository
   * @param unused has no effect in this stand-in (every caller passes false)
   */
  public StoryMerger(Story story, boolean useContentDocument, boolean unused) {
    this.story = story;
    this.useContentDocument = useContentDocument;
  }

  /**
   * @param channels the channels to merge for, null for all
   * @param ignoreAlternateContentItems true keeps the content of every channel
   * @param acceptMoreSpecificChannels true lets a channel take content of its more specific
   *          editions
   * @param strikeoutPrefix null drops other channels' content; otherwise it is kept and marked
   * @param unused has no effect in this stand-in (every caller passes false)
   */
  public void mergeChannels(PubChannel[] channels, boolean ignoreAlternateContentItems,
      boolean acceptMoreSpecificChannels, String strikeoutPrefix, boolean unused) {
    Document doc = null;
    try {
      Document base = baseDocument(story);
      contentModificationTime = modified(story);
      List<StoryImpl> items = new ArrayList<StoryImpl>();
      if (story instanceof StoryImpl) {
        for (StoryImpl item : ((StoryImpl)story).getRoot().getItems()) {
          if (item == story)
            continue;
          // without a strikeout every item of another channel would be dropped anyway
          if (strikeoutPrefix == null && !ignoreAlternateContentItems
              && !StoryImpl.relevant(item.getPubChannel(), channels))
            continue;
          items.add(item);
        }
      }
      if (base == null || base.getDocumentElement() == null) {
        // a bundle has no content of its own: its first part is the base
        base = null;
        for (StoryImpl item : items) {
          if (item.getPubChannel() == null) {
            Document idoc = item.getContentDocument();
            if (idoc != null && idoc.getDocumentElement() != null) {
              base = idoc;
              items.remove(item);
              contentModificationTime = newer(contentModificationTime, item.getModified());
              break;
            }
          }
        }
      }
      if (base != null && base.getDocumentElement() != null) {
        doc = (Document)base.cloneNode(true);
      }
      else {
        doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("story"));
      }
      Element rootEl = doc.getDocumentElement();
      for (StoryImpl item : items) {
        Document idoc = item.getContentDocument();
        Element ie = idoc != null ? idoc.getDocumentElement() : null;
        if (ie == null)
          continue;
        Element copy = (Element)doc.importNode(ie, true);
        PubChannel pc = item.getPubChannel();
        if (pc != null && !copy.hasAttribute(ContentResolver.CHANNEL_ATTRIBUTE))
          copy.setAttribute(ContentResolver.CHANNEL_ATTRIBUTE, pc.getProduct()
              + (pc.getEdition() != null ? "/" + pc.getEdition() : "") + pc.getStarSuffix());
        rootEl.appendChild(copy);
        contentModificationTime = newer(contentModificationTime, item.getModified());
      }
      InternalStyles styles = new InternalStyles(doc, true);
      ContentResolver cr = new ContentResolver(channels, ignoreAlternateContentItems, strikeoutPrefix);
      cr.setAcceptMoreSpecificChannels(acceptMoreSpecificChannels);
      cr.resolve(doc, styles, story.getRootStory());
      mergedDocument = cr.getDocument();
      internalStyles = cr.getInternalStyles();
    }
    catch (Exception ex) {
      log.error("mergeChannels: " + ex, ex);
      mergedDocument = doc;
    }
  }

  private Document baseDocument(Story s) {
    if (!useContentDocument && s instanceof StoryImpl)
      return ((StoryImpl)s).readContentDocument();
    return s.getContentDocument();
  }

  private static Date newer(Date a, Date b) {
    return b != null && (a == null || b.after(a)) ? b : a;
  }

  private static Date modified(Story s) {
    if (s instanceof StoryImpl)
      return ((StoryImpl)s).getModified();
    try {
      return s.getEomDbObject().getLastModified();
    }
    catch (Exception ex) {
      return null;
    }
  }

  public Document getMergedDocument() {
    return mergedDocument;
  }

  public InternalStyles getInternalStyles() {
    return internalStyles;
  }

  public Date getContentModificationTime() {
    return contentModificationTime;
  }
}

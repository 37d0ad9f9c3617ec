/* Stand-in for the maker's library interface com.evmefen.eom.story.Story (can't be had): one
 * story as it stands in the repository, simple or compound. */
package com.evmefen.eom.story;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.SystemMetadata;

/**
 * A story: a simple story is one XML object; a compound story is a root object with items (parts
 * and channel or edition variants), see {@link StoryImpl}.
 */
public interface Story {

  EomDbObject getEomDbObject();

  SystemMetadata getSystemMetadata();

  /**
   * The channel the story's system metadata assigns it to, or null.
   */
  PubChannel getPubChannel();

  /**
   * The parsed content (an empty document for empty content), or null when it cannot be read.
   */
  Document getContentDocument();

  void setContentDocument(Document doc);

  /**
   * Starred channel variants of the compound story, keyed "product/edition".
   */
  Map<String, List<PubChannel>> getEditionStarMap();

  /**
   * The story of the compound story (root or item) assigned to that channel, or null.
   */
  Story selectStoryChannel(PubChannel channel, boolean acceptMoreSpecificChannels);

  /**
   * The root of the compound story this story belongs to; itself for a root or simple story.
   */
  Story getRootStory();

  /**
   * Loads the items of the compound story as they were at infoTime (seconds; 0 = now).
   */
  void getDescendents(int infoTime);

  /**
   * The newest modification of the story and of the items that matter for those channels (null
   * = all).
   */
  Date getLastModified(PubChannel[] channels);
}

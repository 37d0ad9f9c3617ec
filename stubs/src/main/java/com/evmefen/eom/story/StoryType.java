/* Stand-in for the maker's library class com.evmefen.eom.story.StoryType (can't be had): the
 * kind of story a repository object is. */
package com.evmefen.eom.story;

import org.apache.log4j.Logger;

import EOM.ObjectInfo;

import com.evmefen.wa.util.EomDbObject;

/**
 * Classifies an object by its object type: {@value #COMPOUND_STORY_TYPE} (or a type derived from
 * it) is a compound story, {@value #STORY_TYPE} (or derived) and other types whose name ends in
 * "Story" a simple story; a file of no story type whose name ends in ".xml" is a simple story
 * too. Everything else is not a story.
 */
public enum StoryType {
  ST_NONE,
  ST_SIMPLE_STORY,
  ST_COMPOUND_STORY;

  static Logger log = Logger.getLogger(StoryType.class);

  public static final String COMPOUND_STORY_TYPE = "EOM::CompoundStory";
  public static final String STORY_TYPE = "EOM::Story";

  public static StoryType getStoryType(EomDbObject obj) {
    if (obj == null)
      return ST_NONE;
    ObjectInfo info;
    try {
      info = obj.getInfo();
    }
    catch (Exception ex) {
      log.error("getStoryType: " + ex);
      return ST_NONE;
    }
    if (info == null)
      return ST_NONE;
    String type = info.type != null ? info.type : "";
    if (isA(obj, type, COMPOUND_STORY_TYPE) || type.endsWith("CompoundStory"))
      return ST_COMPOUND_STORY;
    if (isA(obj, type, STORY_TYPE) || type.endsWith("Story"))
      return ST_SIMPLE_STORY;
    if (!type.equals("EOM::Folder") && info.name != null
        && info.name.toLowerCase().endsWith(".xml"))
      return ST_SIMPLE_STORY;
    return ST_NONE;
  }

  /**
   * Whether type is base or derived from it, by the repository's type registry.
   */
  private static boolean isA(EomDbObject obj, String type, String base) {
    if (type.equals(base))
      return true;
    if (type.length() == 0)
      return false;
    try {
      return obj.getEomDb().getObjectTypeAdmin().get_object_type(type).is_a(base);
    }
    catch (Exception ex) {
      return false;
    }
  }
}

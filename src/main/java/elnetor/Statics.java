/*
 * Shared string constants: request header names, IOR parameter suffixes, publication reason names,
 * publication record type names, an XSL processor id and a SAX parser class name.
 */
package elnetor;

public class Statics
{
  /**
   * Header names read from publication requests; most start with "X-".
   */
  public static final String X_EOM_USER="X-EomUser";
  public static final String X_EOM_PATH="X-EomPath";
  public static final String X_EOM_SESSION="X-EomSession";
  public static final String X_EOM_OBJECT="X-EomObject";
  public static final String X_EOM_PUB_DATE="X-EomPubDate";
  public static final String X_DESTINATION="X-EomDestination";
  public static final String X_PUBLISH_LINKED_OBJECTS="X-PublishLinkedObjects";
  public static final String X_PUBLISH_RELATED_DWP="X-PublishRelatedDwp";
  public static final String X_FORCED_PUB="X-ForcedPub";
  public static final String X_FOR_PREVIEW="X-ForPreview";
  public static final String X_REASON="X-Reason";
  public static final String X_DELETE="X-Delete";
  public static final String X_IMMEDIATE="X-Immediate";
  public static final String X_FROM_SCHEDULER="X-FromScheduler";
  public static final String X_CLEAR_QUEUED="X-ClearQueued";
  public static final String X_THREAD="X-Thread";
  /**
   * These three asynchronous-publication names are all lowercase, unlike the other header names.
   */
  public static final String X_ASYNC="x-async";
  public static final String X_ASYNC_MAIL="x-asyncmail";
  public static final String X_ASYNC_MAIL_SUBJECT="x-asyncmailsubject";
  public static final String X_PUB_CONTEXT_KEY="X-PubContextKey";
  public static final String X_PUB_KEY="X-PubKey";
  public static final String AUTOMATIC_PAGES="automaticPages";

  /**
   * Suffixes that begin with '-' rather than full parameter names.
   */
  public static final String EOM_SESSION_IOR="-EOMSessionIOR";
  public static final String EOM_OBJECT_IOR="-EOMObjectIOR";

  /**
   * Reason names for manual and automatic publication.
   */
  public static final String RN_MANUAL_PUBLISHED="manual_published";
  public static final String RN_AUTOMATIC_PUBLISHED="automatic_published";

  public static final String XSL_PROC_XT="xt";

  /**
   * Type names for the start and end records of a web publication.
   */
  public static final String WEBPUB_TICKET_TYPE="WebPub";
  public static final String WEBPUB_END_TICKET_TYPE="WebPubEnd";

  /**
   * Fully qualified SAX parser class name, held as a string rather than a class reference.
   */
  public static final String SAX_PARSER_CLASS="org.apache.xerces.parsers.SAXParser";
}

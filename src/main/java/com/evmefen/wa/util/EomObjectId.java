package com.evmefen.wa.util;

/**
 * The repository's id of an object inside a reference's object key
 * ("repository/sessionId/kind/entityId[/sub]"). Only the session id is read and rewritten; the
 * other fields are kept as they are.
 */
public class EomObjectId {
  private final String repository;
  private int sessionId;
  private final String rest;

  /**
   * Parses an object key; throws IllegalArgumentException when it has no session id field.
   */
  public EomObjectId(String key) {
    int a = key.indexOf('/');
    int b = a < 0 ? -1 : key.indexOf('/', a + 1);
    if (a < 0)
      throw new IllegalArgumentException("not an object key: " + key);
    repository = key.substring(0, a);
    String sid = b < 0 ? key.substring(a + 1) : key.substring(a + 1, b);
    rest = b < 0 ? "" : key.substring(b);
    try {
      sessionId = Integer.parseInt(sid);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("bad session id in object key: " + key);
    }
  }

  public int getSessionId() {
    return sessionId;
  }

  public void setSessionId(int sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * The object key.
   */
  @Override
  public String toString() {
    return repository + '/' + sessionId + rest;
  }
}

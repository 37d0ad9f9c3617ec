/*
 * Checked exception carrying only a message, declared by CopyAction.beforeCopy.
 */
package com.evmefen.wa.webpub;

public class SkipObjectException extends Exception {

  public SkipObjectException(String msg) {
    super(msg);
  }
}

/*
 * Copy hooks: init gets the servlet configuration, beforeCopy may throw SkipObjectException, and
 * rollbackCopy handles rollback.
 */
package com.evmefen.wa.webpub;

import com.evmefen.wa.render.WebObject;

import javax.servlet.ServletConfig;

public interface CopyAction {

  public void init(ServletConfig config);

  public void beforeCopy(WebObject newWo) throws SkipObjectException;

  public void rollbackCopy(WebObject newWo);

}

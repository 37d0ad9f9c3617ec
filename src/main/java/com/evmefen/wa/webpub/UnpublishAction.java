/*
 * Unpublish hooks: init receives the servlet configuration, then unpublish and rollbackUnpublish
 * act on the old web object.
 */
package com.evmefen.wa.webpub;

import com.evmefen.wa.render.WebObject;

import javax.servlet.ServletConfig;

public interface UnpublishAction {

  public void init(ServletConfig config);

  public void unpublish(WebObject oldWo);

  public void rollbackUnpublish(WebObject oldWo);

}

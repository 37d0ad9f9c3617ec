/*
 * Supplies a FileTransfer whose connect, open, write, close, abort, remove and disconnect hooks do
 * nothing and whose move hook reports success.
 */
package elnetor;

class NullFileTransfer extends FileTransfer {
  public NullFileTransfer() { super(); }

  public void connectImpl()                          throws Exception {}
  public void openImpl()                             throws Exception {}
  public void writeImpl(byte[] buf, int start, int count) throws Exception {}
  public void closeImpl()                            throws Exception {}
  public void abortImpl()                            throws Exception {}
  public void removeImpl()                           throws Exception {}
  public void disconnectImpl()                       throws Exception {}
  /**
   * Returns true whatever the paths and flag, so callers treat every move as done.
   */
  public boolean moveImpl(String fromPath, String toPath, boolean tryRemove)
      throws Exception { return true; }
};

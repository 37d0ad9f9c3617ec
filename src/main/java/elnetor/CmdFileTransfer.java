/*
 * Sends a file by spooling all written bytes to a temporary file and then handing that file to an
 * external command named in the FTP parameters. openImpl must run first, since it alone sets
 * tmpFile and os; writeImpl appends to os, closeImpl flushes and closes it and runs the command on
 * the temp file and targetUrl, and abortImpl discards the file. removeImpl runs the same command
 * with only the target. Each child's output streams are logged line by line on two threads, and a
 * non-zero exit code becomes an exception.
 */
package elnetor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

class CmdFileTransfer extends FileTransfer {

  Destination.FtpParams params;

  File tmpFile;

  java.io.OutputStream os;

  public CmdFileTransfer(
      String url,
      boolean isUpdate,
      boolean deleteObject,
      Destination.FtpParams params) {

    super(url, isUpdate, deleteObject);
    this.params = params;
  }

  public void connectImpl() throws Exception {

  }

  public void openImpl() throws Exception {

    tmpFile = null;
    try {
      // tmpFile is assigned inside the expression before the stream opens, so the catch can delete
      // the file if opening the stream fails.
      os = new BufferedOutputStream(new FileOutputStream(
          tmpFile = File.createTempFile("cmdftp-", null)));
    }
    catch (Exception ex) {
      if (tmpFile != null)
        try {
          tmpFile.delete();
        }
        catch (Exception ex1) {
        }
      throw ex;
    }
    // Extra removal at JVM exit in case neither closeImpl nor abortImpl runs.
    tmpFile.deleteOnExit();
  }

  public void writeImpl(byte[] buf, int start, int count) throws Exception {

    os.write(buf, start, count);
  }

  /**
   * Draining stdout and stderr on separate threads keeps the child from blocking on a full pipe
   * while waitFor waits.
   */
  class StdoutLogger implements Runnable {
    BufferedReader r;

    StdoutLogger(InputStream is) {
      r = new BufferedReader(new InputStreamReader(is));
    }

    public void run() {
      try {
        for (String s; (s = r.readLine()) != null;)
          Log.log.info("cmdFtp stdout: " + s);
      }
      catch (Exception ex) {
        Log.log.error("cmdFtp: " + ex.toString());
      }
    }
  }

  class StderrLogger implements Runnable {
    BufferedReader r;

    StderrLogger(InputStream is) {
      r = new BufferedReader(new InputStreamReader(is));
    }

    public void run() {
      try {
        for (String s; (s = r.readLine()) != null;)
          Log.log.error("cmdFtp stderr: " + s);
      }
      catch (Exception ex) {
        Log.log.error("cmdFtp: " + ex.toString());
      }
    }
  }

  public void closeImpl() throws Exception {

    try {
      os.flush();
    }
    finally {
      os.close();
    }
    // The command receives the temp file path and target URL as separate arguments, so no shell
    // splits or interprets them.
    String[] cmdArg = new String[3];
    cmdArg[0] = params.fileTransferCmd;
    cmdArg[1] = tmpFile.toString();
    cmdArg[2] = targetUrl;
    try {
      if (Log.log.isDebugEnabled())
        Log.log.debug("cmdFtp executing: "
            + cmdArg[0]
            + ' '
            + cmdArg[1]
            + ' '
            + cmdArg[2]);
      // A null environment makes the child inherit this process's environment.
      Process process =
        Runtime.getRuntime().exec(cmdArg, null);
      Thread stdoutThread =
        new Thread(new StdoutLogger(process.getInputStream()));
      stdoutThread.start();
      Thread stderrThread =
        new Thread(new StderrLogger(process.getErrorStream()));
      stderrThread.start();
      int exitCode = process.waitFor();
      // Joining after waitFor makes sure every output line is logged before the exit code is
      // judged.
      stdoutThread.join();
      stderrThread.join();
      if (exitCode != 0)
        throw new Exception("cmdFtp error: "
            + cmdArg[0]
            + ' '
            + cmdArg[1]
            + ' '
            + cmdArg[2]);
    }
    finally {
      // The temp file is removed whether the command succeeded, failed or could not be started.
      tmpFile.delete();
    }
  }

  public void abortImpl() throws Exception {

    try {
      // Close errors are ignored so that the temp file is still deleted.
      os.close();
    }
    catch (Exception ex) {
    }
    tmpFile.delete();
  }

  public void removeImpl() throws Exception {

    // Only two arguments are passed, no file path; the log marks this call as a delete.
    String[] cmdArg = new String[2];
    cmdArg[0] = params.fileTransferCmd;
    cmdArg[1] = targetUrl;
    try {
      if (Log.log.isDebugEnabled())
        Log.log.debug("cmdFtp executing (for delete): "
            + cmdArg[0]
            + ' '
            + cmdArg[1]);
      Process process =
        Runtime.getRuntime().exec(cmdArg, null);
      Thread stdoutThread =
        new Thread(new StdoutLogger(process.getInputStream()));
      stdoutThread.start();
      Thread stderrThread =
        new Thread(new StderrLogger(process.getErrorStream()));
      stderrThread.start();
      int exitCode = process.waitFor();
      stdoutThread.join();
      stderrThread.join();
      if (exitCode != 0)
        throw new Exception("cmdFtp error: "
            + cmdArg[0]
            + ' '
            + cmdArg[1]);
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  public void disconnectImpl() throws Exception {

  }

}

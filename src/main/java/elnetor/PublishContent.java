/*
 * Publishes one repository content format to a destination. The read format can be chosen by
 * selectReadFormat, and optional metadata is set through the setters; publish then copies the
 * bytes to the FileTransfer that the Destination returns. When an image tool command or XMP data
 * is present, the content first goes to a temp file. The tool and the IPTC/XMP rewrite each write
 * a second temp file, and the two files swap roles after each successful step. A ProxyFileTransfer
 * is queued on the destination only after it has been closed and disconnected.
 */
package elnetor;

import EOM.Content;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RepositoryError;
import EOM.VersionableContent;

import com.evmefen.crop.CropData;
import com.evmefen.image.ImageFileHandler;
import com.evmefen.image.ImageMetadata;
import com.evmefen.image.JpegFile;
import com.evmefen.image.MetadataReplacer;
import com.evmefen.image.PsdFile;
import com.evmefen.image.TiffFile;
import com.evmefen.io.FileIOStream;
import com.evmefen.io.FileSeekableInputStream;
import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class PublishContent {

  private static final Logger log = Logger.getLogger(PublishContent.class);

  /**
   * Set by the constructor and possibly replaced by selectReadFormat; publish reads both its size
   * and its bytes from it.
   */
  private ReadFormat rf;
  private Destination dest;
  private PubContext pubc;
  private String[] imgtool;
  private String destinationPath;
  private CropData cd;
  /**
   * Extra metadata handed to the transfer through setMetadata, always after the last content
   * write.
   */
  private byte[] metabuf;
  private byte[] xmpbuf;
  /**
   * Passed to updateIptcXmp to choose between replacing the image's existing metadata and merging
   * with it.
   */
  private boolean replaceImageMetadata;

  public PublishContent(
    ReadFormat rf,
    String destinationPath,
    Destination dest,
    PubContext pubc,
    String[] imgtool,
    CropData cd
    )
  {
    this.rf = rf;
    this.destinationPath = destinationPath;
    this.dest = dest;
    this.pubc = pubc;
    this.imgtool = imgtool;
    this.cd = cd;
  }

  /**
   * Uses version 0 when useOriginalVersion is set. A failed named-format lookup is swallowed and
   * leaves rf as it was; only a null rf falls back to the content object itself.
   */
  public void selectReadFormat(VersionableContent vc, boolean useOriginalVersion, String format, boolean isAlias) throws ObjectNotFound, RepositoryError, PermissionDenied {
    Object o = useOriginalVersion ? (Object) vc.get_version(0) : (Object) vc;
    if(format != null)
      try {
        if(isAlias)
          rf = ((Content)o).get_format_with_alias(format);
        else
          rf = ((Content)o).get_format(format);
      }
      catch(Exception exx) {}
    if(rf == null)
      rf = (ReadFormat) o;
  }

  public void setMetadata(Object metaObj, String encoding) throws UnsupportedEncodingException {
    if ((metabuf = toByteArray(metaObj, encoding)) == null)
      log.error("metadata object class not valid: " + metaObj.getClass().getName());
  }

  public void setXmpMetadata(Object xmpObj, String encoding, boolean replace) throws UnsupportedEncodingException {
    if ((xmpbuf = toByteArray(xmpObj, encoding)) == null)
      log.error("xmpmeta object class not valid: " + xmpObj.getClass().getName());
    // Stored even when the conversion gave null, so it only matters when xmpbuf is non-null.
    replaceImageMetadata = replace;
  }

  /**
   * A DOM Document is always serialized as UTF-8 whatever encoding says, a String uses encoding,
   * and a byte array is returned as given; any other type gives null.
   */
  private static byte[] toByteArray(Object obj, String encoding) throws UnsupportedEncodingException {
    if (obj instanceof Document)
      return Xml.toByteArray((Document)obj, "UTF-8", false);
    if (obj instanceof String)
      return ((String)obj).getBytes(encoding);
    if (obj instanceof byte[])
      return (byte[])obj;
    return null;
  }

  public void publish() throws Exception {
    int size = rf.get_format_size();

    FileTransfer ft = dest.createFileTransfer(destinationPath, true, null, pubc);
    if (!ft.connect())
      throw new Exception("PublishContent file tranfer: cannot connect for: " + ft.getTargetUrl());
    try {
      if (!ft.open())
        throw new Exception("PublishContent file tranfer: cannot open for: " + ft.getTargetUrl());

      File inputFile = null;
      File outputFile = null;
      int code = -1;

      try {
        // A local copy is needed only when the tool or the XMP rewrite will run; otherwise
        // inputFile stays null and content is read straight from rf.
        if (imgtool != null || xmpbuf != null) {
          inputFile = File.createTempFile("scriptin-", null);
          OutputStream os = new BufferedOutputStream(new FileOutputStream(inputFile));
          try {
            EomDb.readFormat(rf, size, os);
          }
          finally {
            os.close();
          }

          // Starts empty and becomes the target of whichever step runs next.
          outputFile = File.createTempFile("scriptout-", null);
        }

        if (imgtool != null) {

          String arstr = null;
          String natstr = null;

          if (cd != null) {
            arstr = cd.getAspectRatioString();
            natstr = cd.getTransformString();
          }

          // pos marks where extra arguments start. Example: a 3-entry imgtool without "-size",
          // with cd and a transform string, gives n = 3+2+4+2 = 11: "-size" at 3 and 4, "-nat" and
          // "-ar" pairs at 5 to 8, and the paths at 9 and 10.
          int n = imgtool.length;
          int pos = n;

          boolean addSize;
          if (cd != null) {
            addSize = true;
            for (String s : imgtool)
              if ("-size".equals(s)) {
                addSize = false;
                break;
              }
          }
          else
            addSize = false;
          if (addSize)
            n += 2;
          if (natstr != null)
            n += 4;
          n += 2;

          String[] sa = new String[n];
          System.arraycopy(imgtool, 0, sa, 0, imgtool.length);
          if (addSize) {
            sa[pos] = "-size";
            sa[pos + 1] = Integer.toString(cd.getCropSquareSide());
            pos += 2;
          }
          if (natstr != null) {
            sa[pos] = "-nat";
            sa[pos + 1] = natstr;
            sa[pos + 2] = "-ar";
            sa[pos + 3] = arstr;
          }
          // The tool always receives the input and output paths as its last two arguments.
          sa[n - 2] = inputFile.getPath();
          sa[n - 1] = outputFile.getPath();

          try {
            Process proc = Runtime.getRuntime().exec(sa, null, null);

            // Stderr and stdout are drained on their own threads so the tool cannot stall on a
            // full pipe while waitFor blocks.
            new Thread(new ErrorsLogger(proc.getErrorStream())).start();
            new Thread(new ErrorsLogger(proc.getInputStream())).start();

            // A nonzero exit or an exec failure is only logged; publishing goes on with the
            // unprocessed copy in inputFile.
            code = proc.waitFor();

            if (code != 0) {
              log.error("script exit code: " + code);
              StringBuilder sb = new StringBuilder();
              for (String s : sa)
                sb.append(' ').append(s);
              log.debug("script string:" + sb.toString());
            }
            else {
              // After a successful run the tool's output becomes the input for the next step, and
              // the old input file is reused as the next output.
              File t = inputFile; inputFile = outputFile; outputFile = t;
            }
          }
          catch(Exception ex) {
            log.error("script execution error: " + ex);
          }
        }

        // scrive metadati XMP

        if (xmpbuf != null && updateImageFile(inputFile, xmpbuf, replaceImageMetadata, outputFile)) {
          // Same swap as after the tool, so inputFile always names the newest good image.
          File t = inputFile; inputFile = outputFile; outputFile = t;
        }

        int pos = 0;
        int maxBuflen = 256 * 1024;
        // Direct path: reads rf in segments of at most 256 KB, so 600 KB is sent as 256, 256 and
        // 88 KB, with pos advancing by each segment.
        if (inputFile == null) {
          int seglen = maxBuflen;
          while (size > 0) {
            if (seglen > size)
              seglen = size;
            byte[] buf = rf.read(pos, seglen);
            ft.write(buf, 0, buf.length);
            size -= seglen;
            pos += seglen;
          }
          if (metabuf != null)
            ft.setMetadata(metabuf);
        }
        else {
          // Streams whatever file survived the processing steps; it is the original copy when
          // every step failed.
          FileInputStream is = new FileInputStream(inputFile);
          try {
            byte[] buf = new byte[maxBuflen];
            while (true) {
              int n = is.read(buf, 0, buf.length);
              if (n == -1) {
                // Metadata is handed over only after all content has been written.
                if (metabuf != null)
                  ft.setMetadata(metabuf);
                break;
              }
              else if (n > 0)
                ft.write(buf, 0, n);
            }
          }
          finally {
            is.close();
          }
        }

      }
      finally {
        // Both temp files are removed whichever way the steps ended; the swaps keep both names
        // pointing at the two created files.
        try {
          if (inputFile != null)
            inputFile.delete();
          if (outputFile != null)
            outputFile.delete();
        }
        catch(Exception ex) {
          log.error("temp files delete error");
        }
      }

      // Reached only if every write succeeded; any exception above aborts the transfer and is
      // rethrown.
      ft.close();
    }
    catch(Exception ex) {
      ft.abort();
      throw ex;
    }
    finally {
      try {
        // Runs even after an abort, and its errors are ignored so that they do not hide the
        // original exception.
        ft.disconnect();
      }
      catch(Exception ignore) {}
    }

    // registra file in coda ftp

    if (ft instanceof ProxyFileTransfer)
      dest.queueFileTransfer((ProxyFileTransfer) ft);
  }

  /**
    * Modifica il file immagine, se possibile, aggiornando i metadata iptc/xmp.
    *
    * @param ifile file immagine input
    * @param xmpbuf nuovi metadati
    * @param replace flag di sostituzione dei metadati
    * @param ofile file immagine output (valido solo se il metodo ritorna true)
    * @return true = immagine aggiornata; false = in caso di errore l'immagine non viene modificata
    */
  private static boolean updateImageFile(File ifile, byte[] xmpbuf, boolean replace, File ofile) {

    RandomAccessFile iraf = null;
    RandomAccessFile oraf = null;
    try {
      SeekableInputStreamBuffer sisb = new SeekableInputStreamBuffer(new FileSeekableInputStream(iraf = new RandomAccessFile(ifile, "r")));
      ImageFileHandler ifh = null;

      Object o;
      // JPEG, TIFF and PSD parsers are tried in turn on the same buffer, and the first non-null
      // handler is used.
      if ((o = JpegFile.create(sisb)) != null)
        ;
      else if ((o = TiffFile.create(sisb)) != null)
        ;
      else if ((o = PsdFile.create(sisb)) != null)
        ;
      else {
        log.warn("image cannot be updated");
        return false; // tipo immagine non gestito
      }
      ImageMetadata meta = ((ImageFileHandler)o).getMetadata();


      meta.updateIptcXmp(xmpbuf, replace, false);

      oraf = new RandomAccessFile(ofile, "rw");
      // Truncation matters because after a swap the output file may be the earlier input and still
      // hold its bytes.
      oraf.setLength(0);
      SeekableOutputStreamBuffer sosb = new SeekableOutputStreamBuffer(new FileIOStream(oraf));
      MetadataReplacer mr = ((ImageFileHandler)o).createMetadataReplacer(sosb);
      // Without a replacer the output is incomplete, so false makes the caller keep using the
      // unchanged input file.
      if (mr == null)
        return false;
      mr.replace(meta);

      // The buffered wrappers are closed only on success; the finally block closes the underlying
      // files in every case.
      sisb.sis.close();
      sosb.ios.close();
      return true;
    }
    catch(Exception ex) {
      log.error("updateImageFile: ", ex);
    }
    finally {
      if (iraf != null)
        try { iraf.close(); } catch (IOException e) { log.error("close input image: " + e); }
      if (oraf != null)
        try { oraf.close(); } catch (IOException e) { log.error("close output image: " + e); }
    }
    // Any exception ends here, so a failed update never swaps the files in publish.
    return false;
  }

  /**
   * Consumatore per l'errorStream della shell.
   *
   */
  private static class ErrorsLogger implements Runnable {

    /**
     * Fed the tool's stderr or its stdout; one instance runs per stream on its own thread.
     */
    InputStream is;

    ErrorsLogger(InputStream is) {
      this.is = is;
    }

    /**
     * Gathers all the text with the platform default charset and logs it once, after the stream
     * ends or fails, so nothing appears while the tool is still running.
     */
    public void run() {
      StringBuffer errors = new StringBuffer();
      try {
        byte[] buf = new byte[512];
        int n;
        while ((n = is.read(buf, 0, buf.length)) > 0)
          errors.append(new String(buf, 0, n));
        if (errors.length() > 0)
          log.debug("stderr file: " + errors.toString());
        is.close();
      }
      catch(Exception ex) {
        log.error("err stream i/o: " + ex);
        if (errors.length() > 0)
          log.debug("stderr file: " + errors.toString());
      }
    }
  }
}

package elnetor;

import com.evmefen.wa.util.URI;

/**
 * Classe che ha il compito di determinare il tipo di riferimento
 * alla pubblicazione, sulla base dei parametri di archivio target.
 * @see FileTransfer
 */
public class FileTransferMethod {
  
  /**
   * Crea un oggetto FileTransfer associata ad un url di destinazione.
   * Il parametro method di FtpParams ne definisce il tipo.
   * @param url il path della pubblicazione
   * @param isUpdate vero per scrivere il contenuto
   * @param deleteObject vero per eliminare il riferimento all'oggetto
   * @param params i parametri di archivio target
   * @return l'oggetto
   */
  public static FileTransfer createFileTransfer (String url, boolean isUpdate, boolean deleteObject, Destination.FtpParams params) {
    if (params != null) {
      String m = params.fileTransferMethod;
      URI u = new URI (url);
      String scheme = u.getScheme ();
      if (scheme != null) {
        if (scheme.equals ("ftp")) {
          if (m == null) m = "ftppassive";
          else if (!isFtp (m)) m = "ftppassive";
        }
        else {
          m = scheme;
        }
      }
      if (m != null) {
        if (m.equalsIgnoreCase ("ftp"))
          return new FtpFileTransfer (url, isUpdate, deleteObject, params, false);
        if (m.equalsIgnoreCase ("ftppassive"))
          return new FtpFileTransfer (url, isUpdate, deleteObject, params, true);
        if (m.equalsIgnoreCase ("local"))
          return new LocalFileTransfer (url, isUpdate, deleteObject, params);
        if (m.equalsIgnoreCase ("http"))
          return new HttpFileTransfer (url, isUpdate, deleteObject, params);
        if (m.equalsIgnoreCase ("cmd"))
          return new CmdFileTransfer (url, isUpdate, deleteObject, params);
        if (m.equalsIgnoreCase ("methode"))
          return new MethodeFileTransfer (url, isUpdate, deleteObject, params);
      }
    }
    // Null params or an unknown method give a NullFileTransfer, never null.
    return new NullFileTransfer ();
  }

  /**
   * Crea l'oggetto FileTransfer associato alla radice di trasferimento.
   * Il parametro method di FtpParams ne definisce il tipo.
   * @param params i parametri di archivio target
   * @return l'oggetto
   */
  public static FileTransfer createFileTransfer (Destination.FtpParams params) {
    // Rooted at fileTransferRoot, always for update and never for deletion. An unknown method or
    // null params give null here.
    if (params != null) {
      String m = params.fileTransferMethod;
      if (m != null) {
        if (m.equalsIgnoreCase ("ftp"))
          return new FtpFileTransfer (params.fileTransferRoot, true, false, params, false);
        if (m.equalsIgnoreCase ("ftppassive"))
          return new FtpFileTransfer (params.fileTransferRoot, true, false, params, true);
        if (m.equalsIgnoreCase ("local"))
          return new LocalFileTransfer (params.fileTransferRoot, true, false, params);
        if (m.equalsIgnoreCase ("http"))
          return new HttpFileTransfer (params.fileTransferRoot, true, false, params);
        if (m.equalsIgnoreCase ("cmd"))
          return new CmdFileTransfer (params.fileTransferRoot, true, false, params);
        if (m.equalsIgnoreCase ("methode"))
          return new MethodeFileTransfer (params.fileTransferRoot, true, false, params);
      }
    }
    return null;
  }
  
  public static boolean isFtp (String method) {
    // Case-insensitive prefix test, so "FTP" and "ftppassive" both count.
    return method != null && method.regionMatches (true, 0, "ftp", 0, 3);
  }

  public static boolean isFtpPassive (String method) {
    return method != null && (method.equalsIgnoreCase ("ftppassive"));
  }
  
}

package com.evmefen.wa.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * One FTP client session, handing on to commons-net's FTPClient. Paths come %-escaped (as taken
 * from a URL) and are decoded before they go to the server. Transfers are binary unless asked
 * otherwise; one upload or one download at a time per object.
 */
public class Ftp {

	static final Logger log = Logger.getLogger("ftp");

	final FTPClient client = new FTPClient();
	final String host;
	final int port;
	InputStream downloadStream;
	OutputStream uploadStream;

	/** Connects to host:port (port -1 means 21), in passive mode when asked. */
	public Ftp(String host, int port, boolean passive) throws IOException {
		this.host = host;
		this.port = port <= 0 ? FTP.DEFAULT_PORT : port;
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout(30000);
		client.connect(host, this.port);
		int reply = client.getReplyCode();
		if(!FTPReply.isPositiveCompletion(reply)) {
			String s = client.getReplyString();
			disconnect();
			throw new IOException("ftp connect to " + this + " refused: " + s);
		}
		if(passive) {
			client.enterLocalPassiveMode();
		}
		if(log.isDebugEnabled()) {
			log.debug("connected to " + this + (passive ? " (passive)" : ""));
		}
	}

	/** Logs in; a null user logs in as anonymous. Throws when the server refuses. */
	public void login(String user, String password) throws IOException {
		if(user == null) {
			user = "anonymous";
		}
		if(password == null) {
			password = "";
		}
		if(!client.login(user, password)) {
			throw new IOException("ftp login of " + user + " to " + this + " refused: " + client.getReplyString());
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/** Logs out and closes the connection; errors are only logged. */
	public void disconnect() {
		try {
			endTransfers();
			if(client.isConnected()) {
				try {
					client.logout();
				}
				catch(IOException ex) {
				}
				client.disconnect();
			}
		}
		catch(Exception ex) {
			log.debug("disconnect " + this + ": " + ex);
		}
	}

	private void endTransfers() {
		try {
			if(uploadStream != null) {
				endUpload();
			}
		}
		catch(Exception ex) {
		}
		try {
			if(downloadStream != null) {
				endDownload();
			}
		}
		catch(Exception ex) {
		}
	}

	private static String decode(String path) {
		return URI.decodeURL(path);
	}

	/** Changes the working directory; false on a negative reply. */
	public boolean cwd(String path) throws IOException {
		return client.changeWorkingDirectory(decode(path));
	}

	/** Creates a directory; false on a negative reply. */
	public boolean mkd(String path) throws IOException {
		return client.makeDirectory(decode(path));
	}

	/**
	 * Creates path and any missing folder above it, like mkdir -p, and makes it the working
	 * directory. Throws when a folder can be neither entered nor created.
	 */
	public void makeDirs(String path) throws IOException {
		String p = decode(path);
		if(p == null || p.length() == 0) {
			return;
		}
		if(p.charAt(0) == '/') {
			if(!client.changeWorkingDirectory("/")) {
				throw new IOException("ftp cannot cd to: /");
			}
		}
		for(String seg : p.split("/")) {
			if(seg.length() == 0) {
				continue;
			}
			if(!client.changeWorkingDirectory(seg)) {
				if(!client.makeDirectory(seg) || !client.changeWorkingDirectory(seg)) {
					throw new IOException("ftp cannot create dir: " + seg + " of " + p + ": " + client.getReplyString());
				}
			}
		}
	}

	/**
	 * Lists path (null = the working directory). "NLST" gives the names, "LIST" the server's
	 * listing lines. Null when the server refuses.
	 */
	public String[] list(String cmd, String path) throws IOException {
		String p = path == null ? null : decode(path);
		if("LIST".equalsIgnoreCase(cmd)) {
			FTPFile[] files = p == null ? client.listFiles() : client.listFiles(p);
			if(files == null) {
				return null;
			}
			List<String> l = new ArrayList<String>();
			for(FTPFile f : files) {
				if(f == null) {
					continue;
				}
				String raw = f.getRawListing();
				l.add(raw != null ? raw : f.getName());
			}
			return l.toArray(new String[l.size()]);
		}
		String[] names = p == null ? client.listNames() : client.listNames(p);
		if(names == null) {
			return null;
		}
		List<String> l = new ArrayList<String>();
		for(String n : names) {
			int i = n.lastIndexOf('/');
			n = i >= 0 ? n.substring(i + 1) : n;
			if(n.length() > 0 && !n.equals(".") && !n.equals("..")) {
				l.add(n);
			}
		}
		return l.toArray(new String[l.size()]);
	}

	public OutputStream beginUpload(String name) throws IOException {
		return beginUpload(name, false);
	}

	/** Starts storing name (ASCII mode when ascii); endUpload completes it. */
	public OutputStream beginUpload(String name, boolean ascii) throws IOException {
		client.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
		// the folder is made first when missing, as the other transfers make theirs
		int i = name.lastIndexOf('/');
		if(i > 0) {
			makeDirs(name.substring(0, i));
		}
		OutputStream os = client.storeFileStream(decode(i > 0 ? name.substring(i + 1) : name));
		if(os == null) {
			throw new IOException("ftp cannot store " + name + ": " + client.getReplyString());
		}
		uploadStream = os;
		return os;
	}

	/** Closes the upload stream and waits for the server's reply; throws when it is negative. */
	public void endUpload() throws IOException {
		OutputStream os = uploadStream;
		uploadStream = null;
		if(os == null) {
			return;
		}
		os.close();
		if(!client.completePendingCommand()) {
			throw new IOException("ftp upload failed: " + client.getReplyString());
		}
	}

	/** Starts retrieving name (ASCII mode when ascii); endDownload completes it. */
	public InputStream beginDownload(String name, boolean ascii) throws IOException {
		client.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
		InputStream is = client.retrieveFileStream(decode(name));
		if(is == null) {
			throw new IOException("ftp cannot retrieve " + name + ": " + client.getReplyString());
		}
		downloadStream = is;
		return is;
	}

	public void endDownload() throws IOException {
		InputStream is = downloadStream;
		downloadStream = null;
		if(is == null) {
			return;
		}
		is.close();
		if(!client.completePendingCommand()) {
			throw new IOException("ftp download failed: " + client.getReplyString());
		}
	}

	/**
	 * Renames from to to (both escaped). With overwrite, an existing to is deleted first. False
	 * when the server refuses the rename.
	 */
	public boolean move(String fromEscaped, String toEscaped, boolean overwrite) throws IOException {
		String from = decode(fromEscaped);
		String to = decode(toEscaped);
		if(overwrite) {
			client.deleteFile(to);
		}
		boolean ok = client.rename(from, to);
		if(!ok) {
			log.debug("ftp rename " + from + " to " + to + ": " + client.getReplyString());
		}
		return ok;
	}

	/** Deletes the file path; throws when the server refuses. */
	public void remove(String path) throws IOException {
		String p = decode(path);
		if(!client.deleteFile(p)) {
			throw new IOException("ftp cannot remove " + p + ": " + client.getReplyString());
		}
	}

	/**
	 * Removes what is at path and says whether something was there. A folder is emptied and, with
	 * removeFolder, removed; without it, the folder stays and becomes the working directory. A
	 * file is deleted and its folder becomes the working directory. With ignoreErrors, entries
	 * that cannot be removed are skipped; otherwise they throw.
	 */
	public boolean recursiveRemove(String path, boolean removeFolder, boolean ignoreErrors) throws IOException {
		String p = decode(path);
		if(p == null || p.length() == 0) {
			return false;
		}
		if(p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		if(client.changeWorkingDirectory(p)) {
			removeContents(ignoreErrors);
			if(removeFolder && !p.equals("/")) {
				int i = p.lastIndexOf('/');
				String parent = p.charAt(0) == '/' ? (i > 0 ? p.substring(0, i) : "/") : "..";
				String name = p.substring(i + 1);
				client.changeWorkingDirectory(parent);
				if(!client.removeDirectory(name) && !ignoreErrors) {
					throw new IOException("ftp cannot remove dir " + p + ": " + client.getReplyString());
				}
			}
			return true;
		}
		int i = p.lastIndexOf('/');
		String name = p.substring(i + 1);
		if(i >= 0) {
			String parent = i == 0 ? "/" : p.substring(0, i);
			if(!client.changeWorkingDirectory(parent)) {
				return false;
			}
		}
		return client.deleteFile(name);
	}

	/** Removes everything in the working directory. */
	private void removeContents(boolean ignoreErrors) throws IOException {
		FTPFile[] files = client.listFiles();
		if(files == null) {
			return;
		}
		for(FTPFile f : files) {
			if(f == null) {
				continue;
			}
			String name = f.getName();
			if(name == null || name.equals(".") || name.equals("..")) {
				continue;
			}
			boolean ok;
			if(f.isDirectory()) {
				ok = client.changeWorkingDirectory(name);
				if(ok) {
					removeContents(ignoreErrors);
					ok = client.changeToParentDirectory() && client.removeDirectory(name);
				}
			}
			else {
				ok = client.deleteFile(name);
			}
			if(!ok && !ignoreErrors) {
				throw new IOException("ftp cannot remove " + name + ": " + client.getReplyString());
			}
		}
	}

	public String toString() {
		return "ftp://" + host + ':' + port;
	}
}

/*
 * Adapts an elnetor destination to the Destination interface and adds computing an object's
 * destination path. Plain values are read straight from the wrapped destination, and transfer
 * settings from its ftpParams when present.
 */
package com.evmefen.wa.render;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.StringUtil;

import elnetor.FileTransfer;
import elnetor.SkipObjectException;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Wraps a possibly null elnetor.Destination. Without one, the URL and JSP getters return empty
 * strings and the transfer getters return null.
 */
public class DestinationImpl implements Destination {
    elnetor.Destination dest;
    
    public DestinationImpl(elnetor.Destination _dest) {
    	dest = _dest;
    }
    
    public String getJspRoot() {
    	if(dest != null) return dest.jspRoot;
    	return "";
    }
    
	/**
	 * Without a destination the repository path is returned unchanged. An object the destination
	 * skips gives null, where DbObject.getOutputPath gives an empty string.
	 */
	public String getObjectDestinationPath(WebObject obj, String contentId) throws PermissionDenied,RepositoryError,SAXException,IOException,StringUtil.Not_ISO_8859_1_String {
    	if(dest != null) {
    		try {
        		return dest.getObjectDestinationPath(obj, contentId);
        	} catch(SkipObjectException e) {
        		return null;
        	}
    	}
    	else return obj.getPath();
    }

	/**
	 * Delegates with a null contentId.
	 */
	public String getObjectDestinationPath(WebObject obj) throws PermissionDenied,RepositoryError,SAXException,IOException,StringUtil.Not_ISO_8859_1_String {
		return getObjectDestinationPath(obj, null);
	}

    public String getUrlPrefix() {
    	if(dest != null) return dest.targetUrlPrefix;
    	return "";
    }

    public String getHostUrl() {
    	if(dest != null) return dest.hostUrl;
    	return "";
    }

    public String getFileTransferMethod() {
    	// Each transfer getter needs both the destination and its ftpParams; if either is missing
    	// it returns null.
    	if((dest != null) && (dest.ftpParams != null)) return dest.ftpParams.fileTransferMethod;
    	return null;
    }

    public String getFileTransferRoot() {
    	if((dest != null) &&(dest.ftpParams != null)) return dest.ftpParams.fileTransferRoot;
    	return null;
    }

    public String getFileTransferCmd() {
    	if((dest != null) &&(dest.ftpParams != null)) return dest.ftpParams.fileTransferCmd;
    	return null;
    }

    public String getUser() {
    	if((dest != null) && (dest.ftpParams != null)) return dest.ftpParams.user;
    	return null;
    }

    public String getPassword() {
    	if((dest != null) && (dest.ftpParams != null)) return dest.ftpParams.password;
    	return null;
    }

    public FileTransfer getElnetorFileTransfer(String fileTransferName) {
    	if(dest != null) return dest.getNamedFileTransfer(fileTransferName);
    	return null;
    }

}

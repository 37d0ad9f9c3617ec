/*
 * Wraps one repository object for publishing code and exposes its identifiers, publish type,
 * output path, metadata and content. Either constructor may receive a null object, and each getter
 * then returns an empty string or null instead of calling the repository. The publish type is
 * worked out from the path's extension and kept in pubType, and isXml, isDwp, isDwc and isOpaque
 * all read it through getPublishType. Content is parsed into a DOM only for XML and DWP objects,
 * with validation off and this instance acting as entity resolver.
 */
package com.evmefen.wa.pub;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.Xml;

import elnetor.CurrentObject;
import elnetor.Destination;
import elnetor.PubContext;
import elnetor.SkipObjectException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DbObject implements EntityResolver  {
	private static final Logger log = Logger.getLogger("DbObject");
	
	public static final short PUBLISH_TYPE_XML    = 1;
	public static final short PUBLISH_TYPE_DWP    = 2;
	public static final short PUBLISH_TYPE_DWC    = 3;
	public static final short PUBLISH_TYPE_OPAQUE = 4;

	EomDbObject   obj;
	CurrentObject currObj;
	PubContext    pubc;
	/**
	 * -1 marks the type as not yet computed; getPublishType stores its result here so later calls
	 * skip the path test.
	 */
	short		  pubType = -1;
	
	DbObject(EomDbObject obj, PubContext pubc) {
		this.obj = obj;
		this.pubc = pubc;
	}
	
	/**
	 * The current object's eomDbObject becomes obj, and currObj is kept so getOutputPath can
	 * return its already resolved destPath.
	 */
	DbObject(CurrentObject currObj, PubContext pubc) {
		this.currObj = currObj;
		if(currObj != null) this.obj = currObj.eomDbObject;
		this.pubc = pubc;
	}
	
	public short getPublishType() throws PermissionDenied,RepositoryError {
		if(pubType != -1) return pubType;
		
		String path = getPath();
		int i;
		// The type comes from a three-letter extension that ends the path, after a dot that is not
		// at index 0. For "a/b.XML" the dot is at 3 and the length is 7, so "XML" is compared
		// ignoring case and gives PUBLISH_TYPE_XML. Both "a/b.html" and an empty path fail the
		// test and are opaque. A three-letter extension matching none of the three leaves pubType
		// at -1, which is returned and recomputed on the next call.
		if(((i = path.lastIndexOf('.')) > 0) && (path.length() == (i + 4))) {
			String s = path.substring(i + 1, i + 4);
			if(s.compareToIgnoreCase("xml") == 0) pubType = PUBLISH_TYPE_XML;
			else if(s.compareToIgnoreCase("dwp") == 0) pubType = PUBLISH_TYPE_DWP;
			else if(s.compareToIgnoreCase("dwc") == 0) pubType = PUBLISH_TYPE_DWC;
		}
		else {
			pubType = PUBLISH_TYPE_OPAQUE;
		}
		
		return pubType;
	}
	
	public boolean isXml() throws PermissionDenied,RepositoryError {
		return  getPublishType() == PUBLISH_TYPE_XML;
	}
	
	public boolean isDwp() throws PermissionDenied,RepositoryError {
		return  getPublishType() == PUBLISH_TYPE_DWP;
	}
	
	public boolean isDwc() throws PermissionDenied,RepositoryError {
		return  getPublishType() == PUBLISH_TYPE_DWC;
	}
	
	public boolean isOpaque() throws PermissionDenied,RepositoryError {
		return  getPublishType() == PUBLISH_TYPE_OPAQUE;
	}
	
	public String getLoid() throws PermissionDenied,RepositoryError {
		if(obj != null) return obj.getLoid();
		return "";
	}
	
	public String getPath() throws PermissionDenied,RepositoryError {
		if(obj != null) return obj.getPath();
		return "";
	}
	
	public String getOutputPath(String destName) throws PermissionDenied,RepositoryError {
		if(obj == null) return "";

		Destination dest = null;
		// A null name means this run's own destination: the current object's destPath when there
		// is one, otherwise the destination held in pubc. A given name is looked up in the
		// configuration and may find no destination.
		if(destName == null) {
			if(currObj != null) return currObj.destPath;
			else dest = pubc.dest;
		} else {
			dest = pubc.getConfig().getDestination(destName);
		}
			
		if(dest == null) return "";
		
		String path = obj.getPath();
		Destination.PathMap pathMap = dest.getPathMap(path, null, obj, pubc);
		String newPath = null;
		try {
			newPath = dest.getObjectDestinationPath(pathMap, path, null, isXml(), null, pubc);
		}
		catch(SkipObjectException e) {
			newPath = "";
		}

		return newPath;
	}
	
	public Document getMetadata() throws PermissionDenied,RepositoryError,SAXException,IOException,StringUtil.Not_ISO_8859_1_String {
		if(obj != null) return obj.buildDbMetadata();
		return null;
	}
	
	public String getMetadataString(boolean indenting) throws PermissionDenied,RepositoryError,SAXException,IOException,StringUtil.Not_ISO_8859_1_String {
		if(obj != null) return Xml.toString(obj.buildDbMetadata(), indenting);
		return null;
	}
	
	public byte[] getMetadataBytes(String encoding, boolean indenting) throws PermissionDenied,RepositoryError,SAXException,IOException,StringUtil.Not_ISO_8859_1_String {
		if(obj != null) return Xml.toByteArray(obj.buildDbMetadata(), encoding, indenting);
		return null;
	}
	
	public byte[] getContent() throws PermissionDenied,RepositoryError {
		if(obj != null) return obj.readContent();
		return null;
	}
	
	public String getContentString(boolean indenting) throws PermissionDenied,RepositoryError {
		// With no object the path is empty and the type is opaque, so obj is never read here when
		// it is null.
		if(isXml() || isDwp()) {
			try {
				DOMParser p = new DOMParser();
				p.setEntityResolver(this);
				// Validation is off and external entities go through resolveEntity, so parsing
				// depends only on the content bytes. Any read or parse failure is logged and
				// turned into a null result.
				p.setFeature("http://xml.org/sax/features/validation", false);
				p.parse(new InputSource(new ByteArrayInputStream(obj.readContent())));
				return Xml.toString(p.getDocument(), indenting);
			} catch(Exception e) {
				log.error(e.toString());
				return null;
			}
		}
		return null;
	}

	/**
	 * Parses the same way as getContentString but returns the DOM itself instead of its serialized
	 * text.
	 */
	public Document getContentDocument() throws PermissionDenied,RepositoryError {
		if(isXml() || isDwp()) {
			try {
				DOMParser p = new DOMParser();
				p.setEntityResolver(this);
				p.setFeature("http://xml.org/sax/features/validation", false);
				p.parse(new InputSource(new ByteArrayInputStream(obj.readContent())));
				return p.getDocument();
			} catch(Exception e) {
				log.error(e.toString());
				return null;
			}
		}
		return null;
	}

	// external entities always resolve to empty content
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return new InputSource(new ByteArrayInputStream(new byte[0]));
	}
}

package com.evmefen.wa.render;

import EOM.File;
import EOM.ObjectInfo;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.css.PageAccessories;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.StringUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A repository object as templates see it: its identity, content, metadata, web type, links and
 * family.
 */
public interface WebObject {
    EomDbObject getEomDbObject();
    /** The object as a file, or null when it is not one. */
    File getEomFile();

    String getPath() throws PermissionDenied, RepositoryError;
    String getLoid();
    String getUuid() throws PermissionDenied, RepositoryError;
    /** The uuid shared by the members of the object's family, or null when it has none. */
    String getFamilyUuid() throws PermissionDenied, RepositoryError;
    /** The stringified reference of the object, valid in the session it was reached through. */
    String getObjectIOR();
    /** The object info, read once and kept. */
    ObjectInfo getObjectInfo() throws PermissionDenied, RepositoryError;
    /** The object info read again from the repository. */
    ObjectInfo getObjectInfoFresh() throws PermissionDenied, RepositoryError;
    Document getMetadata() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;

    byte[] getContent() throws PermissionDenied, RepositoryError;
    /** The content as a DOM, or null when the object is not XML or does not parse. */
    Document getContentDocument();
    /** True when the content was handed over in memory rather than read from the repository. */
    boolean isContentInMemory();
    /** The content filtered by channels, with its internal styles converted for the web. */
    Document getFilteredDocument(String channels, PageAccessories pageAccessories) throws Exception;
    /** The filtered content with the object metadata merged into its root element. */
    Document getMetadataAndFilteredContent(String channels, PageAccessories pageAccessories) throws Exception;
    /**
     * The bytes of a format (or of the file when the format is absent) run through an external
     * command; "${in}" and "${out}" in osfilter stand for the input and output files.
     */
    byte[] filterFormatWithScript(String format, boolean isAlias, String[] osfilter) throws Exception;

    /** The web type named after the object type, or null. */
    WebType getWebType();
    /** The repository objects the content links to, and the links that resolve to nothing; null on failure. */
    Hyperlinks getHyperlinks(String channels);
    /** The other objects sharing the family uuid; empty when there is none. */
    WebObject[] getFamily() throws Exception;
    /** Drops everything read from the repository, so that the next calls read it again. */
    void clearCache();
    /** Adds (id 0) or replaces a usage ticket; false on error. */
    boolean setUsageTicket(String type, String xmlData, int id);

    boolean isXmlDbType();
    boolean isDwpDbType();
    boolean isDwcDbType();
    boolean isOtherDbType();
    /** True for web pages and web containers (dwp and dwc). */
    boolean isWebContainer();
}

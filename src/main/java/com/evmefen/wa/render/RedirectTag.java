/*
 * Writes tag content to a file through the request's elnetor destination. doStartTag looks up the
 * request context; when a content object is set, it converts that object to bytes and transfers it
 * at once, skipping the body. Otherwise the body is buffered and doAfterBody transfers its text.
 * Metadata, if set, is converted the same way and attached to the file.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.Xml;

import elnetor.FileTransfer;
import elnetor.ProxyFileTransfer;

import java.io.UnsupportedEncodingException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 *
 * <p>Title: RedirectTag</p>
 *
 * <p>Description:
 * custom tag "redirect" for redirect files
 * </p>
 *
 */
public class RedirectTag
	extends BodyTagSupport {

	static final Logger log = Logger.getLogger(RedirectTag.class);

	private RequestContextImpl rctx;
	private BodyContent bodyContent;
	private String resultVar;
	private String filePath;
	private String fileUrl;
	private boolean embed;
	Object metadataObj;
	Object contentObj;

	public void setResultVar(String resultVar) {
		this.resultVar = resultVar;
	}

	/**
	 * Setting a URL clears the path and vice versa, so only the last one set is used.
	 */
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
		filePath = null;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		fileUrl = null;
	}

	public void setEmbed(Boolean embed) {
		this.embed = embed.booleanValue();
	}

	public void setContent(Object contentObj) {
		this.contentObj = contentObj;
	}

	public void setMetadata(Object metadataObj) {
		this.metadataObj = metadataObj;
	}

	/**
	 * Kept in this class's own field, which doAfterBody reads to get the body text.
	 */
	public void setBodyContent(BodyContent bodyContent) {
		this.bodyContent = bodyContent;
	}

	@Override
	public int doStartTag()
		throws JspException {
		rctx = null;
		try {
			rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
		}
		catch(Exception ex) {
			log.error("doInitBody: ", ex);
		}
		// Without a request context no transfer can be made, so the body is skipped.
		if(rctx == null) {
			log.error("no RequestContextImpl");
			return this.SKIP_BODY;
		}
		if(contentObj != null) {
			String responseEncoding = pageContext.getResponse().getCharacterEncoding();
			byte[] contentbuf = toByteArray(contentObj, responseEncoding);
			if(contentbuf == null) {
				log.error("content object class not valid: " + contentObj.getClass().getName());
				return this.SKIP_BODY;
			}
			byte[] metabuf = null;
			if(metadataObj != null) {
				metabuf = getMetaBuf(responseEncoding);
			}
			doFileTransfer(contentbuf, metabuf);
			return this.SKIP_BODY;
		}
		return super.doStartTag();
	}

	public int doAfterBody()
		throws JspException {
		String responseEncoding = pageContext.getResponse().getCharacterEncoding();
		byte[] metabuf = null;
		if(metadataObj != null) {
			metabuf = getMetaBuf(responseEncoding);
		}
		// With embed set, the body text is also written to the page; resultVar, if set, receives
		// the text in page scope.
		if(embed) {	
			try {
				bodyContent.writeOut(bodyContent.getEnclosingWriter());
			}
			catch(Exception ex) {
				log.error("doAfterBody(embed): " + ex);
			}
		}
		String bodyString = bodyContent.getString();
		if(resultVar != null) {
			pageContext.setAttribute(resultVar, bodyString, PageContext.PAGE_SCOPE);
		}
		try {
			// The body text is encoded with the response's character encoding before transfer.
			doFileTransfer(bodyString.getBytes(responseEncoding), metabuf);
		}
		catch(UnsupportedEncodingException ex) {
			log.error("bodyString.getBytes(" + responseEncoding + "): ", ex);
		}
		return this.SKIP_BODY;
	}

	private byte[] getMetaBuf(String encoding) {
		byte[] metabuf = toByteArray(metadataObj, encoding);
		if(metabuf == null) {
			log.error("metadata object class not valid: " + metadataObj.getClass().getName());
		}
		return metabuf;
	}

	private void doFileTransfer(byte[] contentbuf, byte[] metabuf)
		throws JspException {
		if(contentbuf != null) {
			elnetor.Destination dest = rctx.getElnetorDestination();
			// A bare path is kept as is for async or zipped destinations and is otherwise resolved
			// to a URL; the identity test below then tells createFileTransfer whether it received
			// the unresolved path.
			if(fileUrl == null && filePath != null) {
				if(dest.fileTransferAsync || dest.zipFiles)
					fileUrl = filePath;
				else
					fileUrl = dest.resolveFileTransferUrl(filePath);
			}
			if(fileUrl != null && fileUrl.length() > 0) {
				FileTransfer ft = dest.createFileTransfer(fileUrl, (fileUrl == filePath), null, rctx.getPubContext());
				// Failing to connect aborts the page with a JspException, while failing to open or
				// write is only logged.
				if(ft.connect() == false) {
					log.error("Cannot connect: " + fileUrl);
					throw new JspException("Cannot connect for: " + ft.getTargetUrl());
				}
				try {
					if(ft.open() == true) {
						ft.write(contentbuf, 0, contentbuf.length);
						if(metabuf != null) {
							ft.setMetadata(metabuf);
						}
						ft.close();
					}
					else {
						log.error("cannot open: " + fileUrl);
					}
				}
				catch(Exception ex) {
					log.error("doAfterBody: " + ex);
				}
				// Disconnect follows even after a failed open or write, and proxy transfers are
				// then queued on the destination.
				ft.disconnect();
				if(ft instanceof ProxyFileTransfer)
					dest.queueFileTransfer((ProxyFileTransfer)ft);
			}
			else {
				log.error("null or empty file URL");
			}
		}
		else {
			log.warn("no content");
		}
	}

	private static byte[] toByteArray(Object obj, String responseEncoding) {
		// Documents are serialised as UTF-8 whatever the response encoding, strings use the
		// response encoding, and byte arrays pass unchanged. Any other type yields null, which
		// callers log as invalid.
		if(obj instanceof Document)
			return Xml.toByteArray((Document)obj, "UTF-8", false);
		if(obj instanceof String) {
			try {
				return ((String)obj).getBytes(responseEncoding);
			}
			catch(UnsupportedEncodingException ex) {
				log.error("getBytes: ", ex);
			}
			return null;
		}
		if(obj instanceof byte[])
			return (byte[])obj;
		return null;
	}

}

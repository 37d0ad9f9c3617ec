/*
 * Gathers the objects placed in one page zone, transforms each XML object with an XSL stylesheet
 * and emits the results inside an enclosing pagePub tag. Candidates come from the page's manual
 * placements and, when automatic is on, from the zone's automatic list; objects known only by loid
 * are fetched in one batch. Accepted objects are recorded on the PagePubTag, and a per-zone
 * counter held there is advanced so later tags for the same zone continue from it. The container
 * calls setParent before the attribute setters, and setXslFile calls getPubc itself so it can
 * resolve the stylesheet path. Each result is cached by object and stylesheet when the destination
 * has a cache, then printed or collected into a page attribute.
 */
package elnetor;

import EOM.ObjectItem;
import EOM._Object;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.pub.PlacedObject;
import com.evmefen.wa.render.RequestContextImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * elnetorPageXform
 *
 */
public class PageXformTag extends TagSupport
{
	/**
	 * Zone and element names used to find manual placements and automatic candidates; doStartTag
	 * replaces null with an empty string.
	 */
	String partPage = null;
	String partPageElement = null;
	String xslFile = null;
	/**
	 * XPath expression evaluated as a boolean against each object's metadata; objects for which it
	 * is false are not placed.
	 */
	String metadataFilter = null;
	/**
	 * When true, maxItems also caps manual objects; otherwise manual ones are all placed but still
	 * counted, so with maxItems 3 and four manual objects every automatic one is dropped.
	 */
	boolean forceMaxItems = false;
	boolean allMetadata = false;
	/**
	 * When true, transform results are neither read from nor written to the destination cache.
	 */
	boolean excludeTransformCache = false;
	boolean automatic = false;
	/**
	 * When set, results are collected under this page attribute instead of printed; the string
	 * name wins if both are set.
	 */
	String outputStringArrayName = null;
	String outputBytesArrayName = null;
	String encoding = null;
	/**
	 * Per-tag item limit; zero or less means no limit.
	 */
	int maxItems = 0;
	ArrayList outputStringArray;
	ArrayList outputBytesArray;
	/**
	 * Created on the first transform and reset for later ones; setXslFile clears it so a new
	 * stylesheet gets a new processor.
	 */
	private XslProcessor xslProcessor;
	String xslFileRealPath;
	/**
	 * Stylesheet timestamp, read only when caching applies; it raises the cache timestamp so
	 * entries older than the stylesheet are not reused.
	 */
	long xslLastModified;

	/**
	 * req, requestURL, sc and dest are filled only by getPubc, called from setXslFile and doStartTag.
	 */
	RequestContextImpl rctx;
	/**
	 * First taken from the enclosing pagePub tag in setParent, then replaced by getPubc from the
	 * request's render context.
	 */
	PubContext pubc;
	HttpServletRequest req;
	String requestURL;
	ServletContext sc;
	Destination dest;
	Tag parentTag;
	/**
	 * Supplies page data and automatic objects, and receives the published-object maps, placed
	 * objects and per-zone counters.
	 */
	PagePubTag pagePubTag;

	
	/**
	 * Any failure, such as a missing render context attribute, leaves pubc null and rctx or dest
	 * possibly unset; doStartTag then skips the body.
	 */
	private void getPubc()
	{
	    req = (HttpServletRequest)pageContext.getRequest();
	    requestURL = req.getRequestURL().toString();
	    sc = pageContext.getServletContext();
		
		try
		{
		    rctx = (RequestContextImpl)pageContext.getAttribute("com.evmefen.wa.render.renderContext", PageContext.REQUEST_SCOPE);
		    pubc = rctx.getPubContext();
		    dest = pubc.dest;
		}
		catch (Exception ex)
		{
			Log.logger.error("pageXform: ", ex);
			pubc = null;
		}
		
		if (pubc == null)
		{
			Log.logger.error("pageXform: no publish context");
		}
	}

	
	/**
	 * Walks up to the nearest ObjPubTag or PagePubTag; only a PagePubTag sets pagePubTag, so a
	 * nearer ObjPubTag leaves it null and doStartTag reports the misplacement.
	 */
	public void setParent(Tag t)
	{
		super.setParent(t);
		
		while (t != null && !(t instanceof ObjPubTag) && !(t instanceof PagePubTag))
		{
			t = t.getParent();
		}
		
		parentTag = t;
		
		if (parentTag != null && parentTag instanceof PagePubTag)
		{
			pubc = (pagePubTag = (PagePubTag)parentTag).pubc;
		}
		else
		{
			Log.logger.error("pageXform: no pagePub container found");
		}
	}
	
	
	public int doEndTag() throws JspException
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("pageXform end");
		
		return EVAL_PAGE;
	}

	/**
	 * Publishes an empty array at once so the attribute exists even when doStartTag returns early;
	 * the collected list replaces it at the end.
	 */
	public void setOutputStringArray(String s)
	{
		outputStringArrayName = s;
		pageContext.setAttribute(outputStringArrayName, new String[0]);
		outputStringArray = new ArrayList();
	}

	
	public void setOutputBytesArray(String s)
	{
		outputBytesArrayName = s;
		pageContext.setAttribute(outputBytesArrayName, new byte[0][]);
		outputBytesArray = new ArrayList();
	}


	public void setEncoding(String s)
	{
		encoding = s;
	}

	
	public void setMetadataFilter(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("metadataFilter: " + s);
		
		metadataFilter = s;
	}
	
	
	/**
	 * Only the first character counts: "yes", "True" and "1" enable the flag, while "no", an empty
	 * string or null disable it; the other flag setters use the same rule.
	 */
	public void setForceMaxItems(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("forceMaxItems: " + s);
		
		char c;
		if (s != null && s.length() > 0 && ((c = s.charAt(0)) == 'y' || c == 'Y' || c == 't' || c == 'T' || c == '1'))
			forceMaxItems = true;
		else
			forceMaxItems = false;
	}
	
	
	public void setAutomatic(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("setAutomatic: " + s);
		
		char c;
		if (s != null && s.length() > 0 && ((c = s.charAt(0)) == 'y' || c == 'Y' || c == 't' || c == 'T' || c == '1'))
			automatic = true;
		else
			automatic = false;
	}
	
	
	public void setMaxItems(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("setMaxItems: " + s);
		
		try
		{
			maxItems = Integer.parseInt(s);
		}
		catch (Exception ex)
		{
			Log.logger.error("setMaxItems: " + ex.toString());
			maxItems = 0;
		}
	}
	
	
	public void setPartPage(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("setPartPage: " + s);
		
		partPage = s;
	}
	

	public void setPartPageElement(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("setPartPageElement: " + s);
		
		partPageElement = s;
	}
	
	
	/**
	 * Resets the resolved path, processor and timestamp first, so any failure below leaves no
	 * stylesheet and each transform reports a load error.
	 */
	public void setXslFile(String s)
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("setXslFile: " + s);

		getPubc();
		xslFile = s;
		xslFileRealPath = null;
		xslProcessor = null;
		xslLastModified = 0;
		
		try
		{
			ServletContext sc = pageContext.getServletContext();
			
			// A name of one character or less resolves to nothing and is reported as not found;
			// getRealPath also returns null when the path cannot be mapped to a file.
			if (xslFile.length() > 1)
			{
				if (xslFile.charAt(0) == '/')
				{
					xslFileRealPath = sc.getRealPath(xslFile);
				}
				else
				{
                    String sp = req.getServletPath();
                    
					// A relative name resolves against the servlet's directory: servlet path
					// "/pages/home.jsp" with "x.xsl" gives "/pages/x.xsl".
					xslFileRealPath = sc.getRealPath(sp.substring(0, sp.lastIndexOf('/') + 1) + xslFile);
				}
			}
			
			if (xslFileRealPath != null)
			{
				// Reads excludeTransformCache as it stands now, so its setter only matters here if
				// it ran earlier; a missing file gives a timestamp of 0.
				if (dest.cache != null && !excludeTransformCache || dest.useXslCache)
				{
					File f = new File(xslFileRealPath);
					
					xslLastModified = f.lastModified();
				}

				return;
			}
			
			Log.logger.error("xsl file " + xslFile + " not found");
		}
		catch (Exception e)
		{
			Log.logger.error("xsl file err: " + e.toString());
		}
			
		xslFileRealPath = null;
		xslLastModified = 0;
	}
	
	
	public void setAllMetadata(String s)
	{
		char c;
		if (s != null && s.length() > 0 && ((c = s.charAt(0)) == 'y' || c == 'Y' || c == 't' || c == 'T' || c == '1'))
			allMetadata = true;
		else
			allMetadata = false;
	}


	public void setExcludeTransformCache(String s)
	{
		char c;
		if (s != null && s.length() > 0 && ((c = s.charAt(0)) == 'y' || c == 'Y' || c == 't' || c == 'T' || c == '1'))
			excludeTransformCache = true;
		else
			excludeTransformCache = false;
	}
	
	
	/**
	 * Returns SKIP_BODY when nothing can be placed; once processing starts it returns
	 * EVAL_BODY_INCLUDE even if single objects fail.
	 */
	public int doStartTag() throws JspException
	{
		if (Log.logger.isDebugEnabled()) Log.logger.debug("pageXform doStartTag");
		getPubc();
		
		if (encoding == null)
		{
			// Used both for the transform output and to decode the result bytes into strings.
			encoding = "ISO-8859-1";		// default encoding
		}
		
		if (pubc == null) return SKIP_BODY;
		
		if (pagePubTag == null)
		{
			String s = "pageXform (" + requestURL + "): pageXform must be inside a pagePub element";
			Log.logger.error(s);
			pubc.queueError(s);
			return SKIP_BODY;
		}
		
		// From here on the previewing destination supplies the cache, zones, channels and
		// stylesheet factory.
		if (dest.previewingDestination != null)
		{
			dest = dest.previewingDestination;
		}
		
		if (partPage == null)
		{
			partPage = "";
		}
		
		if (partPageElement == null)
		{
			partPageElement = "";
		}
		
		PageData pageData = pagePubTag.methodePageData;

		// Without automatic placement there is nothing to draw from but the page's manual data.
		if (!automatic && pageData == null)
		{
			if (Log.logger.isDebugEnabled()) Log.logger.debug("no placed objects");
			return SKIP_BODY;
		}

		try
		{
			// Wraps the current page object's metadata under a new dwpMetadata root; the old root
			// is removed first because a DOM document holds only one element child. It is
			// serialised once and merged into every object.
			CurrentObject currDwpObj = (CurrentObject)pubc.objectsStack.peek();
			Document dwpMetadata = currDwpObj.eomDbObject.buildDbMetadata(null);
			Element ele = dwpMetadata.createElement("dwpMetadata");
			ele.appendChild(dwpMetadata.removeChild(dwpMetadata.getDocumentElement()));
			dwpMetadata.appendChild(ele);
			
			String dwpMetadataString = Xml.toByteArrayAsString(dwpMetadata, null, false);
			
			// Shared by all tags of this pagePub for the same partPage; it counts objects already
			// placed in the zone.
			PagePubTag.ZoneCount zoneCount = pagePubTag.getZoneCount(partPage);
			int zoneMaxItems = 0;
			
			// The zone's maxObjects becomes a zone-wide cap; without a configured zone it stays 0,
			// meaning no cap.
			PageZone pz = dest.getPageZone(currDwpObj.path, partPage);

			if (pz != null)
			{
				zoneMaxItems = pz.maxObjects;
			}
			
			// One objectsArray entry per candidate in order; a null entry is a placeholder whose
			// object comes from the next unused loid in loidsArray.
			ArrayList objectsArray = new ArrayList();
			ArrayList loidsArray = new ArrayList();
			int manualCount = 0;
			HashSet manualLoids = null;
			PartPageElement ppe = null;
			
			if (pageData != null)
			{
				manualLoids = pageData.manualLoids;
				ppe = pageData.getPartPageElement(partPage, partPageElement);
				
				if (ppe != null)				// manual partpage present
				{
					manualCount = ppe.objects.length;
					
					if (manualCount > 0)
					{
						for (int j = 0; j < manualCount; j++)
						{
							Obj o;
							
							// A loid takes precedence over a path, and a path over a link; an
							// entry with none of them adds no candidate.
							if ((o = ppe.objects[j]).loid != null)
							{
								loidsArray.add(ppe.objects[j].loid);
								objectsArray.add(null);
							}
							else if (o.path != null)
							{
								objectsArray.add(pubc.eomDb.getEomDbObjectByPath(null, o.path, false, null));
							}
							else if (o.dwpLink != null && o.dwpLink.objRef != null)
							{
								objectsArray.add(new EomDbObject(pubc.eomDb, (_Object)o.dwpLink.objRef));
							}
						}
					}
					else
					{
						// An empty manual element ends the tag unless automatic candidates can
						// still fill it.
						if (!automatic)		// manual partpage has no objects, abort (except when automatic)
						{
							if (Log.logger.isDebugEnabled()) Log.logger.debug("pageXform: no object");
							return SKIP_BODY;
						}
					}
				}
				else if (!automatic)
				{
					if (Log.logger.isDebugEnabled()) Log.logger.debug("partPage: " + partPage + " partPageElement: " + partPageElement + " not found");
					return SKIP_BODY;
				}
			}

			if (automatic)
			{
				AutomaticObjects ao = pagePubTag.getAutomaticObjects(dest, pubc.eomDb);
				
				if (ao != null)
				{
					AutomaticObjects.AutomaticZone az = ao.getAutomaticZone(partPage);
					
					if (az != null && az.loids != null)
					{
						int candidateCount = 0;
						
						// Loids already placed manually on the page are skipped and not counted;
						// of the rest, the first zoneCount.value are skipped, so with two objects
						// already placed in the zone the third candidate is the first one added.
						for (int j = 0; j < az.loids.length; j++)
						{
							if (manualLoids != null && manualLoids.contains(az.loids[j]))
							{
								if (Log.logger.isDebugEnabled()) Log.logger.debug("automatic loid " + az.loids[j] + " already manually placed in partPage " + partPage + ". Skipped");
							}
							else if (candidateCount++ >= zoneCount.value)
							{
								// A preloaded object is used directly; otherwise its loid joins
								// the batch fetch.
								if (az.objects != null && az.objects[j] != null)
								{
									objectsArray.add(az.objects[j]);
								}
								else
								{
									loidsArray.add(az.loids[j]);

									objectsArray.add(null);
					
									if (Log.logger.isDebugEnabled()) Log.logger.debug("automatic loid " + az.loids[j]);
								}
							}
						}
					}
				}
			}
			
			int objectsCount = objectsArray.size();
			
			if (objectsCount == 0) return SKIP_BODY;

			int loidsCount = loidsArray.size();
			byte[][] ids = new byte[loidsCount][];
			
			for (int j = 0; j < loidsCount; j++)
			{
				// Loid strings are turned into the byte form the batch fetch takes, in the same
				// order as the placeholders.
				ids[j] = EomDb.deserialiseLoid((String)loidsArray.get(j));
			}
			
			try
			{
				ObjectItem[] oi = null;
				
				try
				{
					// A failed batch fetch is logged and queued. oi stays null and every loid
					// placeholder is dropped.
					oi = pubc.eomDb.getObjects(ids);
				}
				catch (Exception ex)
				{
					String s = "pageXform: fetch by loid failed for partPage " + partPage + ": ";
					Log.logger.error(s, ex);
					pubc.queueError(s + ex);
				}
				
				// actualCount and validCount both count objects accepted so far; loidsIndex is the
				// next fetch result to use.
				int actualCount = 0;
				int loidsIndex = 0;
				int validCount = 0;
			
				for (int j = 0; j < objectsCount; j++)
				{
					EomDbObject dbobj;
					
					if ((dbobj = (EomDbObject)objectsArray.get(j)) == null)
					{
						// A null fetch result still uses up its slot so later placeholders stay
						// aligned; if the fetch failed or returned fewer results, the placeholder
						// is dropped.
						if (oi != null && loidsIndex < oi.length)
						{
							if (oi[loidsIndex] == null)
							{
								++loidsIndex;
								continue;
							}
							
							dbobj = new EomDbObject(pubc.eomDb, oi[loidsIndex++]);
						}
						else
						{
							continue;
						}
					}
		
					String path = dbobj.getPath();
				
					// An object with an empty path is only logged and is not placed.
					if (path.length() == 0)
					{
						if (Log.logger.isDebugEnabled()) Log.logger.debug("pageXform - object wiht empty path");
					}
					else if (PublishServletBase.scheduler != null && PublishServletBase.scheduler.isDelayed(path, null))
					{
						continue;
					}
					else
					{
						Document metadata = null;
						
						if (this.metadataFilter != null && this.metadataFilter.length() > 0)
						{
							metadata = dbobj.buildDbMetadata(null);
					
							// Metadata is built only when a filter is set, and is evaluated
							// against the context node the destination chooses.
							if (!new DOMXPath(this.metadataFilter).booleanValueOf(dest.getContextNode(metadata)))
							{
								continue;
							}
						}
					
						// Stops the whole loop, so no later candidate is considered either.
						if (forceMaxItems && this.maxItems > 0 && this.maxItems < actualCount + 1)
						{
							if (Log.logger.isInfoEnabled()) Log.logger.info("maxItems of " + this.maxItems + " exceeded for partPageElement " + partPageElement + " of partPage " + partPage + ". Enforcing required, overflow items discarded");
							break;
						}
						
						// Positions below manualCount are treated as manual placements; entries
						// are keyed by path, so a repeated path replaces the earlier one.
						if (j < manualCount)
						{
							pagePubTag.manualPublishedObjects.put(path, dbobj);
						}
						else
						{
							// Automatic objects stop at the tag limit, which counts manual ones
							// too, or at the zone limit across tags; with a zone limit of 5 and
							// five already placed, 5 < 6 ends the loop.
							if (this.maxItems > 0 && this.maxItems < actualCount + 1)
							{
								if (Log.logger.isInfoEnabled()) Log.logger.info("maxItems of " + this.maxItems + " exceeded by automatic items for partPageElement " + partPageElement + " of partPage " + partPage + ". Overflow items discarded");
								break;
							}
							else if (zoneMaxItems > 0 && zoneMaxItems < zoneCount.value + 1)
							{
								if (Log.logger.isInfoEnabled()) Log.logger.info("maxItems of " + zoneMaxItems + " exceeded for partPage " + partPage + ". Overflow automatic items discarded");
								break;
							}
							
							pagePubTag.automaticPublishedObjects.put(path, dbobj);
						}
						
						// The placement index is the object's position among accepted objects, not
						// among candidates.
						pagePubTag.placedObjects.add(new PlacedObject(j < manualCount, partPage, partPageElement, validCount, dbobj, pubc));
											
						// Compacts in place: validCount never exceeds j, so only slots already
						// visited are overwritten, and the first validCount entries end up as the
						// accepted objects.
						objectsArray.set(validCount, dbobj);
						++validCount;
						++actualCount;
						++zoneCount.value;
					}
				}
				
				objectsCount = validCount;
				
				EomEntityResolver resolver = null;
				StyleConverterForWeb sconv = null;
				
				// Created only under the same condition that gates content filtering below, so
				// both are set whenever they are used.
				if (dest.channels != null || dest.pageAccessories != null)
				{
					resolver = new EomEntityResolver(pubc.eomDb);
					
					PageAccessories pgacc = dest.getPageAccessories(pubc.eomDb);
					sconv = new StyleConverterForWeb(pgacc);
					
					if (pgacc == null)
					{
						Log.logger.warn("pageAccessories not configured, internal CSS properties not properly converted for web");
					}
				}
				
				// Each object is pushed as the current object for publishing and transform
				// extensions and popped afterwards; an abort pops before rethrowing, while other
				// errors are queued and the loop moves on.
				for (int j = 0; j < objectsCount; j++)
				{
					EomDbObject dbobj = (EomDbObject)objectsArray.get(j);
					String path = dbobj.getPath();
					Date lastModified = dbobj.getLastModified();
					Document metadata = null;
					SystemMetadata smeta = dbobj.getSystemMetadata();
					byte[] buf = null;
					
					if (metadata == null)
					{
						metadata = dbobj.buildDbMetadata(smeta);
					}
					
					pubc.objectsStack.push(new CurrentObject(dbobj, path, metadata, buf, pubc));
					
					CurrentObject currObj = (CurrentObject)pubc.objectsStack.peek();
						
					try
					{
						// Path plus destination name ensures an object is sent at most once per
						// destination in this publish context.
						String pathKey = path + '@' + pubc.resolvedDestName;
						
						if (pubc.publishLinkedObjects && !pubc.sent.contains(pathKey))
						{
							pubc.sent.add(pathKey);
							
							// Content is loaded before publishing; without pageBeforeObjects the
							// object is published now and its metadata rebuilt so the transform
							// sees it as of after publishing.
							if (pubc.forcedPub || pubc.needsPublication(currObj, lastModified, pubc.resolvedDestName))
							{
								if (!currObj.hasContent())
								{
									currObj.setContent(buf = dbobj.readContent());
								}
							
								if (dest.pageBeforeObjects)
								{
									pubc.addDirtyObject(currObj);
								}
								else
								{
									pubc.publishCurrentObject(currObj, false);
									currObj.metadata = dbobj.buildDbMetadata(smeta);
								}
							}
						}
	
						// Falls back to text/xml for a ".xml" suffix of any case and otherwise to
						// application/octet-stream; only XML types are transformed, so other
						// objects produce no output though they may still be published.
						String mimeType = sc.getMimeType(path);
						
						if (mimeType == null)
						{
							int pos;
							
							if ((pos = path.lastIndexOf('.')) >= 0)
							{
								String suff = path.substring(pos);
								
								if (suff.compareToIgnoreCase(".xml") == 0)
								{
									mimeType = "text/xml";
								}
							}
							
							if (mimeType == null)
							{
								mimeType = "application/octet-stream";
							}
						}
						
						boolean isXml = mimeType.equals("text/xml") || mimeType.equals("application/xml");

						if (isXml) // transform xml
						{
                                   			byte[] xformResult = null;
                                   			byte[] loidArray = null;
                                   			long cacheLastModifed = 0;
                                   	
                                   			// cache check
                                   	
                                   			if (dest.cache != null && !excludeTransformCache)
                                   			{
                                   				// The cache timestamp is the later of object and
                                   				// stylesheet times: an object changed at 1000 with a
                                   				// stylesheet at 2000 uses 2000. loidArray is set
                                   				// here and reused for the cache put, which has the
                                   				// same condition.
                                   				cacheLastModifed = lastModified.getTime();
                                   	
                                   				if ((cacheLastModifed < xslLastModified))
                                   				{
                                   					cacheLastModifed = xslLastModified;
                                   				}
                                   	
                                   				xformResult = dest.cache.get(loidArray = dbobj.getLoidArray(), xslFileRealPath, cacheLastModifed);
                                           		}
                                   	
							if (xformResult != null)
							{
								if (Log.logger.isDebugEnabled()) Log.logger.debug("pageXform: \"" + path + "\" found in cache");
							}
							else
							{
								if (!currObj.hasContent())
								{
									currObj.setContent(buf = dbobj.readContent());
								}

								// A null processor means the stylesheet could not be loaded; the
								// error is queued and the object yields no output.
								if (xslProcessor == null)
									xslProcessor = dest.xslProcessorFactory.createXslProcessor(xslFileRealPath, xslLastModified);
								else
									xslProcessor = dest.xslProcessorFactory.reset(xslProcessor);
								
								if (xslProcessor != null)
								{
									// Extension calls made during the transform can queue items,
									// which are published right after it.
									XslExt xslExt = new XslExt(rctx, null, dbobj);
									
									xslProcessor.setParameter("part-page", partPage);
									xslProcessor.setParameter("part-page-element", partPageElement);
									xslProcessor.setParameter("ext", xslExt);
									xslProcessor.setParameter("pub-context", pubc);
									// obj-count is the number of accepted objects and obj-index is
									// zero-based within them.
									xslProcessor.setParameter("obj-count", Integer.toString(objectsCount));
									xslProcessor.setParameter("obj-index", Integer.toString(j));
									xslProcessor.setParameter("objpath", path);
									
									if (isXml && (dest.channels != null || dest.pageAccessories != null)) // filter, resolve and covert styles
									{
										try
										{
											// On a filter failure the unfiltered content is
											// transformed.
											buf = EomDb.filterXmlContent(buf, dest.channels, sconv, path, resolver);
										}
										catch (Exception ex)
										{
											Log.logger.error("filter content: path: " + path + " : " + ex);
										}
									}

									// Compatible mode without allMetadata merges only the object's
									// attributes; otherwise the object's metadata and the page's
									// dwpMetadata are both merged in.
									if (dest.metadataCompatibleMode && !allMetadata)
									{
										buf = Xml.merge(buf, null, currObj.eomDbObject.getAttributes());
									}
									else
									{
										buf = Xml.merge(buf, null, Xml.toByteArrayAsString(currObj.metadata, null, false)); // object metadata
										buf = Xml.merge(buf, null, dwpMetadataString);	// dwp metadata
									}																												
									
									xformResult = xslProcessor.transform(buf, requestURL, encoding);
									
									if (xslExt.queued != null)
									{
										pubc.publishQueued(xslExt.queued);
									}
									
									if (xformResult != null && dest.cache != null && !excludeTransformCache)
									{
										dest.cache.put(loidArray, xslFileRealPath, cacheLastModifed, xformResult);
									}
									
									if (Log.logger.isDebugEnabled()) Log.logger.debug("pageXform: \"" + path + "\" xform");
								}
								else
								{
                                           			String s = "pageXform jsp \"" + requestURL + "\" xsl file: \"" + xslFile + "\" load error";
                            					Log.logger.error(s);
                            					pubc.queueError(s);
								}
							}
							
							if (xformResult != null)
							{
								// Printed directly only when no output attribute is named; the
								// string list takes precedence over the bytes list.
								if (outputStringArrayName == null && outputBytesArrayName == null)
								{
									pageContext.getOut().print(new String(xformResult, encoding));
								}
								else if (outputStringArrayName != null)
								{
									outputStringArray.add(new String(xformResult, encoding));
								}
								else
								{
									outputBytesArray.add(xformResult);
								}
							}
						}
					}
					catch (AbortPublicationException ex)
					{
						pubc.objectsStack.pop();
						Log.logger.error("Publication aborted " + ex);
						throw(ex);
					}
					catch (Exception e)
					{
						String s = "xform \"" + path + "\": ";
						Log.logger.error(s, e);
						pubc.queueError(s + e);
					}
					
					pubc.objectsStack.pop();
				}

				// Replaces the empty array set by the setter; skipped when an exception reaches
				// the catch below.
				if (outputStringArrayName != null)
				{
					pageContext.setAttribute(outputStringArrayName, outputStringArray.toArray(new String[outputStringArray.size()]));
				}
				else if (outputBytesArrayName != null)
				{
					pageContext.setAttribute(outputBytesArrayName, outputBytesArray.toArray(new byte[outputBytesArray.size()][]));
				}
			}
			catch (AbortPublicationException ex)
			{
				// Aborts propagate; any other failure is queued and the tag still returns
				// EVAL_BODY_INCLUDE.
				throw(ex);
			}
			catch (Exception e)
			{
				String s = "xform: " + e.toString();
				Log.logger.error(s);
				pubc.queueError(s);
			}

			return EVAL_BODY_INCLUDE;
		}
		catch (AbortPublicationException ex)
		{
			throw(ex);
		}
		catch (Exception ex)
		{
			// Failures before or outside the transform block are only logged and skip the body.
			Log.logger.error("", ex);
			return SKIP_BODY;
		}
	}
	
}

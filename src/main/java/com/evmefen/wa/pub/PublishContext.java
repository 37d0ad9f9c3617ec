/*
 * Gives publishing scripts access to a publishing run: its log, error queue, reason, resolved
 * destination name, current object and, for page tags, placed objects. Each accessor checks for a
 * null pubc and falls back to null, 0 or no action.
 */
package com.evmefen.wa.pub;

import elnetor.CurrentObject;
import elnetor.PagePubTag;
import elnetor.PubContext;

import javax.servlet.jsp.tagext.Tag;

public class PublishContext {
	
	public static final short REASON_UPDATE   = 1;
	public static final short REASON_DELETE   = 2;
	
	PubContext pubc;
	Tag tag;
	Log log = new Log();
	
    public PublishContext(PubContext  pubc, Tag tag) {
    	this.pubc = pubc;
    	this.tag  = tag;
    }
    
    public Log getLog() {
    	return log;
    }
    
    public void error(String text) {
    	if(pubc != null) pubc.queueError(text);
    }
    
    public short getReason() {
    	// Returns pubc.reason as stored; without a context it returns 0, which matches neither
    	// REASON constant.
    	if(pubc != null) return pubc.reason;
    	return 0;
    }
    
    public String getDestinationName() {
    	if(pubc != null) return pubc.resolvedDestName;
    	return null;
    }
    
	public DbObject getDbObject() {
		if(pubc != null) {
			CurrentObject currObj = pubc.getCurrentObject();
			if(currObj != null) {
				return new DbObject(currObj, pubc);
			}
		}
		return null;
	}
	
	public PlacedObject[] getPlacedObjects(String zoneName, String zoneElementName) throws Exception {
		// Placed objects come only from a PagePubTag; any other tag or no tag gives null.
		if(tag != null) {
			if(tag instanceof PagePubTag) {
				return ((PagePubTag) tag).getPlacedObjects(zoneName, zoneElementName);
			}
		}
		return null;
	}
}

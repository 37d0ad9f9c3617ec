/*
 * Records where an object sits on a page: whether it was placed manually, the zone and zone
 * element names and its index, together with the repository object and the publishing context.
 */
package com.evmefen.wa.pub;

import com.evmefen.wa.util.EomDbObject;

import elnetor.PubContext;

public class PlacedObject {

	boolean  manual;
	String   zoneName;
	String   zoneElementName;
	int      index;
	EomDbObject obj;
	PubContext  pubc;

	public PlacedObject(boolean manual, String zoneName, String zoneElementName, int index, EomDbObject obj, PubContext pubc) {
		this.manual          = manual;
		this.zoneName        = zoneName;
		this.zoneElementName = zoneElementName;
		this.index           = index;
		this.obj             = obj;
		this.pubc            = pubc;
	}

	public boolean isManual() {
		return manual;
	}

	public String getZoneName() {
		return zoneName;
	}

	public String getZoneElementName() {
		return zoneElementName;
	}

	public int getIndex() {
		return index;
	}


	/**
	 * Builds a new DbObject on each call, so its cached publish type is not shared between calls.
	 */
	public DbObject getDbObject() {
		return new DbObject(obj, pubc);
	}
	
	public EomDbObject getEomDbObject() {
		return obj;
	}

}

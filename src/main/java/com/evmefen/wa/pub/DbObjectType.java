package com.evmefen.wa.pub;

import EOM.PermissionDenied;
import EOM.RepositoryError;

/**
 * The publish type of a repository name, worked out by DbObject's own rules, for code outside
 * this package that has a name rather than a DbObject.
 */
public final class DbObjectType {
	private DbObjectType() { }

	/**
	 * DbObject.PUBLISH_TYPE_XML, _DWP, _DWC or _OPAQUE, or -1 for any other three-letter
	 * extension (see DbObject.getPublishType).
	 */
	public static short getPublishType(final String name) {
		DbObject o = new DbObject((com.evmefen.wa.util.EomDbObject) null, null) {
			public String getPath() {
				return name != null ? name : "";
			}
		};
		try {
			return o.getPublishType();
		}
		catch(PermissionDenied e) {
			return -1;
		}
		catch(RepositoryError e) {
			return -1;
		}
	}
}

package com.evmefen.wa.util;

import org.w3c.dom.Node;

/**
 * A publication channel: a product (output channel), optionally an edition and a zone, written
 * "product[/edition[*]][#zone]". A starred edition ("*") also accepts the editions more specific
 * than itself.
 */
public class PubChannel {

	String product;
	String edition;
	String zone;
	boolean star;

	public PubChannel(String product, String edition) {
		this(product, edition, null);
	}

	/** An edition ending with '*' is taken as starred, without the '*'. */
	public PubChannel(String product, String edition, String zone) {
		this.product = emptyToNull(product);
		if(edition != null && edition.endsWith("*")) {
			star = true;
			edition = edition.substring(0, edition.length() - 1);
		}
		this.edition = emptyToNull(edition);
		this.zone = emptyToNull(zone);
	}

	/**
	 * The channel an object is assigned to by its system metadata: productInfo/name is the
	 * product and productInfo/edition the edition. Both stay null when absent.
	 */
	public PubChannel(SystemMetadata smeta) {
		this(productInfo(smeta, "name"), productInfo(smeta, "edition"), null);
	}

	private static String productInfo(SystemMetadata smeta, String name) {
		Node pi = smeta == null ? null : smeta.getNode(null, "productInfo");
		return pi == null ? null : smeta.getProp(pi, name);
	}

	private static String emptyToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	public String getProduct() {
		return product;
	}

	public String getEdition() {
		return edition;
	}

	public boolean isStar() {
		return star;
	}

	/** "*" for a starred edition, "" otherwise. */
	public String getStarSuffix() {
		return star ? "*" : "";
	}

	/**
	 * Whether other (the channel of some content) belongs to this channel: same product (case
	 * ignored), and this edition unset, equal, or, when this is starred or acceptMoreSpecific is
	 * set, a prefix of the other edition up to a '.', '-' or '_'. Zones are not compared.
	 */
	public boolean matches(PubChannel other, boolean acceptMoreSpecific) {
		if(other == null || product == null || other.product == null || !product.equalsIgnoreCase(other.product)) {
			return false;
		}
		if(edition == null) {
			return true;
		}
		if(other.edition == null) {
			return false;
		}
		if(edition.equalsIgnoreCase(other.edition)) {
			return true;
		}
		if(star || acceptMoreSpecific) {
			String oe = other.edition;
			return oe.length() > edition.length() && oe.regionMatches(true, 0, edition, 0, edition.length())
				&& ".-_/".indexOf(oe.charAt(edition.length())) >= 0;
		}
		return false;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(product != null) {
			sb.append(product);
		}
		if(edition != null) {
			sb.append('/').append(edition);
		}
		sb.append(getStarSuffix());
		if(zone != null) {
			sb.append('#').append(zone);
		}
		return sb.toString();
	}
}

package com.evmefen.wa.util;

import com.evmefen.crop.CropData;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The crop of an image, read from the attributes of the link element that shows it: cropX, cropY,
 * cropWidth and cropHeight give the kept rectangle as fractions (0..1) of the image's width and
 * height, cropSize the side, in PostScript points, of the square the result must fit. Missing values mean
 * the whole image (0, 0, 1, 1) and no size (0).
 */
public class HyperlinkCropData implements CropData {

	public static final String[] ATTRIBUTES = { "cropX", "cropY", "cropWidth", "cropHeight", "cropSize" };

	final double x, y, width, height;
	final int size;

	private HyperlinkCropData(double x, double y, double width, double height, int size) {
		this.x = x;
		this.y = y;
		this.width = width > 0 ? width : 1;
		this.height = height > 0 ? height : 1;
		this.size = size;
	}

	/** The crop of el, null when el carries no crop attribute. */
	public static HyperlinkCropData fromElement(Element el) {
		boolean any = false;
		for(String a : ATTRIBUTES) {
			any |= el.hasAttribute(a);
		}
		if(!any) {
			return null;
		}
		return new HyperlinkCropData(num(el, "cropX", 0), num(el, "cropY", 0), num(el, "cropWidth", 1),
			num(el, "cropHeight", 1), (int) num(el, "cropSize", 0));
	}

	/** Removes the crop attributes from el. */
	public static void removeFrom(Element el) {
		for(String a : ATTRIBUTES) {
			el.removeAttribute(a);
		}
	}

	private static double num(Element el, String name, double dflt) {
		String s = el.getAttribute(name).trim();
		if(s.length() == 0) {
			return dflt;
		}
		try {
			return Double.parseDouble(s);
		}
		catch(NumberFormatException ex) {
			return dflt;
		}
	}

	/** The width to height ratio of the kept rectangle, relative to the image's own ratio. */
	public String getAspectRatioString() {
		return fmt(width / height);
	}

	/**
	 * The matrix "a b c d e f" that maps the kept rectangle onto the unit square, in image
	 * fractions: scale by 1/width and 1/height after moving (x, y) to the origin.
	 */
	public String getTransformString() {
		return fmt(1 / width) + ' ' + fmt(0) + ' ' + fmt(0) + ' ' + fmt(1 / height) + ' ' + fmt(-x / width) + ' ' + fmt(-y / height);
	}

	public int getCropSquareSide() {
		return size;
	}

	/** "_c" and a hash of the crop, the same for the same crop, for output file names. */
	public String getCropAndHashSuffix() {
		String key = fmt(x) + ',' + fmt(y) + ',' + fmt(width) + ',' + fmt(height) + ',' + size;
		return "_c" + Integer.toHexString(key.hashCode());
	}

	private static String fmt(double d) {
		String s = String.format(Locale.ROOT, "%.6f", d);
		s = s.indexOf('.') >= 0 ? s.replaceAll("0+$", "") : s;
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}
}

/*
 * Sends response headers with no body. go resolves the object from the request, sends 404 when it
 * has no fso, and otherwise sets Content-Location, Content-Type, Last-Modified and Content-Length
 * with status 200. fakeHead sends the same headers for a given path without any lookup, using the
 * current time and length 0.
 */
package web;

import EOM.ObjectInfo;

import com.evmefen.wa.util.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Head {

	SessionData sdata;
	Dav dav;

	public void go(Dav dav, HttpServletRequest req, HttpServletResponse res, SessionData sdata) throws Exception {
		this.dav = dav;
		this.sdata = sdata;
		// get path
		EomObject o = Dav.getEomObject(null, sdata, req);
		if(o.fso == null) {
			Davlog.log.error("head err: not found");
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String url = req.getRequestURL().toString();
		URI uri = new URI(url);

		String s = req.getContextPath();
		s = SkeyFilter.appendSkeyRoot(req, s);
		// Keeps the scheme, host and port of the request URL, but replaces the path with the
		// context path, the prefix from SkeyFilter.appendSkeyRoot and the encoded object path.
		uri.setEncodedPath(s + URI.encodePath(o.getPath()));

		s = uri.toString();
		res.setHeader("Content-Location", s);
		res.setContentType(dav.getMimeType(o.getPath()));
		int cl = 0, lm = 0;
		try {
			ObjectInfo oi = o.fso.get_object_info();
			// Size is sent only when o.file is set, so other objects report length 0. If the
			// lookup throws, both values stay 0 and Last-Modified is left out.
			if(o.file != null) {
				cl = oi.size;
            }
			lm = oi.modified;
		}
		catch(Exception e) {
			Davlog.log.error("head err: " + e);
		}
		if(lm > 0) {
			res.addHeader("Last-Modified", Dav.formatDateTimeSecHTTP(lm));
		}
		res.setContentLength(cl);
		res.setStatus(HttpServletResponse.SC_OK);
	}
	public void fakeHead(HttpServletRequest req, HttpServletResponse res, String relpath) {
		dav = dav;
		String url = req.getRequestURL().toString();
		URI uri = new URI(url);
		String s = req.getContextPath();
		uri.setEncodedPath(s + URI.encodePath(relpath));
		s = uri.toString();
		res.setHeader("Content-Location", s);
		int dt = (int) (System.currentTimeMillis() / 1000);
		res.addHeader("Last-Modified", Dav.formatDateTimeSecHTTP(dt));
		res.setContentLength(0);
		res.setStatus(HttpServletResponse.SC_OK);
	}
}

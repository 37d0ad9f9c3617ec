<%@ page contentType="text/html; charset=UTF-8" import="java.util.HashMap,beans.GetMetadata,beans.MetadataCF,beans.OutContext,web.SessionData,org.xml.sax.Attributes" %><%!
static String esc(String s) {
	return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}
/** Collects each child of the metadata root as one name and its text. */
static class Out implements OutContext {
	StringBuilder html = new StringBuilder();
	StringBuilder text;
}
static class Field implements MetadataCF {
	int depth;
	public boolean startElement(String uri, String name, String qName, Attributes atts, OutContext oc) {
		Out out = (Out)oc;
		if (depth++ == 0) {
			out.html.append("<dt>").append(esc(qName)).append("</dt>");
			out.text = new StringBuilder();
		}
		return true;
	}
	public void characters(char[] ch, int start, int length, OutContext oc) {
		((Out)oc).text.append(ch, start, length);
	}
	public void endElement(String uri, String name, String qName, OutContext oc) {
		Out out = (Out)oc;
		if (--depth == 0)
			out.html.append("<dd>").append(esc(out.text.toString().trim())).append("</dd>\n");
	}
}
%><%
// The metadata of an object: ?path=/Projects/Sample/story.xml; every child of the root, its name and text
SessionData sdata = SessionData.getSessionData(application, request, response);
if (sdata == null) { response.sendError(403, "not logged in"); return; }
String path = request.getParameter("path");
if (path == null) { response.sendError(400, "path missing"); return; }
HashMap handlers = new HashMap();
handlers.put(null, new Field());
Out out1 = new Out();
try {
	new GetMetadata().get(sdata.fsRoot, path, handlers, out1);
} catch (Exception ex) {
	response.sendError(404, ex.getMessage());
	return;
}
%><!DOCTYPE html>
<html><head><title><%= esc(path) %></title></head>
<body>
<h1><%= esc(path) %></h1>
<dl id="metadata">
<%= out1.html %></dl>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,beans.ListFolder,web.EomObject,web.SessionData" %><%!
static String esc(String s) {
	return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}
static int intParam(javax.servlet.http.HttpServletRequest req, String name, int dflt) {
	try { return Integer.parseInt(req.getParameter(name)); } catch (Exception ex) { return dflt; }
}
%><%
// A folder's items, a page at a time: ?path=/Projects&start=0&count=20&sort=name|created|modified|type&order=desc
// The listing is kept in the session: a request with start reuses it, one without lists afresh.
SessionData sdata = SessionData.getSessionData(application, request, response);
if (sdata == null) { response.sendError(403, "not logged in"); return; }
String path = request.getParameter("path");
if (path == null) path = "/";
String sort = request.getParameter("sort");
boolean desc = "desc".equals(request.getParameter("order"));
int start = intParam(request, "start", 0);
int count = intParam(request, "count", 20);
Object[] sortInfo = sort == null ? null : new Object[] { sort, Boolean.valueOf(!desc) };
ListFolder lf = ListFolder.getListFolder(sdata, "helpers", null, path, sortInfo, request.getParameter("start") == null);
if (lf == null || lf.getItems() == null) { response.sendError(404, "no folder " + path); return; }
String q = "?path=" + java.net.URLEncoder.encode(path, "UTF-8") + (sort == null ? "" : "&sort=" + sort + (desc ? "&order=desc" : "")) + "&count=" + count;
%><!DOCTYPE html>
<html><head><title><%= esc(path) %></title></head>
<body>
<h1><%= esc(path) %></h1>
<p id="total"><%= lf.getLength() %></p>
<ol start="<%= start + 1 %>" id="items">
<%
Enumeration en = lf.list(start, count);
while (en != null && en.hasMoreElements()) {
	EomObject o = (EomObject)en.nextElement();
	String name = o.getObjectInfo().name;
	String p = path.endsWith("/") ? path + name : path + "/" + name;
%><li><a href="<%= esc(request.getContextPath() + p) %>?ag=br"><%= esc(name) %></a> <%= esc(o.getObjectInfo().type) %></li>
<%
}
%></ol>
<p><% if (start > 0) { %><a id="prev" href="<%= esc(q + "&start=" + Math.max(0, start - count)) %>">previous</a> <% } %><% if (start + count < lf.getLength()) { %><a id="next" href="<%= esc(q + "&start=" + (start + count)) %>">next</a><% } %></p>
</body></html>

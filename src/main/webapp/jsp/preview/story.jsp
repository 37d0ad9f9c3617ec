<%@ page contentType="text/html; charset=ISO-8859-1" import="com.evmefen.wa.render.StoryPreviewImpl" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><%!
static String esc(String s) {
	return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}
static String option(String value, String label, String selected) {
	return "<option value=\"" + esc(value) + "\"" + (value.equals(selected) ? " selected" : "") + ">" + esc(label) + "</option>";
}
%><%--
  Story preview (StoryPreviewTag, the first version). The first request comes from the repository
  object (?jsp=/jsp/preview/story.jsp) and keeps the preview in the session; later requests to
  this page choose channel, edition and style (the title of the stylesheet to show); ?cssid=
  serves one of the stylesheets.
--%><r:storyPreview var="preview" xslFile="/jsp/preview/story.xsl"/><%
if (preview == null) {
	response.sendError(404, "no story preview in this session");
	return;
}
if (preview.getCssId().length() > 0) {
	String modified = preview.getCssModificationDate();
	if (modified.length() == 0) {
		response.sendError(404, "no such stylesheet");
		return;
	}
	if (!preview.getCssModified()) {
		response.setStatus(304);
		return;
	}
	response.setContentType("text/css; charset=ISO-8859-1");
	response.setHeader("Last-Modified", modified);
	out.print(preview.getConvertedCss());
	return;
}
StoryPreviewImpl.Chan sel = preview.getSelectedChannel();
StoryPreviewImpl.Style[] styles = sel.getStyles() != null ? sel.getStyles() : new StoryPreviewImpl.Style[0];
String style = request.getParameter("style");
if (style == null || style.equals("_none"))
	style = "";
%><!DOCTYPE html>
<html><head><title>Story preview</title>
<% for (int i = 0; i < styles.length; i++) {
	boolean preferred = style.length() == 0 ? i == 0 : style.equals(styles[i].getTitle()); %>
<link rel="<%= preferred ? "stylesheet" : "alternate stylesheet" %>" type="text/css" href="<%= esc(styles[i].getId()) %>" title="<%= esc(styles[i].getTitle()) %>">
<% } %>
</head>
<body>
<form id="choice" method="get" action="<%= esc(preview.getRequestURI()) %>">
<select name="channel"><%= option("_none", "(the story's own)", sel.getName()) %><%
StoryPreviewImpl.Chan[] chans = preview.getChannels();
for (int i = 0; i < chans.length; i++) { %><%= option(chans[i].getName(), chans[i].getName(), sel.getName()) %><% } %></select>
<select name="edition"><%= option("_none", "(all)", preview.getSelectedEdition().length() == 0 ? "_none" : preview.getSelectedEdition()) %><%
String[] eds = sel.getEditions() != null ? sel.getEditions() : new String[0];
for (int i = 0; i < eds.length; i++) { %><%= option(eds[i], eds[i], preview.getSelectedEdition()) %><% } %></select>
<select name="style"><%= option("_none", "(default)", style.length() == 0 ? "_none" : style) %><%
for (int i = 0; i < styles.length; i++) { %><%= option(styles[i].getTitle(), styles[i].getTitle(), style) %><% } %></select>
<input type="submit" value="Show">
</form>
<%= preview.getHtml() %>
</body></html>

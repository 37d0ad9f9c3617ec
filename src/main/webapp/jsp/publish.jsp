<%@ page contentType="text/html; charset=UTF-8" import="com.evmefen.wa.render.WebObject,com.evmefen.wa.util.Hyperlink,org.w3c.dom.*" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<head><title><%= currentObject.getPath() %></title></head>
<body>
<%-- the story's images (the objects it is correlated to), copied with the XMP made from their metadata --%>
<r:getCorrelatedObjects var="images"/>
<% for (Object o : (java.util.List) pageContext.getAttribute("images")) { %>
<r:publishContent webObject="<%= (WebObject) o %>" xmpXsl="/jsp/xsl/xmp.xsl" xmpReplace="false" destinationPathVar="imagePath"/>
<img class="correlated" src="<%= pageContext.getAttribute("imagePath") %>"/>
<% } %>
<%-- the story's links: each linked object published (with the crop of the link), the link rewritten --%>
<%
NodeList as = currentObject.getContentDocument().getElementsByTagName("a");
for (int i = 0; i < as.getLength(); i++) {
  Hyperlink h = new Hyperlink(currentObject.getEomDbObject().getEomDb(), (Element) as.item(i), "href", null);
%>
<r:publishHyperlink hyperlink="<%= h %>" updateHyperlinkUrl="true" removeCropData="true" destinationUrlVar="linkUrl"/>
<a class="link" href="<%= pageContext.getAttribute("linkUrl") %>"><%= h.getElement().getTextContent() %></a>
<% } %>
<%-- the story's text, also written next to the page --%>
<% String textPath = currentObject.getPath().replaceFirst("^/Render(.*)[.]xml$", "$1-text.html"); %>
<r:redirect filePath="<%= textPath %>" embed="true"><r:xform useXformCache="false" xslFile="/jsp/xsl/story.xsl"/></r:redirect>
</body></html>

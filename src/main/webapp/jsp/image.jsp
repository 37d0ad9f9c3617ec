<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<body><r:objIdComment/>
<%-- in a publish run the image is copied with the XMP made from its metadata --%>
<r:publishContent webObject="<%= currentObject %>" xmpXsl="/jsp/xsl/xmp.xsl" destinationPathVar="imagePath"/>
<img src="<%= pageContext.getAttribute("imagePath") != null ? pageContext.getAttribute("imagePath") : currentObject.getPath() %>"/>
<%-- the objects correlated to this image --%>
<r:getCorrelatingObjects var="users"/>
<ul class="correlating"><% for (Object o : (java.util.List) pageContext.getAttribute("users")) { %><li><%= ((com.evmefen.wa.render.WebObject) o).getPath() %></li><% } %></ul>
</body></html>

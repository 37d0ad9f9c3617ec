<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<head><title><%= currentObject.getPath() %></title></head>
<body><r:objIdComment/>
<h1><%= currentObject.getPath() %></h1>
<%-- every zone of the container's template, its links in position order --%>
<r:forEachZone>
<div class="zone" id="<%= zone.getName() %>">
<r:forEachLink><r:pushLinkedObject><p class="link"><%= link.getPosition() %> <%= currentObject.getPath() %> <r:generateURL templateName="teaser" absolute="false"/></p><r:popCurrentObject/></r:pushLinkedObject></r:forEachLink>
</div>
</r:forEachZone>
<%-- the main zone sorted by title, descending; the first two only --%>
<r:zone name="main" zoneVN="mainZone">
<r:sort><sortKeys><sortKey><metadataNode>/dbMetadata/attributes/metadata/title</metadataNode><type>s</type><descending/></sortKey></sortKeys></r:sort>
<% int shown = 0; %>
<ol class="sorted">
<r:forEachLink><r:pushLinkedObject><li><r:choose><r:when test="<%= link.getPosition() == 1 %>"><b>top</b> </r:when><r:otherwise>placed <%= link.getPosition() %> </r:otherwise></r:choose><r:xform useXformCache="false" xslFile="/jsp/xsl/teaser.xsl"/></li><r:popCurrentObject/></r:pushLinkedObject><% if (++shown == 2) { %><r:breakIteration/><% } %></r:forEachLink>
</ol>
</r:zone>
</body></html>

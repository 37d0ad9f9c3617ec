<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<body><r:objIdComment/>
<%-- the stored query, sorted by priority, at most 3 --%>
<ul class="stored">
<r:queryResults maxItems="3">
<r:query dbQueryPath="/Render/queries/stories.q"/>
<r:sort><sortKeys><sortKey><metadataNode>/dbMetadata/attributes/metadata/priority</metadataNode><type>i</type></sortKey></sortKeys></r:sort>
<r:forEachLink><r:pushLinkedObject><li><%= link.getPosition() %> <%= currentObject.getPath() %></li><r:popCurrentObject/></r:pushLinkedObject></r:forEachLink>
</r:queryResults>
</ul>
<%-- a compact query in the page: the stories named after the request parameter q --%>
<ul class="compact">
<r:queryResults>
<r:query maxResultItems="10"><r:evalQuery><q><folder>/Render/stories</folder><name><%= request.getParameter("q") != null ? request.getParameter("q") : "*" %></name></q></r:evalQuery></r:query>
<r:sort><sortKeys><sortKey><metadataNode>/dbMetadata/name</metadataNode><type>s</type><descending/></sortKey></sortKeys></r:sort>
<r:forEachLink><r:pushLinkedObject><li><%= currentObject.getPath() %></li><r:popCurrentObject/></r:pushLinkedObject></r:forEachLink>
</r:queryResults>
</ul>
<%-- the stored query, joined by a query nested in it: the container home.dwc --%>
<ul class="joined">
<r:query dbQueryPath="/Render/queries/stories.q"><r:query><r:evalQuery><q><folder>/Render</folder><name>home.dwc</name></q></r:evalQuery></r:query>
<r:forEachLink><r:pushLinkedObject><li><%= currentObject.getPath() %></li><r:popCurrentObject/></r:pushLinkedObject></r:forEachLink>
</r:query>
</ul>
</body></html>

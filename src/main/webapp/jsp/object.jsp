<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<head><title><%= currentObject.getPath() %></title></head>
<body><r:objIdComment/>
<h1 class="object"><%= currentObject.getPath() %></h1>
<p>type <%= currentObject.getObjectInfo().type %>, loid <%= currentObject.getLoid() %></p>
<p class="url"><r:generateURL absolute="false"/></p>
</body></html>

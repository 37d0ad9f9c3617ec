<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<head><title><%= currentObject.getPath() %></title></head>
<body><r:objIdComment/>
<h1 class="document"><%= currentObject.getPath() %></h1>
<r:xform useXformCache="false" xslFile="/jsp/xsl/story.xsl"/>
</body></html>

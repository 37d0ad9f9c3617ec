<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<body><r:objIdComment/>
<%-- the story's summary format (alias "summary") --%>
<div class="summary"><r:xform formatAlias="summary" useXformCache="false" xslFile="/jsp/xsl/teaser.xsl"/></div>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<body><r:objIdComment/>
<div class="teaser"><r:xform useXformCache="false" xslFile="/jsp/xsl/teaser.xsl"/></div>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/elnetor.tld" prefix="pub" %><%@ taglib uri="/WEB-INF/render.tld" prefix="render" %><render:defineObjects currentObjectVN="wo"/><pub:pagePub pubContextName="pc"><html>
<head><title><%= wo.getPath() %></title></head>
<body>
<div class="main">
<pub:pageXform xslFile="/jsp/pub/teaser.xsl" partPage="main" partPageElement="1"/>
<pub:pageXform xslFile="/jsp/pub/teaser.xsl" partPage="main" partPageElement="2"/>
</div>
<div class="list"><pub:pageCall pageTemplate="list" embed="y"/></div>
<pub:include file="footer.html"/>
<pub:emitMethodePath/>
</body>
</html></pub:pagePub>

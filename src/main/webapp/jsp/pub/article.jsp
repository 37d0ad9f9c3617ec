<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/elnetor.tld" prefix="pub" %><%@ taglib uri="/WEB-INF/render.tld" prefix="render" %><render:defineObjects currentObjectVN="wo"/><pub:objPub pubContextName="pc"><html>
<head><title><%= wo.getPath() %></title></head>
<body>
<pub:objXform xslFile="/jsp/pub/article.xsl"/>
<pub:include file="footer.html"/>
</body>
</html></pub:objPub>

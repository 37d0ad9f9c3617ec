<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/elnetor.tld" prefix="pub" %><pub:pagePub emitMethodePath="n"><ul>
<pub:pageXform xslFile="/jsp/pub/title.xsl" partPage="main" partPageElement="1"/>
<pub:pageXform xslFile="/jsp/pub/title.xsl" partPage="main" partPageElement="2"/>
</ul></pub:pagePub>

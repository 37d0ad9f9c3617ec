<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/render.tld" prefix="r" %><r:defineObjects/><html>
<head><title><%= currentObject.getPath() %></title></head>
<body><r:objIdComment/>
<%-- the story for the channels of the request (ch=), else of the destination --%>
<div class="channels"><r:xform useXformCache="false" xslFile="/jsp/xsl/story.xsl" channels="<%= request.getParameter(\"ch\") %>"><r:setParam name="heading" value="<%= request.getParameter(\"heading\") != null ? request.getParameter(\"heading\") : \"Story\" %>"/></r:xform></div>
<%-- the story's content resolved for one channel, then its own content again --%>
<r:resolveChannelContent channel="Daily/Morning"/>
<div class="resolved"><r:xform useXformCache="false" xslFile="/jsp/xsl/story.xsl" filterChannels="false"/></div>
<r:clearContent/>
<r:mergeChannelContents channels="Web"/>
<div class="merged"><r:xform useXformCache="false" xslFile="/jsp/xsl/story.xsl" filterChannels="false"/></div>
<r:clearContent/>
<r:selectChannelFile channel="Web"/>
<div class="selected"><r:xform useXformCache="false" xslFile="/jsp/xsl/story.xsl" filterChannels="false"/></div>
<r:deselectChannelFile/>
<%-- the objects it is correlated to, and those correlated to it --%>
<r:getCorrelatedObjects var="correlated"/>
<r:getCorrelatingObjects var="correlating"/>
<ul class="correlated"><% for (Object o : (java.util.List) pageContext.getAttribute("correlated")) { %><r:pushObject obj="<%= o %>"><li><%= currentObject.getPath() %> <r:generateURL absolute="false"/></li><r:popCurrentObject/></r:pushObject><% } %></ul>
<ul class="correlating"><% for (Object o : (java.util.List) pageContext.getAttribute("correlating")) { %><li><%= ((com.evmefen.wa.render.WebObject) o).getPath() %></li><% } %></ul>
</body></html>

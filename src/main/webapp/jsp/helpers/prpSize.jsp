<%@ page contentType="image/svg+xml; charset=UTF-8" import="com.evmefen.print.Prp,web.SessionData,web.svg.PrpMain" %><%
// The SVG size for laying out a print plan's editions: ?path=/Preview/daily.prp
SessionData sdata = SessionData.getSessionData(application, request, response);
if (sdata == null) { response.sendError(403, "not logged in"); return; }
String path = request.getParameter("path");
if (path == null) { response.sendError(400, "path missing"); return; }
Prp prp;
try {
	prp = Prp.load(sdata.getEomDb(), path);
} catch (Exception ex) {
	response.sendError(404, ex.getMessage());
	return;
}
float[] dims = PrpMain.getSvgDimensions(prp.getEditions(), prp);
%><?xml version="1.0" encoding="UTF-8"?>
<svg xmlns="http://www.w3.org/2000/svg" width="<%= dims[0] %>" height="<%= dims[1] %>" viewBox="0 0 <%= dims[0] %> <%= dims[1] %>"/>

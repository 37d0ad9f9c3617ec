<%@ page contentType="text/html; charset=UTF-8" session="false" %><%--
  Binds the repository session of key k (from SessionControl op=prepareSession) to this browser
  (web.FinishLogin) and redirects to the local path in "redirect".
--%><%
  String redirect = request.getParameter("redirect");
  if (redirect == null || !redirect.startsWith("/") || redirect.startsWith("//"))
    redirect = "/?ag=br";
  new web.FinishLogin().finish(this, request, response, redirect);
%>

<%@ page contentType="text/html; charset=UTF-8" session="false" %><%--
  Ends the repository session bound to this browser (web.SessionData.logout).
--%><%
  web.SessionData.logout(request, response);
%><!DOCTYPE html>
<html>
<head><title>Logged out</title></head>
<body>
<p>Logged out. <a href="/login.jsp">Log in</a></p>
</body>
</html>
